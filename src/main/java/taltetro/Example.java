/*
 * Command-line walk-through of the IPhone reader that prints each list the reader returns, in a
 * fixed order. It first prints manifest items, voicemails, images and media items. Then, for each
 * folder directly inside the backups folder, it opens the address book and SMS database by the hex
 * SHA-1 of their domain-and-path strings. It prints the contacts, then the messages with their
 * attachments. With fewer than two arguments it prints usage and stops.
 */
package taltetro;

import java.util.ArrayList;
import java.util.List;

////////////////////////////////////////////////////////////////////
//Class Example
////////////////////////////////////////////////////////////////////
//Reads a backups folder (one folder per device) and prints what
//the library finds in it.  The production key is the caller's own
//and comes from the command line.
////////////////////////////////////////////////////////////////////
public class Example {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: Example BACKUPS_FOLDER PRODUCTION_KEY");
			return;
		}
		
		Debugger debugger = new Debugger();
		IPhone iphone = new IPhone(args[0], debugger, args[1]);
		
		// Each item prints through its own toString, which for a manifest record is one field per
		// line.
		ArrayList items = iphone.getAllItems();
		for (int i=0; i<items.size(); i++)
			System.out.println("Item:\n" + items.get(i));
		
		ArrayList vms = iphone.getVoicemails();
		for (int i=0; i<vms.size(); i++) {
			Voicemail vm = (Voicemail)vms.get(i);
			System.out.println("Voicemail: " + vm.getFileName() + " " + vm.getBackupPath() + " " + vm.getCtime() + " " + vm.getDate() + " " + vm.getStore());
		}
		
		ArrayList images = iphone.getImages();
		for (int i=0; i<images.size(); i++) {
			Image image = (Image)images.get(i);
			System.out.println("Image: " + image.getFileName() + " " + image.getBackupPath() + " " + image.getDate());
		}
		
		ArrayList media = iphone.getMediaItems();
		for (int i=0; i<media.size(); i++)
			System.out.println("Media item: " + ((MBDBData)media.get(i)).domain + " " + ((MBDBData)media.get(i)).filename);
		
		// An unlistable backups path yields an empty list, so no per-device step below runs.
		List directories = Utilities.getDirectories(debugger, args[0]);
		for (int i=0; i<directories.size(); i++) {
			String folder = (String)directories.get(i);
			// The database's file name in the device folder is that hash, so the path is rebuilt
			// for each folder.
			ArrayList contacts = iphone.getContacts(folder + "/" + Utilities.SHA1("HomeDomain-Library/AddressBook/AddressBook.sqlitedb"));
			for (int c=0; c<contacts.size(); c++) {
				Contact contact = (Contact)contacts.get(c);
				System.out.println("Contact: " + contact.getFirst() + " " + contact.getLast() + " " + contact.getNumber());
			}
			
			// Contacts are read for a folder before its messages, the order the tests also use
			// when they expect a sender to carry an address-book name.
			ArrayList messages = iphone.getAllMessages(folder, folder + "/" + Utilities.SHA1("HomeDomain-Library/SMS/sms.db"));
			for (int m=0; m<messages.size(); m++) {
				SmsMessage message = (SmsMessage)messages.get(m);
				Contact contact = message.getContact();
				System.out.println("Message: " + message.getDate() + " " + contact.getFirst() + " " + contact.getLast() + " " + contact.getNumber() + " flag " + message.getFlag() + ": " + message.getText());
				ArrayList attachments = message.getAttachments();
				for (int a=0; a<attachments.size(); a++)
					System.out.println("  Attachment: " + ((Attachment)attachments.get(a)).getFilename() + " " + ((Attachment)attachments.get(a)).getExtension());
			}
		}
	}
}
