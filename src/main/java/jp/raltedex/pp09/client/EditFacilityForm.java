/*
 * Edits the facility object held in AppBean and submits it to a web API. Widgets and object are
 * kept in step. updateWidgets copies fields into the widgets on resume, and storeWidgetValue
 * copies them back on pause and before validation. The attribute and position rows are redrawn
 * from the object when IconMenu or LocatePointMap return. fireOk validates the name and attribute,
 * then starts a RegFacTask: its constructor builds the POST parameters on the UI thread, a
 * background step posts them and parses the XML reply, and result 1 updates the shared facility
 * map and its preferences before the activity closes with RESULT_OK.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import jp.raltedex.geo.ParcerableGeoPoint;
import jp.raltedex.pp09.client.beans.PPFacility;
import jp.raltedex.pp09.client.beans.PPFacilityAttr;
import jp.raltedex.pp09.client.beans.PPUser;
import jp.raltedex.ui.SimpleItemView;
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
 * Facility登録・編集フォーム
 *
 */
public class EditFacilityForm extends Activity {
	/** Handler for thread event */
	private volatile Handler mHandler = new Handler();

	/** AppBean */
	private AppBean mAppBean = null;

	/** TrackService */
	private TrackService mTrackService = null;

	/** 施設名 */
	private EditText mEditName = null;

	/** 施設属性種別 */
	private SimpleItemView mItemAttr = null;

	/** 取り込みスタンド １日駐車あり */
	private CheckBox mChkUseDep = null;
	/** 取り込みスタンド 充電所あり */
	private CheckBox mChkUseChg = null;

	/** lat */
	private TextView mTxtLat = null;
	/** lon */
	private TextView mTxtLon = null;

	/** 登録タスク */
	private volatile RegFacTask mRegFacTask = null;

	/**
	 * Facility登録・編集フォーム
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		AppBean.d("SelParkMap.onCreate()");
		super.onCreate(icicle);

		// 初期化
		mAppBean = (AppBean)getApplication();
		// Canceled
		setResult(RESULT_CANCELED);
		
		// 既定値でセット
		mTrackService = mAppBean.getTrackService();

		// 施設属性マップ
		LinkedHashMap<String, PPFacilityAttr> attrmap = mAppBean.getFacAttrMap();
		// 編集施設インスタンス
		PPFacility fac = mAppBean.getEditFac();

		// 施設属性コードが未定の場合は１件目の施設属性とする
		if (attrmap!=null && attrmap.size()>0) {
			// A facility without an attribute gets the first entry of the LinkedHashMap, which is
			// the first one inserted; a code absent from the map is cleared so that fireOk rejects
			// it with errcode 3.
			if (fac.attrcode==null) {
				Iterator<PPFacilityAttr> iterator = attrmap.values().iterator();
				if (iterator.hasNext()) {
					PPFacilityAttr dat = iterator.next();
					fac.attrcode = dat.code;
				}
			} else {
				if (!attrmap.containsKey(fac.attrcode)) {
					// 設定されている施設属性コードがマスタに存在しない場合は解除（登録不可）
					fac.attrcode = null;
				}
			}
		}

		// titlebar
		if (fac.id==null) {
			// New
			setTitle(R.string.editfacfrm_title_new);
		} else {
			// Update
			setTitle(R.string.editfacfrm_title_update);
		}

		// View
		setContentView(R.layout.editfacform);

		// ウィジェット取得
		mEditName = (EditText)findViewById(R.id.editfacfrm_edit_name);
		mItemAttr = (SimpleItemView)findViewById(R.id.editfacfrm_item_attr);
		mChkUseDep = (CheckBox)findViewById(R.id.editfacfrm_chk_usedep);
		mChkUseChg = (CheckBox)findViewById(R.id.editfacfrm_chk_usechg);
		mTxtLat = (TextView)findViewById(R.id.editfacfrm_txt_lat);
		mTxtLon = (TextView)findViewById(R.id.editfacfrm_txt_lon);

		// 施設属性選択
		mItemAttr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens only when the current attribute code resolves in the map.
				if (mAppBean.getFacAttrMap()!=null && mAppBean.getEditFac().attrcode!=null) {
					PPFacilityAttr attr = mAppBean.getFacAttrMap().get(mAppBean.getEditFac().attrcode);
					if (attr!=null) {
						// アイコンメニュー（施設属性選択）
						Intent iconmenu = new Intent(EditFacilityForm.this, IconMenu.class);
						iconmenu.putExtra(AppBean.KEY_ICONMENU_MODE, IconMenu.MENU_FACATTR);
						startActivityForResult(iconmenu, AppBean.REQUEST_ACTIVITY_ICONMENU_FACATTR);
					}
				}
			}
		});

		// SOFT_INPUT_STATE_HIDDEN
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// 値表示をセット
		updateWidgets();
		// 施設属性を反映
		updateFacAttr();
		// 位置を反映
		updatePosition();
	}

	/**
	 * アクティビティ Destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancel
		if (mRegFacTask!=null) {
			// cancel(true) interrupts the background post; AsyncTask then calls onCancelled
			// instead of onPostExecute, so neither finish nor a message follows.
			mRegFacTask.cancel(true);
			mRegFacTask = null;
		}
	}

	/**
	 * アクティビティ onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 値表示をセット
		updateWidgets();
	}

	/**
	 * アクティビティ onPause
	 */
	@Override
	protected void onPause() {
		// Typed text and checkbox states are kept in the AppBean facility while another activity
		// covers this one, because onResume rewrites the widgets from that object.
		super.onPause();
		// 変更された情報を一時保存
		storeWidgetValue();
	}

