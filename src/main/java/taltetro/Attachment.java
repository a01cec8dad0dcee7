/*
 * Immutable pair of a backup file path and an extension chosen from the attachment's MIME type.
 */
package taltetro;

public class Attachment {
	private String filename = "";
	private String extension = "";
	
	public Attachment(String pfilename, String pextension) {
		filename = pfilename;
		extension = pextension;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public String getExtension() {
		return extension;
	}
}
