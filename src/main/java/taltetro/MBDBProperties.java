/*
 * Holds one name/value property read from an MBDB stream. The constructor reads the name string
 * and then the value string, in that order, and toString prints both as labeled lines.
 */
package taltetro;

import java.io.DataInputStream;
import java.io.IOException;

public class MBDBProperties {
	private String name = null;
	private String value = null;
	
	MBDBProperties(DataInputStream dis) throws IOException {
		this.name = MBUtils.getString(dis);
		this.value = MBUtils.getString(dis);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("propertyName: ");
		sb.append(this.name);
		sb.append("\n");
		sb.append("propertyValue: ");
		sb.append(this.value);
		sb.append("\n");
		
		return sb.toString();
	}
}
