package jp.raltedex.util;

import android.net.NetworkInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.Socket;

/**
 * Helpers for sockets and for a binary format of strings and degrees.
 */
public final class NetTool {

    private static final String CHAR_ENC = "UTF-8";

    public static void silentClose(Socket sock) {
        try {
            sock.close();
        } catch (IOException e) {}
    }

    public static boolean isNetworkConnected(NetworkInfo info) {
        return ((info != null) && info.isConnected());
    }

    /**
     * Reads a string prefixed with a short byte length; a negative length means null.
     */
    public static String readString(DataInput stream)
        throws IOException
    {
        // A negative length (writeString writes -1) marks null.
        final int len = stream.readShort();

        final String ret;
        if(len == 0) {
            ret = "";
        }else if(len > 0) {
            final byte[] tmp = new byte[len];
            stream.readFully(tmp);
            ret = new String(tmp, CHAR_ENC);
        }else{
            ret = null;
        }
        return ret;
    }

    public static void writeString(DataOutput stream, String str)
        throws IOException
    {
        if(str == null) {
            stream.writeShort(-1);
        }else if(str.length() > 0) {
            // The length written is the UTF-8 byte count, not the char count. A short holds at
            // most 32767, so a longer string is cut to the whole characters that fit.
            final byte[] tmp = str.getBytes(CHAR_ENC);
            int len = Math.min(tmp.length, Short.MAX_VALUE);
            while(len < tmp.length && (tmp[len] & 0xC0) == 0x80) {
                len--;
            }
            stream.writeShort(len);
            stream.write(tmp, 0, len);
        }else{
            stream.writeShort(0);
        }
    }

    /**
     * Reads a degree value stored as microdegrees in an int.
     */
    public static double readDegree(DataInput stream)
        throws IOException
    {
        return stream.readInt() / 1E6;
    }

    public static void writeDegree(DataOutput stream, double value)
        throws IOException
    {
        // The cast truncates toward zero, so anything under one microdegree is lost: 35.6812345 is
        // stored as 35681234.
        stream.writeInt((int)(value * 1E6));
    }

}
