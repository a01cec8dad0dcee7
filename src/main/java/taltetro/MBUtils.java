package taltetro;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MBUtils {
	///////////////////////////////
	//getString
	///////////////////////////////
	//Read a Manifest.mbdb string: a big-endian
	//16 bit length, then that many UTF-8 bytes;
	//the length 0xFFFF stands for an empty string
	///////////////////////////////
	static String getString(DataInputStream dis) throws IOException {
		int length = dis.readUnsignedShort();
		if (length == 0xFFFF)
			return "";
		
		// A length of 0 also gives an empty string; readFully throws EOFException when fewer bytes
		// remain.
		byte[] bytes = new byte[length];
		dis.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
