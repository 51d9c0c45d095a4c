/*
 * Holds the whole app's shared state as its Application object. The constants cover request codes,
 * form indices, broadcast actions, preference file names and intent extra keys. A static table
 * maps icon file names to drawable IDs. Plain fields let screens hand selections to each other
 * through getters and setters. onCreate sets up file logging and a crash handler that logs and
 * then passes the crash on, and reads the device ID and NFC support. writeLog and writeException
 * always write to Logcat, and to log.txt only while logging is on. Static helpers keep the map
 * zoom level in a given preferences file and turn icon names into resource IDs.
 */
package jp.raltedex.pp09.client;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.raltedex.pp09.client.beans.PPActive;
import jp.raltedex.pp09.client.beans.PPCategory;
import jp.raltedex.pp09.client.beans.PPFacility;
import jp.raltedex.pp09.client.beans.PPFacilityAttr;
import jp.raltedex.pp09.client.beans.PPTransport;
import jp.raltedex.util.LogTool;
import jp.raltedex.util.NfcTool;

/**
 * applicationbean for PP09. <br>
 * FormIdx is numbered by FORM_IDX_xxxx.
 */
public class AppBean extends Application {
	
	/** 対象端末アプリ種別(5桁目以降を自動追番し、Master接続レコードとする。正しく設定しないと既登録端末のデータが参照できない！). */
	public static final String APP_TYPE = "00";
		
	/**
	 * Request codes. All seventeen values differ, so a result handler can tell the requests apart
	 * by code alone. Keep new codes unique: 21 to 25 are taken by the icon menu modes, and 51/52
	 * and 61/62 are pairs.
	 */
	public static final int REQUEST_ACTIVITY_REGUSER_MENU = 11;
	public static final int REQUEST_ACTIVITY_REGUSER_FORM = 12;
	public static final int REQUEST_ACTIVITY_CAMERA = 1;
	public static final int REQUEST_ACTIVITY_GEOPOS = 2;
	public static final int REQUEST_ACTIVITY_OPERATION = 31;
	public static final int REQUEST_ACTIVITY_COMMENT = 41;
	public static final int REQUEST_ACTIVITY_TRACEMAP = 51;
	public static final int REQUEST_ACTIVITY_TRACEMAPSETTING = 52;
	public static final int REQUEST_ACTIVITY_FACILITYMAP = 61;
	public static final int REQUEST_ACTIVITY_EDITFACILITY = 62;
	public static final int REQUEST_ACTIVITY_WRITEPTN = 71;
	public static final int REQUEST_ACTIVITY_ICONMENU_TRANS = 21;
	public static final int REQUEST_ACTIVITY_ICONMENU_ACT = 22;
	public static final int REQUEST_ACTIVITY_ICONMENU_FAC = 23;
	public static final int REQUEST_ACTIVITY_ICONMENU_CAT = 24;
	public static final int REQUEST_ACTIVITY_ICONMENU_FACATTR = 25;
	public static final int REQUEST_ACTIVITY_CIWIDEMO = 81;
	
	/**
	 * Form indices run from 0 to 5. FORM_IDX_MAIN is the starting value of mCurFormIdx.
	 */
	public static final int FORM_IDX_MAIN = 0;
	public static final int FORM_IDX_OPERATION = 1;
	public static final int FORM_IDX_COMMENT = 2;
	public static final int FORM_IDX_TRACEMAP = 3;
	public static final int FORM_IDX_FACILITYMAP = 4;
	public static final int FORM_IDX_MESSAGE = 5;
	
	/**
	 * Each action string starts with this class's fully qualified name followed by a lower-case
	 * suffix.
	 */
	public static final String ACTION_CONN_OK = "jp.raltedex.pp09.client.AppBean.action_conn_ok";
	public static final String ACTION_MAIN_OPERATION = "jp.raltedex.pp09.client.AppBean.action_main_operation";
	public static final String ACTION_MAIN_REGUSERMENU = "jp.raltedex.pp09.client.AppBean.action_main_regusermenu";
	public static final String ACTION_MAIN_NEWMESSAGE = "jp.raltedex.pp09.client.AppBean.action_main_newmessage";
	
	/**
	 * TAG_LOG_PREFIX is the fixed Logcat tag used by i, d and e.
	 */
	public static final String TAG_APP_SHORTNAME = "pp09";
	public static final String TAG_LOG_PREFIX = "pp09.client";
	public static final String TAG_WAKELOCK = "jp.raltedex.pp09.client.TrackService";

