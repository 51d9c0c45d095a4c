/*
 * Packs one acceleration sample into fixed-width fields and moves it to and from a data stream.
 * getInstance scales float readings into shorts, and writeTo and readFrom use the same 18-byte
 * layout in the same field order. getMagnitude2 gives the squared length of the stored vector.
 */
package jp.raltedex.pp09.client.beans;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Acceleration sample serialized to a data stream.
 */
public class AccData {
	public long			recmsec = -1;
	public short		x = 0;
	public short		y = 0;
	public short		z = 0;
	public short		pitch = 0;
	public short		roll = 0;
	
	/**
	 * Byte count of writeTo's output: one long (8) plus five shorts (5 x 2) = 18.
	 */
	public static final int SIZE_OF = (
		8 + 2 + 2 + 2 + 2 + 2
	);

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeLong(recmsec);
		dos.writeShort(x);
		dos.writeShort(y);
		dos.writeShort(z);
		dos.writeShort(pitch);
		dos.writeShort(roll);
	}

	public double getMagnitude2() {
		// Casting the first product to double makes the rest of the sum double. For example,
		// x=300, y=400, z=0 gives 250000.0 in stored units squared.
		return ((double) (x * x)) + y * y + z * z;
	}
	
	/** Clamps to +/-300 and stores the value in hundredths. */
	public static short transAccAsShort(float g) {
		if (g > 300.0f)
			g = 300.0f;
		else if (g < -300.0f)
			g = -300.0f;
		// Adding 0.005 before scaling rounds positive values to the nearest hundredth: 1.236 gives
		// 124.1, which becomes 124. The clamp keeps the result in short range, with 300 giving
		// 30000.
		return (short) ((g + 0.005f) * 100.0f);
	}

	public static AccData getInstance(long recmsec, float x, float y, float z, float pitch, float roll) {
		AccData obj = new AccData();
		obj.recmsec = recmsec;
		obj.x = transAccAsShort(x);
		obj.y = transAccAsShort(y);
		obj.z = transAccAsShort(z);
		// Pitch and roll are cast straight to short, dropping the fraction without scaling.
		obj.pitch = (short) pitch;
		obj.roll = (short) roll;
		return obj;
	}
	
	public static AccData copy(AccData rhs) {
		AccData obj = new AccData();
		obj.x = rhs.x;
		obj.y = rhs.y;
		obj.z = rhs.z;
		obj.pitch = rhs.pitch;
		obj.roll = rhs.roll;
		return obj;
	}
	
	public static AccData readFrom(DataInputStream dis) throws IOException {
		AccData obj = new AccData();
		obj.recmsec = dis.readLong();
		obj.x = dis.readShort();
		obj.y = dis.readShort();
		obj.z = dis.readShort();
		obj.pitch = dis.readShort();
		obj.roll = dis.readShort();
		return obj;
	}
	
}
