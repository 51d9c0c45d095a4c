/*
 * Waits for an NFC tag and writes the value passed in the intent to it as a MIME NDEF message.
 * onCreate reads the title and value extras and shows a cancelable spinner dialog. onResume
 * enables foreground dispatch so that a found tag comes back to this activity through onNewIntent,
 * and onNewIntent writes only to NfcA tags that are Ultralight, formatable, or writable NDEF. A
 * successful write shows a toast, closes the dialog and finishes, while a failed one shows a toast
 * and keeps waiting.
 */
package jp.raltedex.pp09.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import jp.raltedex.util.AndroTool;
import jp.raltedex.util.NfcTool;

/**
 * NFCの書き込み実行
 *
 */
public class WritePtn extends Activity {

	/** Activity に対する非同期メソッドの呼び出しハンドラ */
	private volatile Handler mHandler = new Handler();

	private NfcAdapter mNfcAdapter = null;

	/** 起動パラメータ */
	private String mPtnTitle = null;

	/** 起動パラメータ */
	private String mPtnValue = null;

	/** 待ち受け用ダイアログ */
	private ProgressDialog mProgDlg = null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppBean.d("WritePtn#onCreate()");

		super.onCreate(savedInstanceState);

		// パラメータ取得
		mPtnTitle = getIntent().getStringExtra(AppBean.KEY_WRITEPTN_TITLE);
		mPtnValue = getIntent().getStringExtra(AppBean.KEY_WRITEPTN_VALUE);

		// NFCアダプタを取得
		mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

		// ダイアログを開く
		ProgressDialog dlg = new ProgressDialog(this);
		dlg.setIndeterminate(false);
		dlg.setCancelable(true);
		dlg.setTitle(R.string.main_nfc_title);
		// The title is put into the message string so the user sees what will be written.
		dlg.setMessage(getString(R.string.main_nfc_msg, mPtnTitle));
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling the dialog also ends the activity, so no tag is written.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			/** ダイアログがキャンセルされた時の処理 */
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				mProgDlg = null;
				finish();
			}
		});

		mProgDlg = dlg;
		mProgDlg.show();
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		AppBean.d("WritePtn#onNewIntent()");

		super.onNewIntent(intent);

		if (intent != null) {
			String action = intent.getAction();

			// Any of the three NFC discovery actions leads to a write attempt.
			boolean is_action_discovered =
				NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
				NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
				NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ;

			if (is_action_discovered) {
				Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

				if (tag != null) {
					AppBean.d("WritePtn#onNewIntent() tag exist");

					if (NfcTool.isTag_NfcA(tag)) {
						// Only NfcA tags are accepted. Ultralight and formatable tags are tried
						// straight away.
						if (NfcTool.isTag_MifareUltralight(tag) ||
							NfcTool.isTag_NdefFormatable(tag)) {
							doWork(tag);
						} else if (NfcTool.isTag_Ndef(tag) && Ndef.get(tag).isWritable()) {
							doWork(tag);
						}
					}
				}
			}
		}
	}

	/** 復帰 */
	@Override
	protected void onResume() {
		AppBean.d("WritePtn#onResume()");
		super.onResume();

		// フィルターの準備
		IntentFilter filter_ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			filter_ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException mmte) {
			AppBean.e("WriteNfcTask#onPreExecute() exeption", mmte);
		}

		IntentFilter filter_tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		IntentFilter filter_tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

		IntentFilter[] filter = {
			filter_tag
			,filter_tech
			,filter_tech
			,filter_tech
			,filter_ndef
		};

		String[][] techlist = {
			null
			,{"android.nfc.tech.NfcA"}
			,{"android.nfc.tech.NfcB"}
			,{"android.nfc.tech.NfcF"}
			,null
		};

		// PendingIntentの準備
		Intent intent = new Intent(this, WritePtn.class).setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
		// SINGLE_TOP sends the dispatched tag to this running instance through onNewIntent instead
		// of creating a new activity.
		PendingIntent pintent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		// tag dispatch 設定
		mNfcAdapter.enableForegroundDispatch(this, pintent, filter, techlist);
	}

	/** 終了 */
	@Override
	protected void onPause() {
		// Foreground dispatch is only allowed while the activity is resumed, so it is enabled in
		// each onResume and disabled in each onPause.
		AppBean.d("WritePtn#onPause()");
		super.onPause();

		// tag dispatch 停止設定
		mNfcAdapter.disableForegroundDispatch(this);
	}

	private void doWork(Tag tag) {
		AppBean.d("WritePtn#doWork()");

		if (tag != null) {
			boolean result = false;

			try {
				// MIME テキストデータを作成
				NdefMessage ndmsg = NfcTool.createNdefMsg_MimeText(
						getString(R.string.nfc_mimetype), null, mPtnValue);

				// A write that returns false or throws leaves result false.
				result = NfcTool.writeNdefMsg(tag, ndmsg, false);
			} catch (Exception ex) {
				AppBean.e("exception", ex);
			}

			// On failure the dialog stays open so another tag can be tried.
			if (result) {
				// トーストで報告
				AndroTool.asyncToast(mHandler, this, "NFCタグに" + mPtnTitle + "を書き込みました", Toast.LENGTH_LONG);

				closeDialog();
				finish();
			} else {
				// トーストで報告
				AndroTool.asyncToast(mHandler, this, "NFCタグへの書き込みに失敗しました", Toast.LENGTH_LONG);
			}
		}
	}

	/** ダイアログを閉じる */
	private void closeDialog() {
		AppBean.d("WritePtn#closeDialog()");
		// The cancel listener may already have dismissed the dialog and set it to null.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

}
