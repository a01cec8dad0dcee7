/*
 * Reads an iOS backup folder. The constructor collects the backup directories once, and each
 * listing method parses every directory's Manifest.mbdb afresh with MBDBReader, filtering entries
 * by domain into voicemails, images, media items or raw records. Contacts and SMS come from SQLite
 * databases through JDBC. getContacts fills a cached list that findContact searches, so it must
 * run before getAllMessages for messages to get named contacts. Backup file names are the SHA-1 of
 * the domain, a "-" and the file name.
 */
package taltetro;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

////////////////////////////////////////////////////////////////////
//Class IPhone
////////////////////////////////////////////////////////////////////
//Class that represents an iPhone backup.  
//////////////////////////////////
//Constructors
//////////////////////////
//IPhone() - initialize the iPhone with the given path, and 
// iterate through the backup directories.
////////////////////////////////////////////////////////////////////

public class IPhone {
	private String path = "";
	private Debugger debugger = null;
	/**
	 * Joins directory and file names; it stays a backslash unless Utilities.getOs reports Mac.
	 */
	private char separator = '\\';
	/**
	 * Backup directory paths found by the constructor; every listing method walks all of them in
	 * order.
	 */
	private List directories = null;
	/**
	 * Cache filled by getContacts and searched by findContact; it stays empty until getContacts
	 * adds rows.
	 */
	private ArrayList contacts = new ArrayList();
	
	/**
	 * Construction fails unless production matches a fixed token, and fails again when no backup
	 * directories exist under ppath. A built instance therefore has at least one directory.
	 */
	public IPhone(String ppath, Debugger pdebugger, String production) throws Exception {
		if (!production.equals("matrix223344onelibraryuseforthistime<>....1234567890"))
			throw new Exception("Unauthorized library use.  Please contact support@vendor-support.example.");
		
		path = ppath;
		debugger = pdebugger;
		
		if (Utilities.getOs() == OperatingSystem.Mac)
			separator = '/';
		
		debugger.Add("Iterating directories under " + path);
		directories = Utilities.getDirectories(debugger, path);
		if (directories.size() == 0)
			throw new Exception("No backup directories were found.");
		
		debugger.Add("Found " + directories.size() + " directories");
	}

	///////////////////////////////
	//getVoicemails
	///////////////////////////////
	//Get a listing of all voicemails
	///////////////////////////////
	//Returns an ArrayList of
	//Voicemail
	///////////////////////////////
	public ArrayList getVoicemails() {
		// An entry counts as a voicemail when its domain is HomeDomain and its file name contains
		// ".amr". An entry whose processing throws is skipped silently, and an unreadable manifest
		// is reported on standard output before the next directory is tried.
		ArrayList vms = new ArrayList();
		
		for (int i=0; i<directories.size(); i++) {
			MBDBReader mbdb = new MBDBReader();
			String manifestPath = (String)directories.get(i) + separator + "Manifest.mbdb";
			boolean bReturn = mbdb.processMbdb(new File(manifestPath));
			if (bReturn) {
				Set set = mbdb.mbdbMap.entrySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					try {
						Map.Entry entry = (Map.Entry) it.next();
						MBDBData data = (MBDBData)entry.getValue();
						
						if (data.domain.equals("HomeDomain")) {
							if (data.filename.contains(".amr")) {
								Voicemail newvm = new Voicemail();
								newvm.setFileName(data.filename);
								// The stored file lives in the backup directory under the SHA-1
								// name of the domain, a "-" and the file name.
								newvm.setBackupPath((String)directories.get(i) + separator + Utilities.SHA1(data.domain+"-"+data.filename));
								newvm.setCtime(data.ctime);
								// ctime is in seconds, and multiplying by 1000L in long arithmetic
								// gives Date milliseconds; for example 1000 becomes 1,000,000 ms.
								newvm.setDate(new Date(data.ctime * 1000L));
								newvm.setStore(manifestPath);
								vms.add(newvm);
							}
						}
					} catch(Exception ex) { }
				}
			} else {
				System.out.println("Failed to read manifest.mbdb");
			}
		}
		
