/*
 * Runs one of three user-account forms (new registration, login or password reset), chosen by the
 * integer extra "key.reguser.mode" as 0, 1 or 2. The mode decides the layout, the validation
 * rules, the endpoint and the messages. Field text is copied into the mStore fields on pause and
 * click, and restored on resume. A valid click starts RegUserTask, which posts the fields off the
 * UI thread and reads an integer "result" from the XML reply. Only a result of 1 saves PPUser to
 * the option preferences and returns RESULT_OK with "key.reguser.update".
 */
package jp.raltedex.pp09.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import jp.raltedex.pp09.client.beans.PPUser;
import jp.raltedex.util.AndroTool;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

/**
 * @brief	ユーザの新規登録・ログイン・パスワード再設定フォーム
 */
public class RegUserForm extends Activity
{
	/**
	 * Lengths are checked after trimming; new and reset modes require an 8-character login id,
	 * while login accepts 4.
	 */
	private static final int MIN_LEN_LOGINID_NEW = 8;
	private static final int MIN_LEN_LOGINID_LOGIN = 4;
	private static final int MIN_LEN_PASSOWRD = 4;

	private AppBean mAppBean = null;
	private volatile Handler mHandler = new Handler();

	/**
	 * 0, 1 or 2 from the caller's extra; the same value drives every mode switch in this class and
	 * in RegUserTask.
	 */
	private int mFormMode = 0;
	private SharedPreferences mOptionPrefs = null;
	private PPUser mPPUser = null;

	/**
	 * Hold the form contents across onPause/onResume and are the exact values validated and sent;
	 * login and reset start with the saved login id.
	 */
	private String mStoreLoginId = null;
	private String mStorePass1 = null;
	private String mStorePass2 = null;
	private String mStoreQ = null;
	private String mStoreA = null;

	private EditText mEditLoginId = null;
	private EditText mEditPass1 = null;
	private EditText mEditPass2 = null;
	private EditText mEditQ = null;
	private EditText mEditA = null;

	/**
	 * At most one task is kept; a new click cancels any running one before replacing it.
	 */
	private volatile RegUserTask mRegUserTask = null;


	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		mFormMode = getIntent().getIntExtra(AppBean.KEY_REGUSER_MODE, 0);
		AppBean.d("RegUserForm() " + mFormMode);
		mAppBean = (AppBean)getApplication();
		// Leaving without a successful request reports RESULT_CANCELED; only onPostExecute with
		// result 1 overrides this.
		setResult(RESULT_CANCELED);

