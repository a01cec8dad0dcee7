/*
 * Holds one address-book entry's first name, last name and phone number, which are set once in the
 * constructor and then only read.
 */
package taltetro;

public class Contact {
	private String first = "";
	private String last = "";
	private String number = "";
	
	public Contact(String pfirst, String plast, String pnumber) {
		first = pfirst;
		last = plast;
		number = pnumber;
	}
	
	public String getFirst() {
		return first;
	}
	
	public String getLast() {
		return last;
	}
	
	public String getNumber() {
		return number;
	}
}
