package jp.raltedex.pp09.client.beans;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Location sample serialized to a data stream.
 */
public class LocData {
	public long			recmsec = -1;
	public RawLocData	locdata;
	
	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeLong(recmsec);
		// locdata must be set before writing.
		locdata.writeTo(dos);
		// trailing fields are always written as zero
		dos.writeShort(0);
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeLong(0);
	}

}
