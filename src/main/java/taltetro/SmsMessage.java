/*
 * Mutable record of one SMS, filled through its setters by IPhone.getAllMessages; getAttachments
 * returns the live list that addAttachment appends to.
 */
package taltetro;

import java.util.ArrayList;
import java.util.Date;

public class SmsMessage {
	private int id = 0;
	private Contact contact = null;
	private String text = "";
	private Date date = null;
	/**
	 * IPhone sets 3 for messages sent by the owner and 2 otherwise, so the default matches a
	 * received message.
	 */
	private int flag = 2;
	
	private ArrayList attachments = new ArrayList();
	
	public void setID(int pid) { 
		id = pid; 
	}
	
	public void setContact(Contact pcontact) { 
		contact = pcontact; 
	}
	
	public void setText(String ptext) { 
		text = ptext; 
	}
	
	public void setDate(Date pdate) { 
		date = pdate; 
	}
	
	public void setFlag(int pflag) { 
		flag = pflag; 
	}
	
	public int getID() { 
		return id; 
	}
	
	public Contact getContact() { 
		return contact; 
	}
	
	public String getText() { 
		return text; 
	}
	
	public Date getDate() { 
		return date; 
	}
	
	public int getFlag() { 
		return flag; 
	}
	
	public ArrayList getAttachments() {
		return attachments;
	}
	
	public void addAttachment(Attachment attach) {
		attachments.add(attach);
	}
}
