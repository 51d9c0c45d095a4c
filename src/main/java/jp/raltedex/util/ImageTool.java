/*
 * Decodes bitmaps while keeping large images within size limits. The Uri-based getBitmap opens the
 * content twice: first to read only the bounds and derive a power-of-two sample size, then to
 * decode with that size in RGB_565. Streams this class opens it also closes, while streams passed
 * in are left open for the caller.
 */
package jp.raltedex.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageTool {

    /**
     * Reads only the header: with inJustDecodeBounds set, no pixels are allocated, and outWidth
     * and outHeight are filled in, or left at -1 if the data is not an image. The stream is
     * consumed and cannot be reused for a full decode.
     */
    public static BitmapFactory.Options getBitmapInfo(InputStream stream)
        throws IOException
    {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, opts);
        return opts;
    }

    public static int calcBitmapSampleSize(InputStream stream, int maxw, int maxh)
        throws IOException
    {
        int retsize = 1;
        // When both limits are zero or negative, the header is not read and 1 is returned; a limit
        // of 0 on one side ignores that side.
        if(maxw > 0 || maxh > 0) {
            final BitmapFactory.Options opts = ImageTool.getBitmapInfo(stream);
            final int orgw = opts.outWidth;
            final int orgh = opts.outHeight;

            // round up so the result fits within the limits
            int scalew = 1;
            if(maxw > 0) {
                scalew = (orgw + maxw - 1) / maxw;
            }
            int scaleh = 1;
            if(maxh > 0) {
                scaleh = (orgh + maxh - 1) / maxh;
            }

            retsize = Math.max(scalew, scaleh);
            // The decoder rounds a sample size down to a power of two, so it is rounded up to
            // one here: 900 wide with maxw 300 gives 4, as 3 would decode 450 wide.
            retsize = Integer.highestOneBit(retsize - 1) << 1;
            // For a retsize of 1, highestOneBit(0) is 0 and shifting it still gives 0, so this
            // floor restores 1.
            if(retsize < 1) {
                retsize = 1;
            }
        }
        return retsize;
    }

    public static Bitmap getBitmap(InputStream stream, int sample)
        throws IOException
    {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
        opts.inPreferredConfig = Config.RGB_565;
        return BitmapFactory.decodeStream(stream, null, opts);
    }

    public static Bitmap getBitmap(
        ContentResolver resolver,
        Uri uri,
        int maxw,
        int maxh)
        throws IOException
    {
        InputStream stream = resolver.openInputStream(uri);
        final int sample;
        try {
            sample = ImageTool.calcBitmapSampleSize(stream, maxw, maxh);
        } finally {
            StreamTool.silentClose(stream);
        }

        // The first stream was consumed by the bounds read, so the content is opened again for the
        // decode.
        stream = resolver.openInputStream(uri);
        try {
            return ImageTool.getBitmap(stream, sample);
        } finally {
            StreamTool.silentClose(stream);
        }
    }

    public static byte[] convBitmapToByteArray(
        Bitmap bitmap,
        Bitmap.CompressFormat format,
        int quality)
        throws IOException
    {
        // Returns null when compress reports failure. Closing a ByteArrayOutputStream has no
        // effect, so toByteArray still works after the close.
        byte[] ret = null;
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final boolean result;
        try {
            result = bitmap.compress(format, quality, bout);
        } finally {
            StreamTool.silentClose(bout);
        }
        if(result) {
            ret = bout.toByteArray();
        }
        return ret;
    }

}
