/*
 * Builds a one-device backup in a temporary folder once for the whole class. It writes a
 * Manifest.mbdb byte by byte in the layout MBDBData reads, plus address-book and SMS databases
 * created through JDBC. Each test opens a fresh IPhone over that folder with the accepted key and
 * checks one reader method against the rows written.
 */
package taltetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Makes a small backup with one device folder and reads it through IPhone as a caller does.
public class IPhoneTest {
	// the string IPhone's constructor compares with: the library's caller hands it in
	private static final String KEY = "matrix223344onelibraryuseforthistime<>....1234567890";
	private static final String VOICEMAIL = "Library/Voicemail/1.amr";
	private static final String PHOTO = "Media/DCIM/100APPLE/IMG_0001.JPG";
	/**
	 * Written as a MediaDomain record and also stored in sms.db as "~/" plus this path, which ties
	 * the attachment row to its backup file.
	 */
	private static final String SMS_ATTACHMENT = "Library/SMS/Attachments/ab/12/IMG_0002.png";
	
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	private static File backups;
	private static File device;
	
	@BeforeClass
	public static void makeBackup() throws Exception {
		backups = temp.newFolder("Backup");
		device = new File(backups, "device1");
		// The device folder sits one level below the backups folder, where the per-device
		// databases are looked up.
		device.mkdir();
		
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(device, "Manifest.mbdb")))) {
			// These six bytes are the magic word and two version bytes that MBDBReader checks and
			// skips.
			out.writeBytes("mbdb");
			out.writeByte(5);
			out.writeByte(0);
			// Tests compare items by index, so this record order matters: index 2 is the
			// MediaDomain one.
			writeRecord(out, "HomeDomain", VOICEMAIL, 1300000000L, new String[0]);
			writeRecord(out, "CameraRollDomain", PHOTO, 1300000100L, new String[0]);
			// Property strings go name then value, so two strings make one property.
			writeRecord(out, "MediaDomain", SMS_ATTACHMENT, 1300000200L, new String[] {"com.apple.assetsd.UUID", "1234"});
		}
		
		// One person with two multi-value rows: property 3 a phone, property 4 an email. The
		// contacts test expects one contact carrying only the normalised phone.
		sql(new File(device, Utilities.SHA1("HomeDomain-Library/AddressBook/AddressBook.sqlitedb")),
			"CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT)",
			"CREATE TABLE ABMultiValue (record_id INTEGER, property INTEGER, value TEXT)",
			"INSERT INTO ABPerson VALUES (1, 'Ann', 'Lee')",
			"INSERT INTO ABMultiValue VALUES (1, 3, '(555) 123-4567')",
			"INSERT INTO ABMultiValue VALUES (1, 4, 'ann@example.com')");
		
		// the name iTunes gives HomeDomain-Library/SMS/sms.db
		sql(new File(device, "3d0d7e5fb2ce288813306e4d4636395e047a3d28"),
			"CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT)",
			"CREATE TABLE message (ROWID INTEGER PRIMARY KEY, date INTEGER, text TEXT, is_from_me INTEGER, handle_id INTEGER)",
			"CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY, filename TEXT, mime_type TEXT)",
			"CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id INTEGER)",
			"INSERT INTO handle VALUES (1, '+1 555-123-4567')",
			"INSERT INTO handle VALUES (2, '555 000 0000')",
			"INSERT INTO message VALUES (1, 31536000, 'Caf\u00e9 at 5', 0, 1)",
			"INSERT INTO message VALUES (2, 31536000, 'On my way', 1, 2)",
			"INSERT INTO attachment VALUES (1, '~/" + SMS_ATTACHMENT + "', 'image/png')",
			"INSERT INTO message_attachment_join VALUES (1, 1)",
			// rows with no file name or no mime type, as sms.db often holds
			"INSERT INTO attachment VALUES (2, NULL, NULL)",
			"INSERT INTO message_attachment_join VALUES (1, 2)",
			"INSERT INTO attachment VALUES (3, '~/" + SMS_ATTACHMENT + "', NULL)",
			"INSERT INTO message_attachment_join VALUES (2, 3)");
	}
	
	/**
	 * Writes the string form MBUtils.getString reads: a 16-bit byte length then UTF-8 bytes. Null
	 * is written as 0xFFFF, which reads back as an empty string.
	 */
	private static void writeString(DataOutputStream out, String text) throws Exception {
		if (text == null) {
			out.writeShort(0xFFFF);
			return;
		}
		// The length counts UTF-8 bytes, not chars, matching how getString sizes its buffer.
		byte[] bytes = text.getBytes("UTF-8");
		out.writeShort(bytes.length);
		out.write(bytes);
	}
	
	/**
	 * Writes one record field for field in MBDBData's read order; any mismatch shifts every record
	 * after it.
	 */
	private static void writeRecord(DataOutputStream out, String domain, String path, long ctime, String[] property) throws Exception {
		writeString(out, domain);
		writeString(out, path);
		// The link target here and the encryption key two lines down are null, so both read back
		// as empty strings.
		writeString(out, null);
		writeString(out, "0123456789abcdef0123");
		writeString(out, null);
		out.writeShort(0x81A4);
		out.writeLong(42);
		out.writeInt(501);
		out.writeInt(501);
		// One value fills mtime, atime and ctime alike. The cast keeps the low 32 bits, and since
		// 1300000000 is below 2^31 it reads back unchanged.
		out.writeInt((int)ctime);
		out.writeInt((int)ctime);
		out.writeInt((int)ctime);
		out.writeLong(2048);
		out.writeByte(4);
		// The count is pairs: two strings give 1, written as a single byte.
		out.writeByte(property.length / 2);
		for (int i=0; i<property.length; i++)
			writeString(out, property[i]);
	}
	
	/**
	 * Opens or creates a SQLite file through JDBC and runs each statement in order;
	 * try-with-resources closes the connection even if one throws.
	 */
	private static void sql(File db, String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			Statement stat = conn.createStatement();
			for (String statement : statements)
				stat.executeUpdate(statement);
		}
	}
	
	/**
	 * A new IPhone for each call, so no test depends on an instance another test used.
	 */
	private static IPhone open() throws Exception {
		return new IPhone(backups.getPath(), new Debugger(), KEY);
	}
	
	@Test
	public void openRefusesWrongKeyAndFolderWithoutBackups() throws Exception {
		try {
			// A wrong key must throw a message starting "Unauthorized library use"; fail() runs
			// only if the constructor returns.
			new IPhone(backups.getPath(), new Debugger(), "another key");
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage().startsWith("Unauthorized library use"));
		}
		try {
			// The new empty folder has no device subfolders, so even the right key must give this
			// exact message.
			new IPhone(temp.newFolder("empty").getPath(), new Debugger(), KEY);
			fail();
		} catch (Exception ex) {
			assertEquals("No backup directories were found.", ex.getMessage());
		}
	}
	
	@Test
	public void allItemsAreTheManifestRecordsInOrder() throws Exception {
		ArrayList items = open().getAllItems();
		assertEquals(3, items.size());
		MBDBData media = (MBDBData)items.get(2);
		assertEquals("MediaDomain", media.domain);
		assertEquals(SMS_ATTACHMENT, media.filename);
		// ctime comes back as written because the masked 32-bit read leaves 1300000200 unchanged.
		assertEquals(1300000200L, media.ctime);
		assertEquals(2048L, media.filelen);
		assertTrue(media.toString().contains("filename: " + SMS_ATTACHMENT));
		// A property's text is expected as a propertyName line followed by a propertyValue line.
		assertTrue(media.toString().contains("propertyName: com.apple.assetsd.UUID\npropertyValue: 1234"));
	}
	
	@Test
	public void voicemails() throws Exception {
		ArrayList vms = open().getVoicemails();
		assertEquals(1, vms.size());
		Voicemail vm = (Voicemail)vms.get(0);
		assertEquals(VOICEMAIL, vm.getFileName());
		// The backup path is the device folder plus the SHA-1 of the domain, a dash and the path.
		assertEquals(device.getPath() + "/" + Utilities.SHA1("HomeDomain-" + VOICEMAIL), vm.getBackupPath());
		assertEquals(1300000000L, vm.getCtime());
		// Seconds times 1000 give the Date's milliseconds: 1300000000 s is 1300000000000 ms.
		assertEquals(1300000000000L, vm.getDate().getTime());
		assertEquals(device.getPath() + "/Manifest.mbdb", vm.getStore());
	}
	
	@Test
	public void images() throws Exception {
		ArrayList images = open().getImages();
		assertEquals(1, images.size());
		Image image = (Image)images.get(0);
		assertEquals(PHOTO, image.getFileName());
		// Unlike the voicemail's, the image backup path is the bare hash with no folder in front.
		assertEquals(Utilities.SHA1("CameraRollDomain-" + PHOTO), image.getBackupPath());
		assertEquals(1300000100000L, image.getDate().getTime());
	}
	
	@Test
	public void mediaItems() throws Exception {
		ArrayList items = open().getMediaItems();
		// Only the MediaDomain record is expected; the HomeDomain and CameraRollDomain ones are
		// left out.
		assertEquals(1, items.size());
		assertEquals(SMS_ATTACHMENT, ((MBDBData)items.get(0)).filename);
	}
	
	@Test
	public void contactsArePhoneNumbersNormalised() throws Exception {
		ArrayList contacts = open().getContacts(new File(device, Utilities.SHA1("HomeDomain-Library/AddressBook/AddressBook.sqlitedb")).getPath());
		assertEquals(1, contacts.size());
		Contact contact = (Contact)contacts.get(0);
		assertEquals("Ann", contact.getFirst());
		assertEquals("Lee", contact.getLast());
		// "(555) 123-4567" is expected without its brackets, space and dash.
		assertEquals("5551234567", contact.getNumber());
	}
	
	@Test
	public void messages() throws Exception {
		IPhone iphone = open();
		// Contacts load first on the same IPhone; message 1's sender is then expected to carry
		// Ann's name.
		iphone.getContacts(new File(device, Utilities.SHA1("HomeDomain-Library/AddressBook/AddressBook.sqlitedb")).getPath());
		ArrayList messages = iphone.getAllMessages(device.getPath(), new File(device, "3d0d7e5fb2ce288813306e4d4636395e047a3d28").getPath());
		assertEquals(2, messages.size());
		
		SmsMessage received = (SmsMessage)messages.get(0);
		assertEquals("Ann", received.getContact().getFirst());
		assertEquals("Caf at 5", received.getText());
		// is_from_me 0 is expected as flag 2, and is_from_me 1 as flag 3 below.
		assertEquals(2, received.getFlag());
		Calendar cal = Calendar.getInstance();
		cal.setTime(received.getDate());
		// 31536000 seconds is 365 days, and the message date is expected to fall in 2002.
		assertEquals(2002, cal.get(Calendar.YEAR));
		// Of message 1's two joined attachments, the row with null file name and mime type is
		// expected to be dropped.
		assertEquals(1, received.getAttachments().size());
		Attachment attachment = (Attachment)received.getAttachments().get(0);
		// The "~/" stored path becomes the device folder plus the SHA-1 of "MediaDomain-" and the
		// path.
		assertEquals(device.getPath() + "/" + Utilities.SHA1("MediaDomain-" + SMS_ATTACHMENT), attachment.getFilename());
		assertEquals(".png", attachment.getExtension());
		
		SmsMessage sent = (SmsMessage)messages.get(1);
		// Handle "555 000 0000" matches no contact, so the sender is "Unknown" with the number
		// normalised.
		assertEquals("Unknown", sent.getContact().getFirst());
		assertEquals("5550000000", sent.getContact().getNumber());
		assertEquals(3, sent.getFlag());
		assertEquals(1, sent.getAttachments().size());
		// Attachment 3 has a null mime type, and its extension is expected as ".jpg" even though
		// its file name ends in .png.
		assertEquals(".jpg", ((Attachment)sent.getAttachments().get(0)).getExtension());
	}
}
