/*
 * Mutable holder for one image found in a backup: its name, the path of its backup copy and its
 * date, which stays null until setDate is called.
 */
package taltetro;

import java.util.Date;

public class Image {
	private String filename = "";
	private String backuppath = "";
	private Date date = null;
	
	public void setFileName(String pfilename) { 
		filename = pfilename; 
	}
	
	public void setBackupPath(String pbackuppath) { 
		backuppath = pbackuppath; 
	}
	
	public void setDate(Date pdate) { 
		date = pdate; 
	}
	
	public String getFileName() { 
		return filename; 
	}
	
	public String getBackupPath() { 
		return backuppath; 
	}
	
	public Date getDate() { 
		return date; 
	}
}
