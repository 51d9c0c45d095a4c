/*
 * Holds one location fix and writes it to a stream in a compact form: latitude and longitude
 * through NetTool, altitude and accuracy as shorts, and the three status codes as bytes.
 */
package jp.raltedex.pp09.client.beans;

import java.io.DataOutputStream;
import java.io.IOException;

import jp.raltedex.util.NetTool;

/**
 * 位置情報
 * 
 * fmode
 *       0: GPS
 *       2: NW
 *       3: 取得失敗
 *       
 * gpsmode / ignition
 *       9: 不明
 */
public class RawLocData {
	/** モード */
	public static short MODE_GPS = 0;
	public static short MODE_NETWORK = 2;
	public static short MODE_FAILURE = 3;
	
	/** 緯度 */
	public double lat;
	/** 経度 */
	public double lon;
	/** 高度(メートル) */
	public double alt;
	/** 精度(メートル) */
	public float accuracy;
	/** 取得モード */
	public short fmode;
	/** 動力系 */
	public short ignition;
	/** GPS動作状態 */
	public short gpsmode;
	
	
	public void writeTo(DataOutputStream dos) throws IOException
	{
		NetTool.writeDegree(dos, this.lat);
		NetTool.writeDegree(dos, this.lon);
		
		short localt;
		// Clamps to ±9999 m so the value fits a short; inside that range the cast truncates toward
		// zero, e.g. 123.7 becomes 123.
		if (this.alt < -9999.0) {
			localt = -9999;
		}
		else if (this.alt > 9999.0) {
			localt = 9999;
		}
		else {
			localt = (short)this.alt;
		}
		dos.writeShort(localt);
		
		// -1 marks accuracy outside (0, 10000), e.g. 0 or 12000; 12.9 is sent as 12.
		short locerr = -1;
		if (this.accuracy > 0.0 && this.accuracy < 10000.0) {
			locerr = (short)this.accuracy;
		}
		dos.writeShort(locerr);
		
		// writeByte keeps only the low 8 bits of each short.
		dos.writeByte(this.fmode);
		dos.writeByte(this.ignition);
		dos.writeByte(this.gpsmode);
	}
	
	public static RawLocData copy(RawLocData rhs) {
		RawLocData obj = new RawLocData();
		obj.lat = rhs.lat;
		obj.lon = rhs.lon;
		obj.alt = rhs.alt;
		obj.accuracy = rhs.accuracy;
		obj.fmode = rhs.fmode;
		obj.ignition = rhs.ignition;
		obj.gpsmode = rhs.gpsmode;
		return obj;
	}
	
	/**
	 * Marks a failed fix, with 9 for unknown ignition and unknown GPS state.
	 */
	public static RawLocData getNoData() {
		RawLocData obj = new RawLocData();
		obj.lat = 0.0;
		obj.lon = 0.0;
		obj.alt = 0.0;
		obj.accuracy = 0.0F;
		obj.fmode = MODE_FAILURE;
		obj.ignition = 9;
		obj.gpsmode = 9;
		
		return obj;
	}
}
