/*
 * Decodes one entry of a Manifest.mbdb stream. The constructor reads five length-prefixed strings
 * through MBUtils.getString, then fixed-width big-endian numbers, then propertyCount property
 * entries. This leaves the stream at the start of the next entry. Nothing separates the fields, so
 * the read order must match the file layout exactly. toString lists every field on its own line,
 * then each property's own text.
 */
package taltetro;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

////////////////////////////////////////////////////////////////////
//Class MBDBData
////////////////////////////////////////////////////////////////////
//One record of a backup's Manifest.mbdb
////////////////////////////////////////////////////////////////////
public class MBDBData {
	public String domain = null;
	public String filename = null;
	public String linktarget = null;
	public String datahash = null;
	public String enckey = null;
	public int mode = 0;
	public long inode = 0;
	public long uid = 0;
	public long gid = 0;
	public long mtime = 0;
	public long atime = 0;
	public long ctime = 0;
	public long filelen = 0;
	public int flag = 0;
	public int propertyCount = 0;
	public ArrayList properties = new ArrayList();
	
	MBDBData(DataInputStream dis) throws IOException {
		this.domain = MBUtils.getString(dis);
		this.filename = MBUtils.getString(dis);
		this.linktarget = MBUtils.getString(dis);
		this.datahash = MBUtils.getString(dis);
		this.enckey = MBUtils.getString(dis);
		// Two bytes read unsigned, so 0x81A4 gives 33188.
		this.mode = dis.readUnsignedShort();
		this.inode = dis.readLong();
		// readInt is signed; the mask keeps the 32 bits unsigned, so a stored 0xFFFFFFFF becomes
		// 4294967295 rather than -1. The same holds for gid and the three times.
		this.uid = dis.readInt() & 0xFFFFFFFFL;
		this.gid = dis.readInt() & 0xFFFFFFFFL;
		this.mtime = dis.readInt() & 0xFFFFFFFFL;
		this.atime = dis.readInt() & 0xFFFFFFFFL;
		this.ctime = dis.readInt() & 0xFFFFFFFFL;
		this.filelen = dis.readLong();
		this.flag = dis.readUnsignedByte();
		// One unsigned byte, so at most 255 properties; each MBDBProperties must consume exactly
		// its own bytes or every later record misreads.
		this.propertyCount = dis.readUnsignedByte();
		for (int i=0; i<this.propertyCount; i++)
			this.properties.add(new MBDBProperties(dis));
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("domain: ").append(this.domain).append("\n");
		sb.append("filename: ").append(this.filename).append("\n");
		sb.append("linktarget: ").append(this.linktarget).append("\n");
		sb.append("datahash: ").append(this.datahash).append("\n");
		sb.append("enckey: ").append(this.enckey).append("\n");
		sb.append("mode: ").append(this.mode).append("\n");
		sb.append("inode: ").append(this.inode).append("\n");
		sb.append("uid: ").append(this.uid).append("\n");
		sb.append("gid: ").append(this.gid).append("\n");
		sb.append("mtime: ").append(this.mtime).append("\n");
		sb.append("atime: ").append(this.atime).append("\n");
		sb.append("ctime: ").append(this.ctime).append("\n");
		sb.append("filelen: ").append(this.filelen).append("\n");
		sb.append("flag: ").append(this.flag).append("\n");
		sb.append("propertyCount: ").append(this.propertyCount).append("\n");
		for (int i=0; i<this.properties.size(); i++)
			sb.append(this.properties.get(i).toString());
		
		return sb.toString();
	}
}
