/*
 * Checks the static helpers of NetTool, StringTool, StreamTool, FileTool, ImageTool and LogTool
 * against known inputs. The first test runs each through an ordinary case, writing real files
 * under the external camera and app directories and reading them back. The second covers the
 * edges: invalid widths, empty digests, unmatched quotes, short streams, missing directories,
 * sample sizes, negative degrees and a string too long for a short length prefix.
 */
package jp.raltedex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class HelpersTest {
	@Test
	public void textStreamFileImageLogAndBinaryHelpers() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Strings go into one stream in order and must come back in the same order, with empty and
		// null kept apart.
		NetTool.writeString(out, "京都駅");
		NetTool.writeString(out, "");
		NetTool.writeString(out, null);
		// Degrees keep six decimals: 35.6812345 reads back as 35.681234.
		NetTool.writeDegree(out, 35.6812345);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("京都駅", NetTool.readString(in));
		assertEquals("", NetTool.readString(in));
		assertNull(NetTool.readString(in));
		assertEquals(35.681234, NetTool.readDegree(in), 1e-9);

		// Left-pads to the given width, so "7" at width 3 with '0' gives "007"; a negative width
		// gives null.
		assertEquals("007", StringTool.padChar("7", 3, '0'));
		assertEquals("ab", StringTool.cutString("abc", 2));
		// Empty fields are kept, the trailing one included, unlike String.split, which drops
		// trailing empty strings.
		assertArrayEquals(new String[] { "a", "", "b", "" }, StringTool.splitString("a,,b,", ','));
		// 35 is "z" in base 36, padded to two characters with '0'.
		assertEquals("0z", StringTool.longToBase36(35, 2, '0'));
		assertEquals(StringTool.calcDigest("traveler01.pass"), StringTool.calcDigest("traveler01.pass"));
		assertFalse(StringTool.calcDigest("a").equals(StringTool.calcDigest("b")));
		// Two bytes per string: 10 and -1 become "0a ff " in lower-case hex with a space after
		// each, and the third byte starts the next string.
		assertEquals("0a ff ", StringTool.bytesToHexstrings(new byte[] { 10, -1, 3 }, 2)[0]);

		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			// Byte values cycle 0 to 255, so any copy that is shifted or reordered fails the array
			// comparison.
			data[i] = (byte) i;
		}
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		assertEquals(data.length, StreamTool.copy(new ByteArrayInputStream(data), copy));
		assertArrayEquals(data, copy.toByteArray());

		assertTrue(FileTool.checkExternalStorageState(true));
		String dir = FileTool.getExternalDir_Camera();
		assertTrue(dir.endsWith("/DCIM/Camera/"));
		assertTrue(FileTool.makeDir(dir + "a/b"));
		// For a directory that exists, normalizePath appends the trailing slash; for a missing one
		// it gives null.
		assertEquals(dir + "a/b/", FileTool.normalizePath(dir + "a/b"));
		File png = new File(dir, "big.png");
		Bitmap big = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		big.eraseColor(0xFF2080C0);
		try (OutputStream os = new FileOutputStream(png)) {
			big.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		assertTrue(FileTool.copy(png.getPath(), dir + "a/b/copy.png"));
		assertTrue(FileTool.isExistFile(dir + "a/b/copy.png", true, true));

		// A 400 by 300 image fitted into 100 by 100 comes back as 100 by 75, so the 4:3 aspect
		// ratio is kept.
		Bitmap small = ImageTool.getBitmap(Phone.get().app.getContentResolver(), Uri.fromFile(png), 100, 100);
		assertEquals(100, small.getWidth());
		assertEquals(75, small.getHeight());
		byte[] jpeg = ImageTool.convBitmapToByteArray(small, Bitmap.CompressFormat.JPEG, 75);
		// JPEG data starts with the bytes FF D8, so the encoder must have produced JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		LogTool log = LogTool.getInstance(Phone.get().app, "test.txt");
		log.log("first");
		log.log("second", new IllegalStateException("broken"));
		String text = new String(Files.readAllBytes(new File(FileTool.getExternalDir_AppFiles(Phone.get().app), "test.txt")
				.toPath()), StandardCharsets.UTF_8);
		// Each message follows a space and ends with a newline; a throwable's toString starts the
		// next line.
		assertTrue(text.contains(" first\n"));
		assertTrue(text.contains(" second\njava.lang.IllegalStateException: broken"));
	}

	@Test
	public void edgesOfTheHelpers() throws Exception {
		assertNull(StringTool.padChar("7", -1, '0'));
		assertEquals("abc", StringTool.cutString("abc", 5));
		assertNull(StringTool.calcDigest(""));
		assertEquals("hello", StringTool.trimQuoteString("'hello'"));
		// Quotes are removed only when both ends carry the same kind; 'hello" is returned as
		// given.
		assertEquals("'hello\"", StringTool.trimQuoteString("'hello\""));

		byte[] buf = new byte[8];
		// When the stream is shorter than the buffer, the count actually read comes back: 3 bytes
		// into an 8-byte buffer give 3.
		assertEquals(3, StreamTool.readBytes(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), buf));
		assertEquals(2, StreamTool.readBytes(new ByteArrayInputStream(new byte[] { 1, 2 }), buf, 6));

		assertNull(FileTool.normalizePath("/no/such/dir"));
		assertFalse(FileTool.isExistDir(null, false, false));
		// Widths 1000 and 900 against 300 both give 4 (1000/4 is 250 and 900/4 is 225, while
		// halving leaves 500 and 450); a size of 0 gives 1.
		assertEquals(4, ImageTool.calcBitmapSampleSize(pngStream(1000, 10), 300, 0));
		assertEquals(4, ImageTool.calcBitmapSampleSize(pngStream(900, 10), 300, 0));
		assertEquals(1, ImageTool.calcBitmapSampleSize(pngStream(1000, 10), 0, 0));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		NetTool.writeDegree(new DataOutputStream(bytes), -135.7681239);
		// -135.7681239 reads back as -135.768123, so the seventh decimal is dropped toward zero,
		// not rounded.
		assertEquals(-135.768123, NetTool.readDegree(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))), 1e-9);

		// 12000 three-byte characters do not fit a short length: the whole ones that fit are sent.
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 12000; i++) {
			longText.append('あ');
		}
		bytes.reset();
		NetTool.writeString(new DataOutputStream(bytes), longText.toString());
		NetTool.writeString(new DataOutputStream(bytes), "次");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// 10922 characters of three bytes each make 32766 bytes; one more would need 32769, past
		// the 32767 a signed short holds.
		assertTrue(longText.substring(0, 10922).equals(NetTool.readString(in)));
		// The next string still reads correctly, so the cut string's length prefix matches the
		// bytes actually written.
		assertEquals("次", NetTool.readString(in));
	}

	private static ByteArrayInputStream pngStream(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is encoded to PNG, so calcBitmapSampleSize has to read the size from the
		// encoded data.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return new ByteArrayInputStream(out.toByteArray());
	}
}