	/**
	 * 関連するActivityが終了すると呼ばれる。<br>
	 * 
     * @param requestCode	requestCode パラメータ
     * @param resultCode	ステータス番号
     * @param data			Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case AppBean.REQUEST_ACTIVITY_GEOPOS:
			if (resultCode==RESULT_OK) {
				AppBean.d("EditFacilityForm#onActivityResult() REQUEST_ACTIVITY_GEOPOS");
				// Only the position rows are redrawn here; name and checkboxes are restored by
				// onResume.
				mAppBean.getEditFac().geopos = (ParcerableGeoPoint) data.getParcelableExtra(AppBean.KEY_LOCATEPOINT_GEOPOS);
				updatePosition();
			}
			break;
		case AppBean.REQUEST_ACTIVITY_ICONMENU_FACATTR:
			if (resultCode==RESULT_OK) {
				// The returned code is accepted only if it exists in the attribute map; otherwise
				// attrcode keeps its previous value.
				String attrcd = data.getStringExtra(AppBean.KEY_ICONMENU_RESULT);
				if (attrcd!=null) {
					AppBean.d("OperationForm#onActivityResult() REQUEST_ACTIVITY_ICONMENU: "+attrcd);
					if (mAppBean.getFacAttrMap()!=null) {
						PPFacilityAttr attr = mAppBean.getFacAttrMap().get(attrcd);
						if (attr!=null) {
							mAppBean.getEditFac().attrcode = attrcd;
							updateFacAttr();
						}
					}
				}
			}
			break;
		default:
			super.onActivityResult(requestCode,resultCode,data);
			break;
		}
	}

	/**
	 * バックキーのイベント
	 */
	@Override
	public void onBackPressed() {
		fireBack();
	}

	/**
	 * 地図ボタン Clicked
	 * 
	 * @param view Button
	 */
	public void onClick_RegPos(View view) {
		fireRegPos();
	}

	/**
	 * Ok ボタンClicked
	 * 
	 * @param view Button
	 */
	public void onClick_Ok(View view) {
		fireOk();
	}

	/**
	 * 戻る ボタンClicked
	 * 
	 * @param view Button
	 */
	public void onClick_Back(View view) {
		fireBack();
	}

	/**
	 * 位置指定地図を開く
	 */
	private void fireRegPos() {
		Intent geopos = new Intent(EditFacilityForm.this, LocatePointMap.class);
		// The current point is wrapped in a ParcerableGeoPoint so it can travel as an Intent
		// extra; the facility changes only if the map activity returns RESULT_OK.
		geopos.putExtra(AppBean.KEY_LOCATEPOINT_GEOPOS, new ParcerableGeoPoint(mAppBean.getEditFac().geopos));
		startActivityForResult(geopos, AppBean.REQUEST_ACTIVITY_GEOPOS);
	}

