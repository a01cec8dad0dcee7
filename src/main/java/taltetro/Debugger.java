package taltetro;

/**
 * Holds no state, so one instance can be shared by every caller.
 */
public class Debugger {
	public Debugger() {
	}
	
	///////////////////////////////
	//Add
	///////////////////////////////
	//Write a debug message as one line
	//to standard output
	///////////////////////////////
	public void Add(String message) {
		System.out.println(message);
	}
}
