package taltetro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

////////////////////////////////////////////////////////////////////
//Class MBDBReader
////////////////////////////////////////////////////////////////////
//Reads the records of a backup's Manifest.mbdb into mbdbMap,
//keyed by each record's offset in the file
////////////////////////////////////////////////////////////////////
public class MBDBReader {
	/**
	 * Keyed by Integer offset, so the TreeMap keeps the records in file order.
	 */
	public Map mbdbMap = new TreeMap();
	
	public MBDBReader() {
	}
	
	///////////////////////////////
	//processMbdb
	///////////////////////////////
	//Read every record of the file; false when
	//it is missing, unreadable or not an mbdb file
	///////////////////////////////
	public boolean processMbdb(File file) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			if (bytes.length < 6 || !Arrays.equals(Arrays.copyOf(bytes, 4), "mbdb".getBytes("US-ASCII")))
				return false;
			
			// skip the 4 bytes "mbdb" and the 2 version bytes
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes, 6, bytes.length - 6));
			while (dis.available() > 0) {
				// This is the offset within the whole file, so the first record starts at 6.
				int offset = bytes.length - dis.available();
				mbdbMap.put(offset, new MBDBData(dis));
			}
		} catch(Exception ex) {
			// A truncated record gives false, but records read before it stay in mbdbMap.
			return false;
		}
		return true;
	}
}