	/**
	 * Ok ボタン実行
	 */
	private void fireOk() {
		// 変更内容を保存
		storeWidgetValue();
		// errcode 0 passes, 1 is an empty name, 2 a name over 30 UTF-8 bytes, and 3 a missing
		// attribute; the checks run in that order, so only the first failure is reported.
		int errcode = 0;

		PPFacility fac = mAppBean.getEditFac();

		// --- 施設名 ---
		if (fac.name==null || fac.name.length()==0) {
			// 未設定または空文字
			errcode=1;
		} else {
			// バイト数取得
			int len=Integer.MAX_VALUE;
			// Length is counted in UTF-8 bytes, not characters; for example, ten 3-byte Japanese
			// characters make 30 and pass, while eleven make 33 and fail. If the encoding were
			// unsupported, len stays MAX_VALUE and the name counts as too long.
			try {
				len = fac.name.getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException uee) {
			}
			// UTF-8で30バイトより長い場合は
			if (len>30) {
				// 長すぎ
				errcode=2;
			} else if (fac.attrcode==null) {
				// 施設属性が指定されていない
				errcode=3;
			}
		}
		switch (errcode) {
		case 0:
			// Cancel current task
			if (mRegFacTask!=null) {
				// Any earlier task is cancelled so that one registration runs at a time.
				mRegFacTask.cancel(true);
			}
			// 登録・更新タスク開始
			mRegFacTask = new RegFacTask(mAppBean.getEditFac());
			// The task copies the facility's current field values into POST parameters in its
			// constructor, so edits made after this point are not sent.
			mRegFacTask.execute();
			break;
		case 1:
			AndroTool.asyncToast(mHandler, this, R.string.editfacfrm_err_name_invalid, Toast.LENGTH_LONG);
			break;
		case 2:
			AndroTool.asyncToast(mHandler, this, R.string.editfacfrm_err_name_long, Toast.LENGTH_LONG);
			break;
		case 3:
			AndroTool.asyncToast(mHandler, this, R.string.editfacfrm_err_attrcd_invalid, Toast.LENGTH_LONG);
			break;
		default:
			break;
		}
	}

	/**
	 * キャンセルボタン実行
	 */
	private void fireBack() {
		// Closes without sending; the result stays RESULT_CANCELED from onCreate, and onPause
		// still stores the widget values into the AppBean facility.
		finish();
	}

	/**
	 * フォームの変更をDB編集用のクラスにも反映
	 */
	private void storeWidgetValue() {
		PPFacility fac = mAppBean.getEditFac();
		// --- 名前 ---
		String name = null;
		if (mEditName!=null) {
			name = mEditName.getText().toString();
			// An empty field becomes null, so fireOk reports it as errcode 1.
			if (name!=null && name.length()==0) {
				// 空文字ならnull
				name = null;
			}
		}
		fac.name = name;

		fac.usedep = mChkUseDep.isChecked();
		fac.usechg = mChkUseChg.isChecked();
	}

	/**
	 * フォームの変更PPFacilityの内容を反映
	 */
	private void updateWidgets() {
		PPFacility fac = mAppBean.getEditFac();
		// --- 名前 ---
		if (mEditName!=null) {
			mEditName.setText(fac.name);
		}
		mChkUseDep.setChecked(fac.usedep);
		mChkUseChg.setChecked(fac.usechg);
	}

	/**
	 * 施設属性コードを反映
	 */
	private void updateFacAttr() {
		PPFacility fac = mAppBean.getEditFac();
		PPFacilityAttr attr;
		// 施設属性の取得
		if (fac.attrcode!=null && mAppBean.getFacAttrMap()!=null) {
			// A missing code, a missing map or an unknown code all show icon -1 and no text.
			attr = mAppBean.getFacAttrMap().get(fac.attrcode);
		} else {
			attr = null;
		}
		if (attr!=null) {
			mItemAttr.setIcon(attr.iconid);
			mItemAttr.setText(attr.name);
		} else {
			mItemAttr.setIcon(-1);
			mItemAttr.setText(null);
		}
	}