	/**
	 * File names opened with MODE_PRIVATE by the get...Preferences methods. getOpelogPreferences
	 * also uses NAME_PREFERENCES_OPEPTN.
	 */
	public static final String NAME_PREFERENCES_STATUS = "status";
	public static final String NAME_PREFERENCES_CONFIG = "config";
	public static final String NAME_PREFERENCES_OPTION = "option";
	public static final String NAME_PREFERENCES_OPEPTN = "opeptn";

	/** 送信先サーバーホスト名*/
	public static final String POST_SERVER_HOST = "track-server.example";
	/** 送信先サーバーポート番号(GPS記録)*/
	public static final int POST_SERVER_PORT = 50301;
	
	/** 新規ユーザー登録URI*/
	public static final String URI_REGUSER_NEW = "https://" + POST_SERVER_HOST + "/pp09-webapi/newuser";
	/** パスワードリセットURI*/
	public static final String URI_REGUSER_RESET = "https://" + POST_SERVER_HOST + "/pp09-webapi/resetpass";
	/** ユーザーアカウント再開URI*/
	public static final String URI_REGUSER_LOGIN = "https://" + POST_SERVER_HOST + "/pp09-webapi/userlogin";
	/** 新規施設登録URI*/
	public static final String URI_REGFAC_NEW = "http://" + POST_SERVER_HOST + "/pp09-webapi/newfac";
	/** 施設修正URI*/
	public static final String URI_REGFAC_UPDATE = "http://" + POST_SERVER_HOST + "/pp09-webapi/updatefac";
	
	/** 各種パラメータのエンコード指定(新規ユーザー登録)*/
	public static final String ENC_REGUSER_PARAM = "UTF-8";
	/** 各種パラメータのエンコード指定(施設登録)*/
	public static final String ENC_REGFAC_PARAM = "UTF-8";
	
	/** Notification ID*/
	public static final int ID_NOTIFY_ONGOING = 0;
	/**
	 * The two notification IDs differ, so the ongoing notification and the new-message one can be
	 * posted or cancelled on their own.
	 */
	public static final int ID_NOTIFY_NEWMESSAGE = 1;
	
	/**
	 * Built from POST_SERVER_HOST like the URIs above, so changing the host changes every one of
	 * them.
	 */
	public static final String URI_NEWAPP_PREFIX = "http://" + POST_SERVER_HOST + "/pp09/";
	
	/** ICONMENUのMODE選択*/
	public static final String KEY_ICONMENU_MODE = "key.iconmenu.mode";
	/** ICONMENUのRESULT取得*/
	public static final String KEY_ICONMENU_RESULT = "key.iconmenu.result";
	/** WritePTNのMODE選択*/
	public static final String KEY_WRITEPTN_TITLE = "key.writeptn.title";
	/** WritePTNのVALUE取得*/
	public static final String KEY_WRITEPTN_VALUE = "key.writeptn.value";
	/** FacilityMapActivityで移動先ジオ座標指定*/
	public static final String KEY_FACMAP_GEOPOS = "key.facmap.destpos";
	/** LocationPointActivityで不変ジオ座標指定*/
	public static final String KEY_LOCATEPOINT_GEOPOS = "key.locpoint.geopos";
	/** LocationPointActivityで更新ジオ座標返値*/
	public static final String KEY_LOCATEPOINT_UPDATED = "key.locpoint.update";
	/** RegUserActivityでMODE選択*/
	public static final String KEY_REGUSER_MODE = "key.reguser.mode";
	/** RegUserActivityで管理者パスワード修正返値*/
	public static final String KEY_REGUSER_UPDATED = "key.reguser.update";
	
