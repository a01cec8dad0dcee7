/*
 * The two values Utilities.getOs returns: Windows when os.name starts with that word, Mac for
 * anything else.
 */
package taltetro;

public enum OperatingSystem {
	Windows,
	Mac
}