		debugger.Add("Found " + vms.size() + " voicemessages.");
		return vms;
	}
	
	///////////////////////////////
	//getImages
	///////////////////////////////
	//Get a listing of all images and photos
	///////////////////////////////
	//Returns an ArrayList of
	//Image
	///////////////////////////////
	public ArrayList getImages() {
		ArrayList images = new ArrayList();
		
		for (int i=0; i<directories.size(); i++) {
			MBDBReader mbdb = new MBDBReader();
			String manifestPath = (String)directories.get(i) + separator + "Manifest.mbdb";
			boolean bReturn = mbdb.processMbdb(new File(manifestPath));
			if (bReturn) {
				Set set = mbdb.mbdbMap.entrySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					try {
						Map.Entry entry = (Map.Entry) it.next();
						MBDBData data = (MBDBData)entry.getValue();
						if (data.domain.equals("CameraRollDomain")) {
							Image newimage = new Image();
							newimage.setFileName(data.filename);
							// Unlike voicemails, the backup path here is only the hashed name,
							// with no directory prefix.
							newimage.setBackupPath(Utilities.SHA1(data.domain+"-"+data.filename));
							newimage.setDate(new Date(data.ctime * 1000L));
							images.add(newimage);
						}
					} catch(Exception ex) { }
				}
			} else {
				System.out.println("Failed to read manifest.mbdb");
			}
		}
		debugger.Add("Found " + images.size() + " images.");
		return images;
	}
	
	///////////////////////////////
	//getMediaItems
	///////////////////////////////
	//Get a listing of all MediaDomain items (images, videos, etc) in the phone
	///////////////////////////////
	//Returns an ArrayList of
	//MBDBData
	///////////////////////////////	
	public ArrayList getMediaItems() {
		ArrayList items = new ArrayList();
		
		for (int i=0; i<directories.size(); i++) {
			MBDBReader mbdb = new MBDBReader();
			String manifestPath = (String)directories.get(i) + separator + "Manifest.mbdb";
			boolean bReturn = mbdb.processMbdb(new File(manifestPath));
			if (bReturn) {
				Set set = mbdb.mbdbMap.entrySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					try {
						Map.Entry entry = (Map.Entry) it.next();
						MBDBData data = (MBDBData)entry.getValue();
						// startsWith, not equals, so any domain that begins with MediaDomain is
						// kept, and the raw MBDBData records are returned.
						if (data.domain.startsWith("MediaDomain"))
							items.add(data);
					} catch(Exception ex) { }
				}
			} else {
				System.out.println("Failed to read manifest.mbdb");
			}
		}
		return items;
	}
	
	///////////////////////////////////////////
	//getContacts
	///////////////////////////////////////////
	//Return an ArrayList of contacts found in the backup
	///////////////////////////////////////////
	//Returns an ArrayList of
	//Contact
	///////////////////////////////
	public ArrayList getContacts(String path) {
		// The database is queried only while the cache is empty, so later calls return the cached
		// list whatever path they pass. A query that found nothing is run again on the next call.
		if (contacts.size() <= 0) {
			debugger.Add("Entered LoadContacts(" + path + ")");
			try {
				Class.forName("org.sqlite.JDBC");
			    Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
			    Statement stat = conn.createStatement();
			    
				// Joins each person with their multi-value rows limited to property 3. Every value
				// is normalized so findContact can compare it with normalized message addresses.
				ResultSet rs = stat.executeQuery("SELECT ABMultiValue.value, ABPerson.First, ABPerson.Last FROM ABMultiValue, ABPerson WHERE ABMultiValue.record_id = ABPerson.ROWID AND property = 3");
			    while (rs.next())
			    	contacts.add(new Contact(rs.getString("First"), rs.getString("Last"), Utilities.normalizeNumber(rs.getString("value"))));
			    
			    conn.close();
			} catch(Exception ex) {
				// The list keeps any contacts added before the exception.
				debugger.Add("Failed to read contacts sql database: " + ex.getMessage());
			}
		}
		
		return contacts;
	}
	
	////////////////////////////////
	//findContact
	////////////////////////////////
	//Find a given contact by phone 
	//number
	////////////////////////////////
	//Returns a Contact
	////////////////////////////////	
	private Contact findContact(String number) {
		// Matches first on the whole normalized number and then with its first character dropped;
		// for example "15551234567" is retried as "5551234567". Only the cached list is searched,
		// so nothing is found before getContacts has loaded it, and null means no match.
		String normalNumber = "";
		try {
			normalNumber = Utilities.normalizeNumber(number);
		} catch (Exception ex) {
			debugger.Add("Failed to normalize number: " + ex.getMessage());
		}
		
		for (int i=0; i<contacts.size(); i++)
			if (((Contact)contacts.get(i)).getNumber().equals(normalNumber))
				return (Contact)contacts.get(i);
		
		for (int i=0; i<contacts.size(); i++)
			if (((Contact)contacts.get(i)).getNumber().equals(normalNumber.substring(1)))
				return (Contact)contacts.get(i);
		
		return null;
	}

	////////////////////////////////
	//getAllMessages
	////////////////////////////////
	//Get a listing of all sms messages in the iphone
	//backup given a path to sms.db
	////////////////////////////////
	//Returns an ArrayList of
	//SmsMessage
	////////////////////////////////
	public ArrayList getAllMessages(String basefolderpath, String path) {
		// path is the SMS SQLite database, and basefolderpath is the directory used to build
		// attachment file paths. Each row that has a handle address becomes an SmsMessage with its
		// text, shifted date, contact, attachments and direction flag. Any exception is logged and
		// the messages built so far are returned.
		debugger.Add("Entered getAllMessages");
		ResultSet rs;
		
		ArrayList sms = new ArrayList();
		try {
			Class.forName("org.sqlite.JDBC");
		    Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
		    Statement stat = conn.createStatement();
		    StringBuilder query = new StringBuilder();
		    query.append("select");
		    query.append(" msg.date AS date,");
		    query.append(" msg.ROWID AS ROWID,");
		    query.append(" msg.text AS text,");
		    query.append(" msg.is_from_me AS is_from_me,");
		    query.append(" hand.id AS address");
		    query.append(" from message msg");
		    // The INNER JOIN drops messages that have no matching handle row.
		    query.append(" INNER JOIN handle hand ON hand.ROWID = msg.handle_id");
		    rs = stat.executeQuery(query.toString());
		    
		    while (rs.next()) {
		    	if (rs.getString("address") != null) {
		    		SmsMessage message = new SmsMessage();
		    		int id = rs.getInt("ROWID");
		    		message.setID(id);
		    		
		    		if (rs.getString("text") != null) {
		    			StringBuilder text = new StringBuilder();
		    			byte bytes[] = rs.getBytes("text");
		    			// keep only the ASCII bytes of the message text
		    			for (int x=0; x<bytes.length; x++) {
		    				// Java bytes are signed, so every byte of a multi-byte UTF-8 character
		    				// is negative and dropped; for example "café" becomes "caf".
		    				if (bytes[x] >= 0)
		    					text.append((char)bytes[x]);
		    			}
		    			message.setText(text.toString());
		    		} else {
		    			message.setText("");
		    		}
		    		
		    		// date is treated as seconds. A stored 0 is 1970-01-01 UTC and ends up near
		    		// 2001-01-01, because the 31 years are added in the default time zone's
		    		// calendar.
		    		Date date = new Date(rs.getLong("date") * 1000L);
		    		Calendar cal = Calendar.getInstance();
		    		cal.setTime(date);
		    		// stored dates are shifted forward by 31 years
		    		cal.add(Calendar.YEAR, 31);
		    		message.setDate(cal.getTime());
		    				    		
		    		// The address is normalized the same way as contact numbers. An address with
		    		// no matching contact gets an Unknown/Unknown contact that carries the number.
		    		String number = Utilities.normalizeNumber(rs.getString("address"));
		    		    		
		    		Contact con = findContact(number);
		    		if (con == null) {
		    			message.setContact(new Contact("Unknown", "Unknown", number));
		    		} else {
		    			message.setContact(con);
		    		}
		    		
		    		// A second statement on the same connection keeps the outer result set rs
		    		// open, since re-executing a JDBC statement closes its current result set.
		    		Statement attachment_stat = conn.createStatement();
		    		StringBuilder attachment_query = new StringBuilder();
		    		attachment_query.append("select");
		    		attachment_query.append(" attach.filename AS filename,");
		    		attachment_query.append(" attach.mime_type AS mime_type");
		    		attachment_query.append(" from attachment attach ");
		    		attachment_query.append(" INNER JOIN message_attachment_join maj ON maj.attachment_id = attach.ROWID");
		    		attachment_query.append(" WHERE maj.message_id = ");
		    		attachment_query.append(id);
		    		attachment_query.append(";");

		    		ResultSet attachment_rs = attachment_stat.executeQuery(attachment_query.toString());
		    		while (attachment_rs.next()) {
		    			// getMediaItems re-reads every manifest for each attachment row, and each
		    			// matching media item adds one Attachment.
		    			ArrayList mediaItems = getMediaItems();
		    			for (int x=0; x<mediaItems.size(); x++) {
		    				MBDBData item = (MBDBData)mediaItems.get(x);
		    				// Database paths are cut down to manifest-relative names by removing
		    				// "/var/mobile/" and "~/"; for example "~/Library/SMS/x.jpg" becomes
		    				// "Library/SMS/x.jpg".
		    				if (attachment_rs.getString("filename") != null && item.filename.equals(attachment_rs.getString("filename").replace("/var/mobile/", "").replace("~/", ""))) {
		    					// Unrecognised MIME types keep the .jpg default. Objects.toString
		    					// turns a null MIME type into an empty string, so the equals calls
		    					// never see null.
		    					String extension = ".jpg";
		    					String mimeType = Objects.toString(attachment_rs.getString("mime_type"), "");
		    					if (mimeType.equals("text/plain"))
		    						extension = ".txt";
		    					else if (mimeType.equals("image/png"))
		    						extension = ".png";
		    					else if (mimeType.equals("application/smil"))
		    						extension = ".smil";
		    					else if (mimeType.equals("video/3gpp"))
		    						extension = ".3gp";
		    					else if (mimeType.equals("video/quicktime"))
		    						extension = ".mov";
		    					
		    					// The path is built from basefolderpath and the SHA-1 name, not
		    					// from the directory the manifest came from.
		    					message.addAttachment(new Attachment(basefolderpath + separator + Utilities.SHA1(item.domain+"-"+item.filename), extension));
		    				}
		    			}
		    		}
		    		
		    		// 3 = sent by the phone owner, 2 = received
		    		if (rs.getInt("is_from_me") == 1)
		    			message.setFlag(3);
		    		else
		    			message.setFlag(2);
		    			    		
		    		
		    		sms.add(message);
		    	}
		    }
		    
		    conn.close();
		} catch(Exception ex) {
			debugger.Add("Failed to read sql database: " + ex.getMessage());
		}
		
		return sms;
	}
	
	////////////////////////////////
	//getAllItems
	////////////////////////////////
	//Get a listing of ALL ITEMS
	//in the ios backup
	////////////////////////////////
	//Returns an ArrayList of
	//MBDBData
	////////////////////////////////
	public ArrayList getAllItems() {
		// Returns every entry of every manifest without filtering. An entry present in several
		// directories is listed once per directory.
		ArrayList items = new ArrayList();
		for (int i=0; i<directories.size(); i++) {
			MBDBReader mbdb = new MBDBReader();
			String manifestPath = (String)directories.get(i) + separator + "Manifest.mbdb";
			boolean bReturn = mbdb.processMbdb(new File(manifestPath));
			if (bReturn) {
				Set set = mbdb.mbdbMap.entrySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					try {
						Map.Entry entry = (Map.Entry) it.next();
						items.add(entry.getValue());
					} catch(Exception ex) { }
				}
			} else {
				System.out.println("Failed to read manifest.mbdb");
			}
		}
		return items;
	}

}
