/*
 * Turns an NDEF tag scan into a VIEW intent. It reads the tag's messages, takes the text of a MIME
 * record whose type matches the nfc_mimetype resource, appends that text to a fixed URI prefix and
 * starts a browsable activity for the result. It always finishes at once, and a missing, disabled
 * or unrelated tag ends without starting anything.
 */
package jp.raltedex.pp09.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;

import jp.raltedex.util.NfcTool;

public class ReceiveNfc extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		AppBean.d("ReceiveNfc#onCreate()");
		
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			
			String uri = null;
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
				
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
				if (adapter != null && adapter.isEnabled()) {
					
					Tag tag = (Tag)getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
					// Only tags that NfcTool accepts as NDEF are read; anything else leaves uri
					// null.
					if (tag != null && NfcTool.isTag_Ndef(tag)) {
						
						Parcelable[] rawmsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
						if (rawmsgs != null) {
							
							String targettype = getString(R.string.nfc_mimetype);
							for (Parcelable rawmsg : rawmsgs) {
								for (NfcTool.MimeText obj : NfcTool.MimeText.parseMessage((NdefMessage)rawmsg)) {
									// The type match ignores case. The break leaves only the inner
									// loop, so the first matching record of each message is taken
									// and a later message with a match replaces an earlier one.
									if (targettype.equalsIgnoreCase(obj.type)) {
										uri = "tfexecapp://client.pp09.example" + obj.text;
										AppBean.d("ReceiveNfc#onCreate() uri: " + uri);
										break;
									}
								}
							}
						}
					}
				}
			}
			
			if (uri != null) {
				Intent viewintent = new Intent();
				viewintent.setAction(Intent.ACTION_VIEW);
				viewintent.addCategory(Intent.CATEGORY_BROWSABLE);
				viewintent.setData(Uri.parse(uri));
				// NEW_TASK is set because the target opens in its own task while this activity
				// finishes straight away.
				viewintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(viewintent);
			}
		}

		finish();
	}
	
}
