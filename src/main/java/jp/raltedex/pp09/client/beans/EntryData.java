/*
 * Writes one entry to a stream as time, category and comment. These are followed either by an
 * image record (name, byte length, JPEG bytes) or by a null string when no usable image exists.
 */
package jp.raltedex.pp09.client.beans;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.DataOutputStream;
import java.io.IOException;

import jp.raltedex.pp09.client.AppBean;
import jp.raltedex.util.AndroTool;
import jp.raltedex.util.ImageTool;
import jp.raltedex.util.NetTool;

/**
 * Entry with category, comment and optional image.
 */
public class EntryData {
	/**	Record time */
	public long			recmsec;
	/**	Category code */
	public String		catcd;
	/**	Comment */
	public String		comment;
	/**	Image URI */
	public String		filename;

	public void writeTo(DataOutputStream dos, ContentResolver cr, int maxpix) throws IOException {
		dos.writeLong(recmsec);
		NetTool.writeString(dos, catcd);
		NetTool.writeString(dos, comment);
		boolean nodata = true;
		if (filename != null) {
			byte[] bmpdata = null;
			try {
				// The image is bounded by maxpix on each side and recompressed as JPEG at quality
				// 75. A read failure is logged, and the entry is then written without an image.
				Bitmap bmp = ImageTool.getBitmap(cr, Uri.parse(filename), maxpix, maxpix);
				bmpdata = ImageTool.convBitmapToByteArray(bmp, Bitmap.CompressFormat.JPEG, 75);
				bmp.recycle();
			} catch (IOException ioe) {
				AppBean.e("EntryData#writeTo() ", ioe);
			}
			if (bmpdata != null && bmpdata.length > 0) {
				String dataname = AndroTool.formatdate_millis(recmsec, 1) + ".jpg";
				NetTool.writeString(dos, dataname);
				dos.writeInt(bmpdata.length);
				dos.write(bmpdata);
				nodata = false;
			}
		}
		// The null-string marker takes the image record's place when filename is null or no bytes
		// were produced.
		if (nodata) {
			NetTool.writeString(dos, null);
		}
	}

}