	/**
	 * Filled only by the static block below and read only by convIconfilenameToResId.
	 */
	private static HashMap<String, Integer> MAP_ICONRESID = new HashMap<String, Integer>();
	static {
		// The literal text "null" maps to the undefined icon, the same result that
		// convIconfilenameToResId gives for a real null argument.
		MAP_ICONRESID.put("null", R.drawable.icon_undefined);
		MAP_ICONRESID.put("act_backoffice", R.drawable.act_backoffice);
		MAP_ICONRESID.put("act_buy", R.drawable.act_buy);
		MAP_ICONRESID.put("act_eat", R.drawable.act_eat);
		MAP_ICONRESID.put("act_else", R.drawable.act_else);
		MAP_ICONRESID.put("act_gohome", R.drawable.act_gohome);
		MAP_ICONRESID.put("act_gohospital", R.drawable.act_gohospital);
		MAP_ICONRESID.put("act_gooffice", R.drawable.act_gooffice);
		MAP_ICONRESID.put("act_leisure", R.drawable.act_leisure);
		MAP_ICONRESID.put("act_pickup", R.drawable.act_pickup);
		MAP_ICONRESID.put("act_private", R.drawable.act_private);
		MAP_ICONRESID.put("act_private2", R.drawable.act_private2);
		MAP_ICONRESID.put("act_sightseeing", R.drawable.act_sightseeing);
		MAP_ICONRESID.put("act_work", R.drawable.act_work);
		MAP_ICONRESID.put("act_work2", R.drawable.act_work2);
		MAP_ICONRESID.put("ctg_buy", R.drawable.ctg_buy);
		MAP_ICONRESID.put("ctg_eat", R.drawable.ctg_eat);
		MAP_ICONRESID.put("ctg_info", R.drawable.ctg_info);
		MAP_ICONRESID.put("ctg_landscape", R.drawable.ctg_landscape);
		MAP_ICONRESID.put("ctg_note", R.drawable.ctg_note);
		MAP_ICONRESID.put("fct_airport", R.drawable.fct_airport);
		MAP_ICONRESID.put("fct_cafe", R.drawable.fct_cafe);
		MAP_ICONRESID.put("fct_commarcialfct", R.drawable.fct_commarcialfct);
		MAP_ICONRESID.put("fct_department", R.drawable.fct_department);
		MAP_ICONRESID.put("fct_else", R.drawable.fct_else);
		MAP_ICONRESID.put("fct_home", R.drawable.fct_home);
		MAP_ICONRESID.put("fct_hospital", R.drawable.fct_hospital);
		MAP_ICONRESID.put("fct_hotel", R.drawable.fct_hotel);
		MAP_ICONRESID.put("fct_house", R.drawable.fct_house);
		MAP_ICONRESID.put("fct_park", R.drawable.fct_park);
		MAP_ICONRESID.put("fct_school", R.drawable.fct_school);
		MAP_ICONRESID.put("fct_station", R.drawable.fct_station);
		MAP_ICONRESID.put("fct_supermarket", R.drawable.fct_supermarket);
		MAP_ICONRESID.put("fct_workplace", R.drawable.fct_workplace);
		MAP_ICONRESID.put("trs_airplane", R.drawable.trs_airplane);
		MAP_ICONRESID.put("trs_bicycle", R.drawable.trs_bicycle);
		MAP_ICONRESID.put("trs_bike", R.drawable.trs_bike);
		MAP_ICONRESID.put("trs_bus", R.drawable.trs_bus);
		MAP_ICONRESID.put("trs_car", R.drawable.trs_car);
		MAP_ICONRESID.put("trs_else", R.drawable.trs_else);
		MAP_ICONRESID.put("trs_guidecar", R.drawable.trs_guidecar);
		MAP_ICONRESID.put("trs_onroadbike", R.drawable.trs_onroadbike);
		MAP_ICONRESID.put("trs_roadbike", R.drawable.trs_roadbike);
		MAP_ICONRESID.put("trs_run", R.drawable.trs_run);
		MAP_ICONRESID.put("trs_shinkansen", R.drawable.trs_shinkansen);
		MAP_ICONRESID.put("trs_ship", R.drawable.trs_ship);
		MAP_ICONRESID.put("trs_taxi", R.drawable.trs_taxi);
		MAP_ICONRESID.put("trs_track", R.drawable.trs_track);
		MAP_ICONRESID.put("trs_train", R.drawable.trs_train);
		MAP_ICONRESID.put("trs_waittime", R.drawable.trs_waittime);
		MAP_ICONRESID.put("trs_walk", R.drawable.trs_walk);
	}
	
	/**
	 * These fields live only in memory. They return to their initial values when the process is
	 * started again.
	 */
	private int mCurFormIdx = FORM_IDX_MAIN;
	private TrackService mTrackService = null;
	private LinkedHashMap<String, PPFacility> mFacMap = null;
	private LinkedHashMap<String, PPFacilityAttr> mFacAttrMap = null;
	
	private PPTransport mStoreTrans = null;
	private PPActive mStoreAct = null;
	private PPFacility mStoreFac = null;
	private GeoPoint mStoreDestPos = null;
	private PPCategory mStoreCat = null;
	private String mStoreMemo = null;
	private Uri mImageUri = null;
	private String mStoreCmt = null;
	
	/** 施設修正時*/
	private PPFacility mEditFac = null;

