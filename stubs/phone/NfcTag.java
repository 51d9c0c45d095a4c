/*
 * Stand-in for an NFC tag: a writable NDEF tag (NfcA and Ndef) that keeps the message written to
 * it. tag() gives the android.nfc.Tag that Android hands to an app when the tag is touched.
 */
package phone;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class NfcTag implements INfcTag {
	private static final int SUCCESS = 0;
	private static final int ERROR = -1;
	private volatile NdefMessage mMessage;
	private final Binder mBinder = new Binder();

	public NdefMessage getMessage() {
		return mMessage;
	}

	public Tag tag() {
		Bundle nfca = new Bundle();
		nfca.putShort("sak", (short) 0);
		nfca.putByteArray("atqa", new byte[] { 0x44, 0x00 });
		Bundle ndef = new Bundle();
		ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, mMessage);
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 868);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		return new Tag(new byte[] { 4, 0x2a, 0x13, 0x55, 0x61, 0x7c, (byte) 0x80 },
				new int[] { TagTechnology.NFC_A, TagTechnology.NDEF }, new Bundle[] { nfca, ndef }, 1, 1L, this);
	}

	@Override public int connect(int handle, int tech) { return SUCCESS; }
	@Override public int reconnect(int handle) { return SUCCESS; }
	@Override public int[] getTechList(int handle) { return new int[] { TagTechnology.NFC_A, TagTechnology.NDEF }; }
	@Override public boolean isNdef(int handle) { return true; }
	@Override public boolean isPresent(int handle) { return true; }
	/**
	 * Raw exchanges get null here; Android's NFC service returns a result for the bytes sent.
	 */
	@Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) { return null; }
	@Override public NdefMessage ndefRead(int handle) { return mMessage; }
	@Override public int ndefWrite(int handle, NdefMessage msg) { mMessage = msg; return SUCCESS; }
	/**
	 * Making read-only and formatting always report failure here, while Android's NFC service
	 * performs them on a tag that supports them.
	 */
	@Override public int ndefMakeReadOnly(int handle) { return ERROR; }
	@Override public boolean ndefIsWritable(int handle) { return true; }
	@Override public int formatNdef(int handle, byte[] key) { return ERROR; }
	@Override public Tag rediscover(int handle) { return tag(); }
	@Override public int setTimeout(int technology, int timeout) { return SUCCESS; }
	@Override public int getTimeout(int technology) { return 0; }
	@Override public void resetTimeouts() { }
	@Override public boolean canMakeReadOnly(int ndefType) { return false; }
	@Override public int getMaxTransceiveLength(int technology) { return 253; }
	@Override public boolean getExtendedLengthApdusSupported() { return false; }
	@Override public boolean isTagUpToDate(long cookie) { return true; }
	@Override public IBinder asBinder() { return mBinder; }
}
