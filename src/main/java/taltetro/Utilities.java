package taltetro;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Utilities {
	///////////////////////////////
	//getOs
	///////////////////////////////
	//Windows separates folders with \, every
	//other system with / like the Mac
	///////////////////////////////
	public static OperatingSystem getOs() {
		// This is a case-sensitive prefix test; any other os.name is reported as Mac.
		if (System.getProperty("os.name").startsWith("Windows"))
			return OperatingSystem.Windows;
		return OperatingSystem.Mac;
	}
	
	///////////////////////////////
	//getDirectories
	///////////////////////////////
	//Returns a List of the full paths of
	//the folders directly inside path
	///////////////////////////////
	public static List getDirectories(Debugger debugger, String path) {
		List directories = new ArrayList();
		// listFiles gives null for a missing or unreadable path, and then the list is empty; the
		// order of the folders is not fixed.
		File[] files = new File(path).listFiles();
		if (files == null)
			return directories;
		
		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory()) {
				debugger.Add("Found directory " + files[i].getPath());
				directories.add(files[i].getPath());
			}
		}
		return directories;
	}
	
	///////////////////////////////
	//SHA1
	///////////////////////////////
	//Returns the lowercase hex SHA-1 of
	//the text's UTF-8 bytes
	///////////////////////////////
	public static String SHA1(String text) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		// %02x prints each byte as two unsigned hex digits, so the 20-byte digest gives 40
		// characters.
		for (int i=0; i<hash.length; i++)
			hex.append(String.format("%02x", hash[i]));
		return hex.toString();
	}
	
	///////////////////////////////
	//normalizeNumber
	///////////////////////////////
	//Returns the number without spaces,
	//brackets, dashes and plus sign
	///////////////////////////////
	public static String normalizeNumber(String number) {
		// "+1 555-123-4567" becomes "15551234567"; dots and letters are kept, and a null number
		// throws NullPointerException.
		return number.replaceAll("[\\s()+-]", "");
	}
}