	/**
	 * 位置情報をTextViewに反映
	 */
	private void updatePosition() {
		GeoPoint pos = mAppBean.getEditFac().geopos;
		if (pos!=null) {
			// GeoPoint holds microdegrees, and dividing by 1E06 gives degrees; for example,
			// 35681236 becomes 35.681236.
			mTxtLat.setText(getString(R.string.locatepoint_txt_lat, String.valueOf(pos.getLatitudeE6()/1E06)));
			mTxtLon.setText(getString(R.string.locatepoint_txt_lon, String.valueOf(pos.getLongitudeE6()/1E06)));
		} else {
			// empty
			mTxtLat.setText(null);
			mTxtLon.setText(null);
		}
	}

	/**
	 * 登録タスク
	 *
	 */
	private class RegFacTask extends AsyncTask<Integer, Integer, Integer> {
		/** ProgressDialog */
		ProgressDialog mProgDlg = null;
		/** POSTデータ */
		ArrayList<NameValuePair> mValueList = new ArrayList<NameValuePair>();
		/** 更新か */
		boolean mUpdate = false;
		/** 登録、変更予定施設（成功時に反映する） */
		PPFacility mFacility = null;

		/**
		 * コンストラクタ
		 */
		public RegFacTask(PPFacility fac) {
			// A facility with an id goes to the update endpoint and sends its id; one without an
			// id goes to the new endpoint.
			mUpdate = fac.id!=null;
			// The auth token is computed from the user, the device's Android ID and the current
			// time string, and that same time string is sent next to the token.
			mFacility = fac;

			// ユーザー情報
			PPUser user = mTrackService.getPPUser();
			// 送信するタイムスタンプ文字列
			String seed = String.valueOf(System.currentTimeMillis());
			// 認証形成
			String authtoken = user.calcAuthToken(mAppBean.getAndroidId(), seed);

			// User login id
			mValueList.add(new BasicNameValuePair("l", user.loginId));
			// タイムスタンプ文字列
			mValueList.add(new BasicNameValuePair("s", seed));
			// 認証情報
			mValueList.add(new BasicNameValuePair("t", authtoken));
			// 施設ID文字列（更新の場合）
			if (fac.id!=null) {
				mValueList.add(new BasicNameValuePair("i", fac.id));
			}
			// 施設名
			mValueList.add(new BasicNameValuePair("n", fac.name));
			// 施設属性コード
			mValueList.add(new BasicNameValuePair("a", fac.attrcode));
			// 駐車場オプション
			mValueList.add(new BasicNameValuePair("ud", fac.usedep? "1":"0"));
			// 充電器オプション
			mValueList.add(new BasicNameValuePair("uc", fac.usechg? "1":"0"));
			// 位置
			mValueList.add(new BasicNameValuePair("lt", String.valueOf(fac.geopos.getLatitudeE6())));
			// Position is sent as integer microdegrees, not decimal degrees.
			mValueList.add(new BasicNameValuePair("ln", String.valueOf(fac.geopos.getLongitudeE6())));
		}

