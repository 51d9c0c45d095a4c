package jp.raltedex.pp09.client.beans;

import com.google.android.maps.GeoPoint;

/**
 * Holds a destination together with its transport, activity and facility codes.
 */
public class DestData {
	
	/**	Record time */
	public long			recmsec;
	/**	Transport code */
	public String		transcd;
	/**	Activity code */
	public String		actcd;
	/**	Facility ID */
	public String		facid;
	/**	Destination */
	public GeoPoint		destpos;

	/**
	 * Copies the references, so the copy shares destpos with the source record.
	 */
	public static DestData getInstance(OpeData dat) {
		DestData ret = new DestData();
		ret.recmsec = dat.recmsec;
		ret.transcd = dat.transcd;
		ret.actcd = dat.actcd;
		ret.facid = dat.facid;
		ret.destpos = dat.destpos;
		return ret;
	}

	/**
	 * Any of trans, act or fac may be null; the matching code field is then left null.
	 */
	public static DestData getInstance(long recmsec, PPTransport trans, PPActive act, PPFacility fac, GeoPoint pos) {
		DestData dat = new DestData();
		dat.recmsec = recmsec;
		dat.transcd = (trans != null ? trans.code : null);
		dat.actcd = (act != null ? act.code : null);
		dat.facid = (fac != null ? fac.id : null);
		dat.destpos = pos;
		return dat;
	}

}
