package jp.raltedex.pp09.client.beans;

import com.google.android.maps.GeoPoint;

import java.io.DataOutputStream;
import java.io.IOException;

import jp.raltedex.util.NetTool;

/**
 * Operation record (departure, change or arrival).
 */
public class OpeData {
	public long			recmsec;		// record time
	public short		posst;			// one of the POSST_* values
	public String		transcd;		// transport code
	public String		actcd;			// activity code
	public String		facid;			// facility ID
	public GeoPoint		destpos;		// destination
	public String		comment;		// comment
	
	public static final short POSST_DEPARTURE = 1;
	public static final short POSST_CHANGE = 5;
	public static final short POSST_ARRIVAL = 7;
	
	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeLong(recmsec);
		// writeByte keeps only the low 8 bits of posst; the POSST_* values all fit.
		dos.writeByte(posst);
		NetTool.writeString(dos, transcd);
		NetTool.writeString(dos, actcd);
		NetTool.writeString(dos, facid);
		// A boolean flag tells the reader whether the two E6 coordinate ints follow.
		if (destpos != null) {
			dos.writeBoolean(true);
			dos.writeInt(destpos.getLatitudeE6());
			dos.writeInt(destpos.getLongitudeE6());
		} else {
			dos.writeBoolean(false);
		}
		NetTool.writeString(dos, comment);
	}

}
