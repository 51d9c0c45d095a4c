/*
 * Builds and parses single-record NDEF messages (well-known Text records and MIME records) and
 * writes a message to a tag. writeNdefMsg chooses a write path from the tag's tech list: Ndef
 * first, then NdefFormatable, then a raw page write for MIFARE Ultralight. Each path connects
 * through connectTag and closes through silentClose in a finally block. The nested RtdText and
 * MimeText parsers turn records back into objects that share NdefBase's type and id fields.
 */
package jp.raltedex.util;

import android.content.pm.PackageManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class NfcTool
{
	/**
	 * Written verbatim to page 3, ahead of the message pages, in the MIFARE Ultralight path of
	 * writeNdefMsg.
	 */
	private static final byte[] NDEF_OTP3_MIFARE_ULTRALIGHT = {(byte)0xe1, (byte)0x10, (byte)0x06, (byte)0x00};

	/**
	 * Tech class names as reported by Tag.getTechList(). Every isTag_ method and writeNdefMsg
	 * match them by exact string equality.
	 */
	public static final String TECH_NDEF = "android.nfc.tech.Ndef";
	public static final String TECH_NDEF_FORMATABLE = "android.nfc.tech.NdefFormatable";
	public static final String TECH_NFCA = "android.nfc.tech.NfcA";
	public static final String TECH_NFCB = "android.nfc.tech.NfcB";
	public static final String TECH_NFCF = "android.nfc.tech.NfcF";
	public static final String TECH_MIFARE_CLASSIC = "android.nfc.tech.MifareClassic";
	public static final String TECH_MIFARE_ULTRALIGHT = "android.nfc.tech.MifareUltralight";

	public static boolean isFeatureNfc(PackageManager pkmgr)
	{
		return pkmgr.hasSystemFeature(PackageManager.FEATURE_NFC);
	}

	/**
	 * Returns false for a null technology. It calls connect only when the technology is not
	 * already connected, so calling it twice is harmless. The result is the connection state after
	 * that attempt.
	 */
	public static boolean connectTag(TagTechnology tag)
		throws IOException
	{
		boolean ret = false;
		if(tag != null)
		{
			if(!tag.isConnected())
				tag.connect();
			ret = tag.isConnected();
		}
		return ret;
	}

	/**
	 * Swallows close failures so it can run in finally blocks without hiding the original
	 * exception. Unlike StreamTool.silentClose there is no null check, so tag must not be null.
	 */
	public static void silentClose(TagTechnology tag)
	{
		try
		{
			tag.close();
		}
		catch(IOException ex)
		{
		}
	}
	
	/**
	 * A null locale falls back to the default locale and a null text or id becomes an empty array.
	 * The payload's first byte holds only the language length, leaving the high bit clear, which
	 * RtdText.parseRecord reads as UTF-8.
	 */
	public static NdefMessage createNdefMsg_RtdText(String id, String text, Locale locale)
		throws IOException
	{
		byte[] langbytes;
		byte[] textbytes;
		byte[] idbytes;
		byte[] data;
		NdefRecord rec;

		if(locale == null)
			locale = Locale.getDefault();
		langbytes = locale.getLanguage().getBytes("US-ASCII");
		if(text != null)
			textbytes = text.getBytes("UTF-8");
		else
			textbytes = new byte[0];
		if(id != null)
			idbytes = id.getBytes("US-ASCII");
		else
			idbytes = new byte[0];
		// Layout is the status byte, then the language code, then the text. Example: locale "en"
		// and text "hi" give {2,'e','n','h','i'}.
		data = new byte[1 + langbytes.length + textbytes.length];
		data[0] = (byte)langbytes.length;
		System.arraycopy(langbytes, 0, data, 1, langbytes.length);
		System.arraycopy(textbytes, 0, data, 1 + langbytes.length, textbytes.length);
		rec = new NdefRecord(
			NdefRecord.TNF_WELL_KNOWN,
			NdefRecord.RTD_TEXT,
			idbytes,
			data);
		return new NdefMessage( new NdefRecord[] {rec});
	}

	/**
	 * Fields common to both parsed record kinds. type is the record type decoded as US-ASCII and
	 * id is the record id.
	 */
	public abstract static class NdefBase
	{
		public String type;
		public String id;
	}
	public static class RtdText extends NdefBase
	{
		public String lang;
		public String text;

		/**
		 * Returns null when the record is not a well-known Text record, when the payload is null
		 * or empty, or when the language length in the status byte runs past the payload.
		 */
		public static RtdText parseRecord(NdefRecord rec)
		{
			RtdText ret = null;

			if(rec.getTnf() == NdefRecord.TNF_WELL_KNOWN
					&& Arrays.equals(rec.getType(), NdefRecord.RTD_TEXT))
			{
				try
				{
					byte[] payload;
					RtdText obj;
					byte status;
					String encoding = "UTF-8";
					int langsize;

					payload = rec.getPayload();
					obj = new RtdText();
					obj.type = new String(rec.getType(), "US-ASCII");
					// The id is decoded with the platform default charset, whereas the type uses
					// US-ASCII.
					obj.id = new String(rec.getId());

					if(payload != null && payload.length > 0)
					{
						status = payload[0]; 
						// Bit 7 of the status byte is the UTF-16 flag; any other set bits
						// outside the low six are ignored.
						if((status & 0x80) != 0)
							encoding = "UTF-16";
						langsize = status & 0x3f;
						// Example: payload {2,'e','n','h','i'} gives langsize 2, lang "en" and
						// text "hi". A status of 5 on a 3-byte payload fails this check and yields
						// null.
						if(1 + langsize <= payload.length)
						{
							obj.lang = new String(payload, 1, langsize, "US-ASCII");
							obj.text = new String(payload, 1 + langsize, payload.length - 1 - langsize, encoding);
							ret = obj;
						}
					}
				}
				catch(UnsupportedEncodingException uee)
				{
					Log.e(null, "Exception", uee);
				}
			}
			return ret;
		}
		/**
		 * Returns null only for a null message. Otherwise it returns a list, possibly empty, in
		 * which records that parseRecord rejects are skipped.
		 */
		public static List<RtdText> parseMessage(NdefMessage rawmsg)
		{
			LinkedList<RtdText> list = null;

			if(rawmsg != null)
			{
				list = new LinkedList<>();
				NdefRecord[] recs = rawmsg.getRecords();
				if(recs != null)
				{
					for(NdefRecord rec : recs)
					{
						RtdText obj = parseRecord(rec);
						if(obj != null)
							list.add(obj);
					}
				}
			}
			return list;
		}
	}

	/**
	 * Unlike the Text builder, this one encodes the text as US-ASCII and writes no status or
	 * language byte. The payload is the raw text bytes.
	 */
	public static NdefMessage createNdefMsg_MimeText(String mime, String id, String text)
		throws IOException
	{
		NdefRecord rec;
		byte[] mimebytes;
		byte[] textbytes;
		byte[] idbytes;

		if(mime != null)
			mimebytes = mime.getBytes("US-ASCII");
		else
			mimebytes = new byte[0];
		if(id != null)
			idbytes = id.getBytes("US-ASCII");
		else
			idbytes = new byte[0];
		if(text != null)
			textbytes = text.getBytes("US-ASCII");
		else
			textbytes = new byte[0];
		rec = new NdefRecord(
			NdefRecord.TNF_MIME_MEDIA,
			mimebytes,
			idbytes,
			textbytes);
		return new NdefMessage(new NdefRecord[] {rec});
	}
	public static class MimeText extends NdefBase
	{
		public String text;

		/**
		 * Accepts any TNF_MIME_MEDIA record regardless of its MIME type string and decodes the
		 * whole payload as US-ASCII.
		 */
		public static MimeText parseRecord(NdefRecord rec)
		{
			MimeText ret = null;

			if(rec.getTnf() == NdefRecord.TNF_MIME_MEDIA)
			{
				try
				{
					byte[] payload;
					MimeText obj;

					payload = rec.getPayload();
					obj = new MimeText();
					obj.type = new String(rec.getType(), "US-ASCII");
					obj.id = new String(rec.getId());
					obj.text = new String(payload, "US-ASCII");
					ret = obj;
				}
				catch(UnsupportedEncodingException uee)
				{
				}
			}
			return ret;
		}
		public static List<MimeText> parseMessage(NdefMessage rawmsg)
		{
			LinkedList<MimeText> list = null;

			if(rawmsg != null)
			{
				list = new LinkedList<>();
				NdefRecord[] recs = rawmsg.getRecords();
				if(recs != null)
				{
					for(NdefRecord rec : recs)
					{
						MimeText obj = parseRecord(rec);
						if(obj != null)
							list.add(obj);
					}
				}
			}
			return list;
		}
	}

	/**
	 * Each isTag_ check only tests whether the tech list names the class. It does not connect to
	 * the tag.
	 */
	public static boolean isTag_Ndef(Tag tag)
	{
		return Arrays.asList(tag.getTechList()).contains(TECH_NDEF);
	}
	public static boolean isTag_NfcA(Tag tag)
	{
		return  Arrays.asList(tag.getTechList()).contains(TECH_NFCA);
	}
	public static boolean isTag_NfcB(Tag tag)
	{
		return  Arrays.asList(tag.getTechList()).contains(TECH_NFCB);
	}
	public static boolean isTag_NfcF(Tag tag)
	{
		return  Arrays.asList(tag.getTechList()).contains(TECH_NFCF);
	}
	public static boolean isTag_MifareClassic(Tag tag)
	{
		return  Arrays.asList(tag.getTechList()).contains(TECH_MIFARE_CLASSIC);
	}
	public static boolean isTag_MifareUltralight(Tag tag)
	{
		return  Arrays.asList(tag.getTechList()).contains(TECH_MIFARE_ULTRALIGHT);
	}
	public static boolean isTag_NdefFormatable(Tag tag)
	{
		return  Arrays.asList(tag.getTechList()).contains(TECH_NDEF_FORMATABLE);
	}

	/**
	 * Returns true once a message has been written. It returns false when no listed technology
	 * matches, the connection fails, an Ndef tag is not writable, or the message does not fit an
	 * Ultralight tag. Write errors propagate after the tag is closed.
	 */
	public static boolean writeNdefMsg(Tag tag, NdefMessage msg, boolean readonly)
			throws IOException, FormatException
	{
		boolean ret = false;

		if(Arrays.asList(tag.getTechList()).contains(TECH_NDEF))
		{
			Ndef ndef = Ndef.get(tag);

			if(connectTag(ndef))
			{
				try
				{
					if(ndef.isWritable())
					{
						ndef.writeNdefMessage(msg);
						// Read-only is applied only if the tag supports it. ret is still true when
						// it does not, so a true result does not prove the tag was locked.
						if(readonly)
						{
							if(ndef.canMakeReadOnly())
								ndef.makeReadOnly();
						}
						ret = true;
					}
				}
				finally
				{
					silentClose(ndef);
				}
			}
		}
		else if(Arrays.asList(tag.getTechList()).contains(TECH_NDEF_FORMATABLE))
		{
			NdefFormatable ndef = NdefFormatable.get(tag);

			if(connectTag(ndef))
			{
				try
				{
					// On this path readonly chooses between formatReadOnly and format, with no
					// capability check.
					if(readonly)
						ndef.formatReadOnly(msg);
					else
						ndef.format(msg);
					ret = true;
				}
				finally
				{
					silentClose(ndef);
				}
			}
		}
		else if(Arrays.asList(tag.getTechList()).contains(TECH_MIFARE_ULTRALIGHT))
		{
			final int blocksize = 4;
			MifareUltralight mifare = MifareUltralight.get(tag);

			if(connectTag(mifare))
			{
				try
				{
					int maxpage = 0;
					// maxpage is the page count the size check compares against: 16 for Ultralight
					// and 48 for Ultralight C.
					switch(mifare.getType())
					{
					case MifareUltralight.TYPE_ULTRALIGHT:
						maxpage = 0x10;
						break;
					case MifareUltralight.TYPE_ULTRALIGHT_C:
						maxpage = 0x30;
						break;
					// Any other type leaves maxpage at 0, so the size check below fails and
					// nothing is written.
					default:
					}

					byte[] msgbytes = msg.toByteArray();
					// pages needed for the TLV tag, length byte and message, rounded up
					int page = (msgbytes.length + 1 + blocksize) / blocksize;
					// Message pages start at page 4, so on a 16-page Ultralight at most 12 pages
					// (48 bytes) can be used.
					if(4 + page <= maxpage)
					{
						byte[] bytes = new byte[blocksize * page];
						int idx;

						// These are the tag byte and the single length byte counted above. Bytes
						// after the message, up to the page boundary, are zero.
						bytes[0] = 0x03;
						bytes[1] = (byte)msgbytes.length;
						for(idx=0; idx<msgbytes.length; idx++)
							bytes[idx+2] = msgbytes[idx];
						for(idx=2+msgbytes.length; idx<bytes.length; idx++)
							bytes[idx] = 0x00;

						// Page 3 is written before any message page. If a later page write throws,
						// the tag is left with this header and only part of the message.
						mifare.writePage(3, NDEF_OTP3_MIFARE_ULTRALIGHT);	
						byte[] buf = new byte[blocksize];
						for(int pageidx = 0; pageidx < page; pageidx++)
						{
							for(int i=0; i < buf.length; i++)
								buf[i] = bytes[pageidx * blocksize + i];
							// Logs each page as one hex string, for example "03 14 d1 01 ".
							LogTool.d("" + pageidx + ": " + StringTool.bytesToHexstrings(buf, blocksize)[0]);
							mifare.writePage(4 + pageidx, buf);
						}
						ret = true;
					}
				}
				finally
				{
					silentClose(mifare);
				}
			}
		}

		return ret;
	}
}