		mOptionPrefs = mAppBean.getOptionPreferences();
		mPPUser = PPUser.loadPreference(mOptionPrefs);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Form Setup
		switch (mFormMode)
		{
			// Only this mode and mode 2 bind all five fields; in mode 1 the second password,
			// question and answer views stay null and every later null check skips them.
			case 0:
				setTitle(R.string.reguserform_title_new);
				setContentView(R.layout.reguserform_new);
				mEditLoginId = (EditText)findViewById(R.id.reguserform_edit_loginid);
				mEditPass1 = (EditText)findViewById(R.id.reguserform_edit_passwd1);
				mEditPass2 = (EditText)findViewById(R.id.reguserform_edit_passwd2);
				mEditQ = (EditText)findViewById(R.id.reguserform_edit_question);
				mEditA = (EditText)findViewById(R.id.reguserform_edit_answer);
				break;
			case 1:
				setTitle(R.string.reguserform_title_login);
				setContentView(R.layout.reguserform_login);
				mEditLoginId = (EditText)findViewById(R.id.reguserform_edit_loginid);
				mEditPass1 = (EditText)findViewById(R.id.reguserform_edit_passwd1);
				// Prefill from saved preferences, which can be null if no user was ever stored.
				mStoreLoginId = mPPUser.loginId;
				break;
			case 2:
				setTitle(R.string.reguserform_title_reset);
				setContentView(R.layout.reguserform_reset);
				mEditLoginId = (EditText)findViewById(R.id.reguserform_edit_loginid);
				mEditPass1 = (EditText)findViewById(R.id.reguserform_edit_passwd1);
				mEditPass2 = (EditText)findViewById(R.id.reguserform_edit_passwd2);
				mEditQ = (EditText)findViewById(R.id.reguserform_edit_question);
				mEditA = (EditText)findViewById(R.id.reguserform_edit_answer);
				mStoreLoginId = mPPUser.loginId;
				break;
			default:
				// Any other mode closes the activity at once.
				finish();
				break;
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mEditLoginId != null)
		{
			mEditLoginId.setText(mStoreLoginId);
		}
		if (mEditPass1 != null)
		{
			mEditPass1.setText(mStorePass1);
		}
		if (mEditPass2 != null)
		{
			mEditPass2.setText(mStorePass2);
		}
		if (mEditQ != null)
		{
			mEditQ.setText(mStoreQ);
		}
		if (mEditA != null)
		{
			mEditA.setText(mStoreA);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mEditLoginId != null)
		{
			// Untrimmed text is kept here so the fields come back exactly as typed; trimming
			// happens only in onClick_Regist.
			mStoreLoginId = mEditLoginId.getText().toString();
		}
		if (mEditPass1 != null)
		{
			mStorePass1 = mEditPass1.getText().toString();
		}
		if (mEditPass2 != null)
		{
			mStorePass2 = mEditPass2.getText().toString();
		}
		if (mEditQ != null)
		{
			mStoreQ = mEditQ.getText().toString();
		}
		if (mEditA != null)
		{
			mStoreA = mEditA.getText().toString();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * [登録]ボタンClick Listener
	 */
	public void onClick_Regist(View v)
	{
		// The login id and passwords are trimmed, while the question and answer are kept as typed,
		// so only an empty string fails their length-1 check.
		if (mEditLoginId != null)
		{
			mStoreLoginId = mEditLoginId.getText().toString().trim();
		}
		if (mEditPass1 != null)
		{
			mStorePass1 = mEditPass1.getText().toString().trim();
		}
		if (mEditPass2 != null)
		{
			mStorePass2 = mEditPass2.getText().toString().trim();
		}
		if (mEditQ != null)
		{
			mStoreQ = mEditQ.getText().toString();
		}
		if (mEditA != null)
		{
			mStoreA = mEditA.getText().toString();
		}

		// regerror holds the string resource id of the first failed check; each later check
		// requires regerror == 0, so only one error is shown and focused. Example: in mode 0 with
		// login id "abc" (length 3 < 8), the login id error is chosen and the password checks are
		// skipped.
		int regerror = 0;
		View focusview = null;
		switch (mFormMode)
		{
			case 0:
				if (mStoreLoginId == null || mStoreLoginId.length() < MIN_LEN_LOGINID_NEW)
				{
					regerror = R.string.reguserform_err_loginid_invalid;
					focusview = mEditLoginId;
				}
				if (regerror == 0 && (mStorePass1 == null || mStorePass1.length() < MIN_LEN_PASSOWRD))
				{
					regerror = R.string.reguserform_err_passwd1_invalid;
					focusview = mEditPass1;
				}
				if (regerror == 0 && !mStorePass1.equals(mStorePass2))
				{
					regerror = R.string.reguserform_err_passwd2_invalid;
					focusview = mEditPass2;
				}
				if (regerror == 0 && (mStoreQ == null || mStoreQ.length() < 1))
				{
					regerror = R.string.reguserform_err_question_invalid;
					focusview = mEditQ;
				}
				if (regerror == 0 && (mStoreA == null || mStoreA.length() < 1))
				{
					regerror = R.string.reguserform_err_answer_invalid;
					focusview = mEditA;
				}
				break;
			case 1:
				if (mStoreLoginId == null || mStoreLoginId.length() < MIN_LEN_LOGINID_LOGIN)
				{
					regerror = R.string.reguserform_err_loginid_invalid;
					focusview = mEditLoginId;
				}
				if (regerror == 0 && (mStorePass1 == null || mStorePass1.length() < MIN_LEN_PASSOWRD))
				{
					regerror = R.string.reguserform_err_passwd1_invalid;
					focusview = mEditPass1;
				}
				break;
			// Reset validates in a different order from mode 0: login id, question and answer come
			// before both passwords.
			case 2:
				if (mStoreLoginId == null || mStoreLoginId.length() < MIN_LEN_LOGINID_NEW)
				{
					regerror = R.string.reguserform_err_loginid_invalid;
					focusview = mEditLoginId;
				}
				if (regerror == 0 && (mStoreQ == null || mStoreQ.length() < 1))
				{
					regerror = R.string.reguserform_err_question_invalid;
					focusview = mEditQ;
				}
				if (regerror == 0 && (mStoreA == null || mStoreA.length() < 1))
				{
					regerror = R.string.reguserform_err_answer_invalid;
					focusview = mEditA;
				}
				if (regerror == 0 && (mStorePass1 == null || mStorePass1.length() < MIN_LEN_PASSOWRD))
				{
					regerror = R.string.reguserform_err_passwd1_invalid;
					focusview = mEditPass1;
				}
				if (regerror == 0 && !mStorePass1.equals(mStorePass2))
				{
					regerror = R.string.reguserform_err_passwd2_invalid;
					focusview = mEditPass2;
				}
				break;
		}
		// On error, focus the offending field, show the message and return without contacting the
		// server.
		if (regerror != 0)
		{
			if (focusview != null)
			{
				focusview.requestFocus();
			}
			AndroTool.asyncToast(mHandler, this, regerror, 1);
			return;
		}

		// Do Task
		if (mRegUserTask != null)
		{
			mRegUserTask.cancel(true);
			mRegUserTask = null;
		}

		switch (mFormMode)
		{
			case 0:
				// The password is never sent directly; the value PPUser.calcHashPassword derives
				// from the login id and password is sent instead. Login mode passes null question
				// and answer, so the constructor leaves those pairs out.
				mRegUserTask = new RegUserTask(mStoreLoginId, PPUser.calcHashPassword(mStoreLoginId, mStorePass1), mStoreQ, mStoreA, mAppBean.getGmail(), mAppBean.getAndroidId());
				break;
			case 1:
				mRegUserTask = new RegUserTask(mStoreLoginId, PPUser.calcHashPassword(mStoreLoginId, mStorePass1), null, null, mAppBean.getGmail(), mAppBean.getAndroidId());
				break;
			case 2:
				mRegUserTask = new RegUserTask(mStoreLoginId, PPUser.calcHashPassword(mStoreLoginId, mStorePass1), mStoreQ, mStoreA, mAppBean.getGmail(), mAppBean.getAndroidId());
				break;
		}
		// No parameters are needed; doInBackground ignores its arguments.
		mRegUserTask.execute();
	}

	/**
	 * [戻る]ボタンClick Listener
	 */
	public void onClick_Back(View v)
	{
		finish();
	}

	/**
	 * @brief	ユーザ登録タスク
	 */
	private class RegUserTask extends AsyncTask<Integer, Integer, Integer>
	{
		/**
		 * Spinner shown from onPreExecute until onPostExecute or a user cancel.
		 */
		ProgressDialog mProgDlg = null;
		/**
		 * Form pairs built once in the constructor and sent as the POST body.
		 */
		ArrayList<NameValuePair> mValueList = new ArrayList<NameValuePair>();
		/**
		 * True when the submitted login id differs from the saved one, including when none was
		 * saved, since equals(null) is false. Returned to the caller as "key.reguser.update".
		 */
		private boolean mIdUpdated = false;
		/** The login id and password hash sent, which the form's fields may no longer hold. */
		private final String mLoginId, mHashPass;

		public RegUserTask(String loginid, String hashpass, String question, String answer, String gmail, String imei)
		{
			mLoginId = loginid;
			mHashPass = hashpass;
			// Only non-null arguments become pairs, so a missing gmail or imei value is simply
			// absent from the request.
			if (loginid != null)
			{
				mIdUpdated = loginid.equals(mPPUser.loginId) ? false : true;
				mValueList.add(new BasicNameValuePair("l", loginid));
			}
			if (hashpass != null)
			{
				mValueList.add(new BasicNameValuePair("p", hashpass));
			}
			if (question != null)
			{
				mValueList.add(new BasicNameValuePair("q", question));
			}
			if (answer != null)
			{
				mValueList.add(new BasicNameValuePair("a", answer));
			}
			if (gmail != null)
			{
				mValueList.add(new BasicNameValuePair("m", gmail));
			}
			if (imei != null)
			{
				mValueList.add(new BasicNameValuePair("i", imei));
			}
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Show Dialog
			ProgressDialog dlg = new ProgressDialog(RegUserForm.this);
			dlg.setIndeterminate(false);
			// Cancelable, so back or an outside tap triggers the cancel listener below.
			dlg.setCancelable(true);
			switch (mFormMode)
			{
				case 0:
					dlg.setMessage(getString(R.string.reguserform_dlg_msg_new));
					break;
				case 1:
					dlg.setMessage(getString(R.string.reguserform_dlg_msg_login));
					break;
				case 2:
					dlg.setMessage(getString(R.string.reguserform_dlg_msg_reset));
					break;

			}
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
					// the dialog must be dismissed here and the form stays open. The parse loop
					// also stops at its next event.
					cancel(true);
					dialog.dismiss();
				}
			});
			mProgDlg = dlg;
			mProgDlg.show();
		}
		/** Webサーバにデータを送信 */
		private int postData() throws Exception
		{
			// Stays 0 if the reply holds no "result" element, which onPostExecute reports as a
			// system error.
			int ret = 0;
			HttpClient client = new DefaultHttpClient();
			HttpPost method = new HttpPost();

			// メソッドAPI指定
			switch (mFormMode)
			{
				case 0:
					AppBean.d("RegUserTask#postData() new");
					method.setURI(new URI("https://webapi.example/pp09-webapi/newuser"));
					break;
				case 1:
					AppBean.d("RegUserTask#postData() login");
					method.setURI(new URI("https://webapi.example/pp09-webapi/userlogin"));
					break;
				case 2:
					AppBean.d("RegUserTask#postData() reset");
					method.setURI(new URI("https://webapi.example/pp09-webapi/resetpass"));
					break;
			}
			// Fields are form-encoded as UTF-8, matching how the reply is parsed.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mValueList, AppBean.ENC_REGUSER_PARAM);

			// サーバにリクエスト送信
			method.setEntity(entity);
			HttpResponse res = client.execute(method);

			// レスポンスがXMLのはず
			InputStream in = res.getEntity().getContent();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Walks pull-parser events until the document ends or the task is cancelled. The text
			// of every "result" start tag is parsed as an int, and the last one wins. Non-numeric
			// text throws, and doInBackground turns that into 0.
			for (int evtype = parser.getEventType(); evtype != XmlPullParser.END_DOCUMENT && !isCancelled(); evtype = parser.next())
			{
				switch (evtype)
				{
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if ("result".equals(tag))
						{
							ret = Integer.parseInt(parser.nextText());
						}
						break;
				}
				// Sent once per parser event; onProgressUpdate does no more than its superclass.
				publishProgress(0);
			}
			// 登録完了
			if (ret == 1)
			{
				switch (mFormMode)
				{
					case 0:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_done_new, 0);
						// New and login modes adopt the submitted id; reset does not reassign
						// loginId and only updates the stored hash below.
						mPPUser.loginId = mLoginId;
						break;
					case 1:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_done_login, 0);
						mPPUser.loginId = mLoginId;
						break;
					case 2:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_done_reset, 0);
						break;
				}
				// 固有情報の設定
				mPPUser.hashPass = mHashPass; // パスワードのハッシュ値
				SharedPreferences.Editor editor = mOptionPrefs.edit();
				mPPUser.savePreference(editor);
				// commit() writes synchronously, which is acceptable because this runs on the
				// background thread.
				editor.commit();
			}

			return ret;
		}
		@Override
		protected Integer doInBackground(Integer... params)
		{
			// Any failure in postData is logged through writeException and reported as 0.
			int ret = 0;
			try
			{
				ret = postData();
			}
			catch (Exception ex)
			{
				mAppBean.writeException("RegUserTask#doInBackground()", ex);
			}
			return ret;
		}
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if (mProgDlg != null)
			{
				mProgDlg.dismiss();
			}
			AppBean.d("RegUserTask#onPostExecute(): " + result);
			// Return the id-changed flag to the caller, then close the form.
			if (result == 1)
			{
				Intent intent = new Intent();
				intent.putExtra(AppBean.KEY_REGUSER_UPDATED, mIdUpdated);
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (! isCancelled() && result <= 0)
			{
				// Negative codes from the server map to specific messages; 0 and unknown negatives
				// get the system-error message. Positive values other than 1 show nothing.
				switch (result)
				{
					case -1:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_res_params_invalid, 1);
						break;
					case -2:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_res_email_invalid, 1);
						break;
					case -3:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_res_userstat_invalid, 1);
						break;
					case -11:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_res_loginid_unavailable, 1);
						break;
					case -21:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_res_login_failure, 1);
						break;
					case -31:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_res_reset_failure, 1);
						break;
					default:
						AndroTool.asyncToast(mHandler, RegUserForm.this, R.string.reguserform_res_syserr, 1);
						break;
				}
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
		}
	}
}