		/**
		 * 開始
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// プログレスバー表示
			ProgressDialog dlg = new ProgressDialog(EditFacilityForm.this);
			// A spinner dialog; cancelling it cancels the task with interrupt, so onPostExecute
			// will not run and the dialog is dismissed here instead.
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			if (mUpdate) {
				dlg.setMessage(getString(R.string.editfacfrm_prgdlg_title_update));
			} else {
				dlg.setMessage(getString(R.string.editfacfrm_prgdlg_title_new));
			}
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel
					RegFacTask.this.cancel(true);
					dialog.dismiss();
				}
			});
			mProgDlg = dlg;
			mProgDlg.show();
		}

		/**
		 * コンテンツをUrl経由でPOSTし、返信内容を取得
		 * @return int result
		 * @throws Exception
		 */
		private int postData() throws Exception {
			
			// ret stays 0 unless the reply holds a result element, and onPostExecute shows 0 as a
			// system error.
			int ret = 0;
			HttpClient client = new DefaultHttpClient();
			HttpPost method = new HttpPost();
			if (mUpdate) {
				AppBean.d("RegFacTask#postData() update");
				method.setURI(new URI("http://api.example/pp09-webapi/updatefac"));
			} else {
				AppBean.d("RegFacTask#postData() new");
				method.setURI(new URI("http://api.example/pp09-webapi/newfac"));
			}
			// Parameters are form-encoded with AppBean.ENC_REGFAC_PARAM, and the reply is parsed
			// as UTF-8 XML.
			method.setEntity(new UrlEncodedFormEntity(mValueList, AppBean.ENC_REGFAC_PARAM));
			HttpResponse res = client.execute(method);

			// parse
			InputStream in = res.getEntity().getContent();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			
			// facid文字列
			String facid = null;
			
			// extract data from response xml
			while(eventType != XmlPullParser.END_DOCUMENT){
				// キャンセルされたら無視
				if (isCancelled()) {
					// Leaves the loop on cancel; the map update below still runs if result 1 and
					// facid were already read.
					break;
				}
				
				switch(eventType){
				// Only result and facid elements are read, and other events are skipped; nextText
				// advances to the element's end tag, and a non-numeric result makes parseInt
				// throw.
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// 本文
					if ("result".equals(name)){
						// 結果コードを取得
						ret = Integer.parseInt(parser.nextText());
					} else if ("facid".equals(name)) {
						// facid文字列
						facid = parser.nextText();
						if (facid!=null) {
							facid = facid.trim();
						}
					}
					break;
				}
				// 次の要素に移動
				eventType = parser.next();
				// 進捗を通知
				publishProgress(0);
			}
			
			// 成功の場合は新規Facilityをマップに追加
			if (ret==1 && facid!=null && mAppBean.getFacMap()!=null) {
				// 新規IDを保存
				if (!facid.equals(mFacility.id)) {
					// For a new facility this stores the id from the server; the same object is
					// AppBean's edit facility, so putting it into the map shares one instance
					// between them.
					mFacility.id = facid;
				}
				// Map
				LinkedHashMap<String, PPFacility> facmap = mAppBean.getFacMap();
				// An existing entry is updated field by field rather than replaced, so anything
				// holding that object sees the new values.
				PPFacility obj = facmap.get(facid);
				if (obj==null) {
					// 新規
					facmap.put(mFacility.id, mFacility);
				} else {
					// 更新
					obj.name = mFacility.name;
					obj.attrcode = mFacility.attrcode;
					obj.geopos = mFacility.geopos;
					obj.usedep = mFacility.usedep;
					obj.usechg = mFacility.usechg;
				}
				// 新規保存
				SharedPreferences.Editor editor = mAppBean.getConfigPreferences().edit();
				// The whole map is written back to the config preferences on the background
				// thread; commit writes synchronously.
				PPFacility.savePreference(editor, facmap);
				editor.commit();
			}
			return ret;
		}

		/**
		 * バックグランドで実行
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			int ret = 0;
			try {
				// Any exception, including a failed parseInt, is logged through writeException and
				// leaves ret at 0, which is reported as a system error.
				ret = postData();
			} catch (Exception ex) {
				mAppBean.writeException("RegFacTask#doInBackground()", ex);
			}
			return ret;
		}

		/**
		 * Cancelled
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * 完了
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (mProgDlg!=null) {
				mProgDlg.dismiss();
			}
			AppBean.d("RegFacTask#onPostExecute(): "+result);
			// 1 means success; a negative code picks a specific message, while 0 and unknown codes
			// show a system error; a positive result other than 1 shows nothing and leaves the
			// form open.
			if (result==1) {
				// 成功
				setResult(RESULT_OK);
				finish();
			} else if (result<=0) {
				// No message is shown for a cancelled task.
				if (!isCancelled()) {
					switch (result) {
					case -11: // ログイン失敗
						AndroTool.asyncToast(mHandler, EditFacilityForm.this, R.string.editfacfrm_res_login_failure, Toast.LENGTH_LONG);
						break;
					case -21: // 登録失敗
						AndroTool.asyncToast(mHandler, EditFacilityForm.this, R.string.editfacfrm_res_regist_failure, Toast.LENGTH_LONG);
						break;
					case -22: // 更新失敗
						AndroTool.asyncToast(mHandler, EditFacilityForm.this, R.string.editfacfrm_res_update_failure, Toast.LENGTH_LONG);
						break;
					case -1: // パラメータ不正
						AndroTool.asyncToast(mHandler, EditFacilityForm.this, R.string.editfacfrm_res_params_invalid, Toast.LENGTH_LONG);
						break;
					default:
						AndroTool.asyncToast(mHandler, EditFacilityForm.this, R.string.editfacfrm_res_syserr, Toast.LENGTH_LONG);
						break;
					}
				}
			}
		}

		/**
		 * 途中経過を表示
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
}
