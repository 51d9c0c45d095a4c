/*
 * Opens byte and character streams on files or content URIs, closes without raising errors, copies
 * a whole stream and fills byte arrays. Every file-writing factory goes through getOutputStream,
 * and the reader and writer factories wrap the raw streams. When no encoding name is given they
 * use the platform default charset. Callers own each returned stream and must close it.
 */
package jp.raltedex.util;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class StreamTool
{
	/**
	 * Capacity of the direct buffer that copy allocates.
	 */
	public static final int DEFAULT_BUFSIZE = 8192;

	public static byte[] CRLF = { '\r', '\n' };

	public static OutputStream getOutputStream(File file, boolean append)
		throws IOException
	{
		// The file is created first when missing. The stream then appends or truncates according
		// to append.
		if(!file.exists())
			file.createNewFile();
		return new FileOutputStream(file, append);
	}
	public static BufferedOutputStream getBufferedOutputStream(File file, boolean append)
		throws IOException
	{
		return new BufferedOutputStream(getOutputStream(file, append));
	}

	public static Writer getWriter(File file, String enc, boolean append)
		throws IOException
	{
		OutputStream os = getOutputStream(file, append);

		// A null enc selects the platform default charset. An unknown name throws, leaving the
		// stream just opened unclosed by this method.
		return enc == null ? new OutputStreamWriter(os) : new OutputStreamWriter(os, enc);
	}
	public static BufferedWriter getBufferedWriter(File file, String enc, boolean append)
		throws IOException
	{
		return new BufferedWriter(getWriter(file, enc, append));
	}
	/**
	 * newLine writes the platform line separator, not CRLF.
	 */
	public static void writeLn(BufferedWriter br, String text)
		throws IOException
	{
		br.write(text);
		br.newLine();
	}

	public static InputStream getInputStream(File file)
		throws IOException
	{
		return new FileInputStream(file);
	}
	public static InputStream getInputStream(ContentResolver cr, Uri uri)
			throws IOException
	{
		return cr.openInputStream(uri);
	}
	public static BufferedInputStream getBufferedInputStream(File file)
		throws IOException
	{
		return new BufferedInputStream(getInputStream(file));
	}

	public static Reader getReader(File file, String enc)
		throws IOException
	{
		InputStream is = getInputStream(file);

		return enc == null ? new InputStreamReader(is) : new InputStreamReader(is,  enc);
	}
	public static BufferedReader getBufferedReader(File file, String enc)
		throws IOException
	{
		return new BufferedReader(getReader(file, enc));
	}

	/**
	 * Accepts null and ignores close failures, so it can run in finally blocks.
	 */
	public static void silentClose(Closeable obj)
	{
		try
		{
			if(obj != null)
				obj.close();
		}
		catch(IOException ex)
		{
		}
	}
	/**
	 * Returns the number of bytes written to out. Neither stream is closed or flushed here.
	 */
	public static long copy(InputStream in, OutputStream out)
		throws IOException
	{
		long total = 0;
		ReadableByteChannel inch = Channels.newChannel(in);
		WritableByteChannel outch = Channels.newChannel(out);
		ByteBuffer buffer = ByteBuffer.allocateDirect(DEFAULT_BUFSIZE);

		// After each read the buffer is flipped to write, then compacted so any bytes the channel
		// did not write stay for the next round.
		inch.read(buffer);
		while(true)
		{
			if(inch.read(buffer) == -1)
				break;
			buffer.flip();
			total += outch.write(buffer);
			buffer.compact();
		}
		// Drains whatever was read before end of stream was reached.
		buffer.flip();
		while(buffer.hasRemaining())
			total += outch.write(buffer);
		return total;
	}

	/**
	 * Keeps reading until the array is full or the stream ends. It returns the count filled, which
	 * is below bytes.length only at end of stream.
	 */
	public static int readBytes(InputStream in, byte[] bytes)
		throws IOException
	{
		int count = 0;

		for(int len; count<bytes.length; count+=len)
		{
			len = in.read(bytes, count, bytes.length - count);
			if(len < 0)
				break;
		}
		return count;
	}
	/**
	 * A negative off is treated as 0. The result counts only bytes read, not off. Example: off 2
	 * into a 10-byte array from a 5-byte stream returns 5.
	 */
	public static int readBytes(InputStream in, byte[] bytes, int off)
		throws IOException
	{
		int ret = 0;

		if(off < 0)
			off = 0;

		int len;
		// When off is already at or past the array length, nothing is read and 0 is returned.
		while(off < bytes.length)
		{
			len = in.read(bytes, off, bytes.length - off);
			if(len < 0)
				break;
			ret += len;
			off += len;
		}

		return ret;
	}
}