	/** 一時記録時の記録時間*/
	private long mStoreRecMsec = -1L;

	/**
	 * mLogTool stays null until onCreate runs, which is why both write methods check it. doLog
	 * starts true.
	 */
	private LogTool mLogTool = null;
	private boolean doLog = true;
	
	/**
	 * mDeviceId stays null if ANDROID_ID can't be read. The mGmail placeholder is overwritten in
	 * onCreate.
	 */
	private String mDeviceId = null;
	private String mGmail = "not@defined";
	private boolean mFeatureNfc = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The log tool is created before the crash handler is installed, so a crash the handler
		// catches can already be written to log.txt.
		mLogTool = LogTool.getInstance(this, "log.txt");
		
		// Keeps the previous default handler so the new one can pass the crash on after logging
		// it. Without that call, the platform's own crash handling would be skipped.
		final Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				writeException("UncaughtExceptionHandler() exception: ", e);
				if (system != null) {
					system.uncaughtException(thread, e);
				}
			}
		});
		
		/* deviceid */
		String androidid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null result leaves mDeviceId null, so callers of getAndroidId must handle null.
		if (androidid != null) {
			mDeviceId = androidid;
		}
		
		// Overwrites the field's placeholder with a fixed value. It is not read from the device.
		mGmail = "app-account@mail.example";
		
		/* Nfc */
		mFeatureNfc = NfcTool.isFeatureNfc(getPackageManager());
	}
	
	/**
	 * 以降、ログ出力をする/しないを設定する
	 * @param newValue
	 */
	public void setLogging(boolean newValue) {
		// Controls only the recording to log.txt. Logcat output goes on either way.
		doLog = newValue;
	}
	
	/**
	 * テキストをLogcatに出力し、ログ出力が有効ならlog.txtにも記録する。
	 * @param text
	 */
	public void writeLog(String text) {
		// Logcat first, then the file, but only while doLog is true and onCreate has created the
		// tool.
		AppBean.d(text); // debug output
		if (doLog && mLogTool != null) {
			mLogTool.log(text); // record text
		}
	}
	
	/**
	 * 例外をLogcatに出力し、ログ出力が有効ならlog.txtにも記録する。
	 * @param text
	 * @param e
	 */
	public void writeException(String text, Throwable e) {
		// Same order as writeLog. The crash handler set up in onCreate also writes through here.
		AppBean.e(text, e); // debug output with error method
		if (doLog && mLogTool != null) {
			mLogTool.log(text, e); // record text and throwable
		}
	}
	
	/**
	 * Each getter opens its named file on every call, so callers can rely on the name instead of
	 * keeping a reference.
	 */
	public SharedPreferences getDefaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	public SharedPreferences getStatusPreferences() {
		return getSharedPreferences(NAME_PREFERENCES_STATUS, Context.MODE_PRIVATE);
	}
	public SharedPreferences getConfigPreferences() {
		return getSharedPreferences(NAME_PREFERENCES_CONFIG, Context.MODE_PRIVATE);
	}
	public SharedPreferences getOptionPreferences() {
		return getSharedPreferences(NAME_PREFERENCES_OPTION, Context.MODE_PRIVATE);
	}
	public SharedPreferences getOpeptnPreferences() {
		return getSharedPreferences(NAME_PREFERENCES_OPEPTN, Context.MODE_PRIVATE);
	}
	
	/**
	 * OpeptnPreferences[opeptn]設定値を取得する。あたえられたContextから。<br>
	 * @param ctx
	 * @return
	 */
	public static SharedPreferences getOpelogPreferences(Context ctx){
		// A static form for code that has only a Context. It opens the same opeptn file as
		// getOpeptnPreferences, even though it is named opelog.
		return ctx.getSharedPreferences(NAME_PREFERENCES_OPEPTN, Context.MODE_PRIVATE);
	}
	
	public String getAndroidId() {
		return mDeviceId;
	}
	
	public String getGmail() {
		return mGmail;
	}
	
	public boolean isFeatureNfc() {
		return mFeatureNfc;
	}

	/**
	 * i, d and e wrap android.util.Log with the fixed tag, so all app output can be filtered by
	 * one tag.
	 */
	public static void i(String text) {
		Log.i(TAG_LOG_PREFIX, text);
	}

	public static void d(String text) {
		Log.d(TAG_LOG_PREFIX, text);
	}

	public static void e(String text, Throwable e) {
		Log.e(TAG_LOG_PREFIX, text, e);
	}
	
	/**
	 * Does nothing when pref is null. commit writes at once and its result is ignored. The key
	 * must match the one in loadMapZoom.
	 */
	public static void saveMapZoom(SharedPreferences pref, int zoomlevel) {
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("MapView.ZoomLevel", zoomlevel);
			editor.commit();
		}
	}
	
	public static int loadMapZoom(SharedPreferences pref) {
		// Falls back to 15 when pref is null or the key has never been saved. A value saved as 12
		// comes back as 12.
		int zoomlevel = 15;
		if (pref != null) {
			zoomlevel = pref.getInt("MapView.ZoomLevel", zoomlevel);
		}
		return zoomlevel;
	}
	
	/**
	 * アイコンファイル名前からアイコンリソースID返値
	 * @param iconfilename
	 * @return
	 */
	public static int convIconfilenameToResId(String iconfilename) {
		// Example: "trs_bus" gives R.drawable.trs_bus. An unknown name such as "trs_boat", or
		// null, gives R.drawable.icon_undefined.
		int ret = R.drawable.icon_undefined;
		if (iconfilename != null) {
			Integer temp = MAP_ICONRESID.get(iconfilename);
			if (temp != null) {
				ret = temp;
			}
		}
		return ret;
	}
	
	/**
	 * Null until setTrackService is called, so callers must check before use.
	 */
	public TrackService getTrackService() {
		return mTrackService;
	}

	public void setTrackService(TrackService trackService) {
		this.mTrackService = trackService;
	}
	
	/**
	 * Returns the stored map itself, so changes one caller makes are seen by every other caller.
	 * It is null until setFacMap.
	 */
	public LinkedHashMap<String, PPFacility> getFacMap() {
		return mFacMap;
	}

	public void setFacMap(LinkedHashMap<String, PPFacility> mFacMap) {
		this.mFacMap = mFacMap;
	}

	public LinkedHashMap<String, PPFacilityAttr> getFacAttrMap() {
		return mFacAttrMap;
	}

	public void setFacAttrMap(LinkedHashMap<String, PPFacilityAttr> mFacAttrMap) {
		this.mFacAttrMap = mFacAttrMap;
	}
	
	/**
	 * Slots below hold values one screen stores for another to read. Nothing clears them here, so
	 * an old value stays until it is set again.
	 */
	public PPCategory getStoreCat() {
		return mStoreCat;
	}

	public void setStoreCat(PPCategory mStoreCat) {
		this.mStoreCat = mStoreCat;
	}

	public String getStoreMemo() {
		return mStoreMemo;
	}

	public void setStoreMemo(String mStoreMemo) {
		this.mStoreMemo = mStoreMemo;
	}

	public Uri getImageUri() {
		return mImageUri;
	}

	public void setImageUri(Uri mImageUri) {
		this.mImageUri = mImageUri;
	}

	public int getFormIdx() {
		return mCurFormIdx;
	}

	public void setFormIdx(int formIdx) {
		this.mCurFormIdx = formIdx;
	}

	public PPTransport getStoreTrans() {
		return mStoreTrans;
	}

	public void setStoreTrans(PPTransport mStoreTrans) {
		this.mStoreTrans = mStoreTrans;
	}

	public PPActive getStoreAct() {
		return mStoreAct;
	}

	public void setStoreAct(PPActive mStoreAct) {
		this.mStoreAct = mStoreAct;
	}

	public PPFacility getStoreFac() {
		return mStoreFac;
	}

	public void setStoreFac(PPFacility mStoreFac) {
		this.mStoreFac = mStoreFac;
	}

	public GeoPoint getStoreDestPos() {
		return mStoreDestPos;
	}

	public void setStoreDestPos(GeoPoint mStoreDestPos) {
		this.mStoreDestPos = mStoreDestPos;
	}

	public String getStoreCmt() {
		return mStoreCmt;
	}

	public void setStoreCmt(String mStoreCmt) {
		this.mStoreCmt = mStoreCmt;
	}
	
	/**
	 * The facility being edited, held apart from mStoreFac so an edit and a pending selection
	 * don't overwrite each other.
	 */
	public PPFacility getEditFac() {
		return mEditFac;
	}

	public void setEditFac(PPFacility mEditFac) {
		this.mEditFac = mEditFac;
	}

	/**
	 * -1 means no record time is stored. Any real time in milliseconds is zero or more.
	 */
	public long getStoreRecMsec() {
		return mStoreRecMsec;
	}

	public void setStoreRecMsec(long mStoreRecMsec) {
		this.mStoreRecMsec = mStoreRecMsec;
	}

}
