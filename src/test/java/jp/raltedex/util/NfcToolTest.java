/*
 * Builds NDEF messages with NfcTool, writes one to a phone.NfcTag and parses text records back.
 * The second test hand-builds a text record's payload to check that status bit 7 selects UTF-16
 * and that each parser keeps only its own record kind.
 */
package jp.raltedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.NfcTag;
import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class NfcToolTest {
	@Test
	public void recordsAreBuiltWrittenToATagAndParsedBack() throws Exception {
		NdefMessage mime = NfcTool.createNdefMsg_MimeText("application/x-test", null, "/d?t=walk");
		NfcTag nfcTag = new NfcTag();
		Tag tag = nfcTag.tag();
		// The tag must report NfcA and Ndef but not MifareUltralight.
		assertTrue(NfcTool.isTag_NfcA(tag));
		assertTrue(NfcTool.isTag_Ndef(tag));
		assertFalse(NfcTool.isTag_MifareUltralight(tag));
		assertTrue(NfcTool.writeNdefMsg(tag, mime, false));

		// The message is read back from the tag, so type and text must survive the write.
		NfcTool.MimeText read = NfcTool.MimeText.parseMessage(nfcTag.getMessage()).get(0);
		assertEquals("application/x-test", read.type);
		assertEquals("/d?t=walk", read.text);

		NfcTool.RtdText text = NfcTool.RtdText.parseMessage(
				NfcTool.createNdefMsg_RtdText(null, "駅まで", Locale.JAPANESE)).get(0);
		// Locale.JAPANESE becomes the language code "ja".
		assertEquals("ja", text.lang);
		assertEquals("駅まで", text.text);
		assertTrue(NfcTool.isFeatureNfc(Phone.get().app.getPackageManager()));
	}

	@Test
	public void textRecordsTellUtf16ByBit7AndSkipOtherRecords() throws Exception {
		byte[] lang = "en".getBytes(StandardCharsets.US_ASCII);
		byte[] body = "hi".getBytes(StandardCharsets.UTF_16);
		byte[] payload = new byte[1 + lang.length + body.length];
		// Status byte of a text record: bit 7 (0x80) marks UTF-16, and the low bits give the
		// language code's length, here 2, making 0x82.
		payload[0] = (byte) (0x80 | lang.length);
		System.arraycopy(lang, 0, payload, 1, lang.length);
		System.arraycopy(body, 0, payload, 1 + lang.length, body.length);
		NdefMessage msg = new NdefMessage(new NdefRecord[] {
				new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload),
				NdefRecord.createMime("text/plain", new byte[] { 'x' }) });
		// Each parser takes one record from the two: RtdText skips the MIME record and MimeText
		// skips the text record.
		assertEquals(1, NfcTool.RtdText.parseMessage(msg).size());
		assertEquals("hi", NfcTool.RtdText.parseMessage(msg).get(0).text);
		assertEquals(1, NfcTool.MimeText.parseMessage(msg).size());

		// Status 9 claims nine language bytes, but only 8 follow (2 for the language and 6 for the
		// UTF-16 body), so the record is dropped.
		payload[0] = 9;
		assertEquals(0, NfcTool.RtdText.parseMessage(msg).size());
	}
}
