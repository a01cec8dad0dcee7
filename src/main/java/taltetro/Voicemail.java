/*
 * Mutable holder for one voicemail found in a backup: its name, its backup file path, the raw
 * ctime and the matching Date, plus a store path. Each setter overwrites one field; unset strings
 * stay empty and the date null.
 */
package taltetro;

import java.util.Date;

public class Voicemail {
	private String filename = "";
	private String backuppath = "";
	private long ctime = 0;
	private Date date = null;
	private String store = "";
	
	public void setFileName(String pfilename) { 
		filename = pfilename; 
	}
	
	public void setBackupPath(String pbackuppath) { 
		backuppath = pbackuppath; 
	}
	
	public void setCtime(long pctime) { 
		ctime = pctime; 
	}
	
	public void setDate(Date pdate) { 
		date = pdate; 
	}
	
	public void setStore(String pstore) { 
		store = pstore; 
	}
	
	public String getFileName() { 
		return filename; 
	}
	
	public String getBackupPath() { 
		return backuppath; 
	}
	
	public long getCtime() { 
		return ctime; 
	}
	
	public Date getDate() { 
		return date; 
	}
	
	public String getStore() { 
		return store; 
	}
}
