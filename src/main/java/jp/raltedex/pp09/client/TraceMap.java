/*
 * Shows a map that follows the position reported by the bound TrackService and draws the recent
 * track points as one polygon. A timer tick every 200 ms updates the compass angle. Once a second
 * it also moves the compass point, recentres the map when following, and starts a one-shot
 * LoadTrackDataTask if none is running. That task drops nodes older than the configured number of
 * hours. It then asks the service for points after the last kept node and appends them, capped at
 * the configured count, under a lock on the shared polygon data. The tick timer and any load task
 * run from onResume to onPause, and returning from the settings screen makes the next load clear
 * and reread every point.
 */
package jp.raltedex.pp09.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import jp.raltedex.map.PolygonMapView;
import jp.raltedex.pp09.client.beans.TrackData;
import jp.raltedex.sys.CancellableTimerTask;
import jp.raltedex.util.AndroTool;

/**
 * トレースマップ画面です。
 *
 */
public class TraceMap extends MapActivity {
	
	/** アプリケーション */
	private AppBean mAppBean = null;

	/** バインドサービス */
	private TrackService mTrackService = null;

	/** マップ */
	private PolygonMapView mMapView = null;

	/** 目的地 【ImageButton】 */
	private ImageButton mBtnDestPos = null;

	/** タイマ tick (初期値 nullで) */
	private Timer mTickTimer = null;
	/** Runs the trace data loads, until the screen is destroyed */
	private final Timer mLoadTimer = new Timer();

	/** ロケーションを次にセンターに表示するエポックミリ秒 */
	private long mNextMapLocateMsec = 0;

	// Tick Timer の間隔
	private static final long TICK_TIMER_DURATION = 200;

	// MapView の再描画間隔
	private static final long MAP_LOCATE_DURATION = 1000;

	/** 共有設定 */
	private SharedPreferences mSharePrefs = null;

	/** 設定が存在するかどうか */
	private boolean mExistSetting = false;

	/** マップモード */
	private int mMapMode = 2;

	/** 最大トレース時間 */
	private int mMapMaxTrackTime = 24;

	/** 最大ポイント数 */
	private int mMapMaxTrackCount = 1000;

	/** 最小トレース間距離 */
	private int mMapMinTrackDist = 50;

	/** 最小トレース精度 */
	private int mMapMaxTrackAccuracy = 100;

	/** 地図ズームレベル */
	private int mMapZoomLevel = 15;

	/** トレースポイントの色 */
	private static final int COLOR_TRACKDATA = 0xFFA03820;

	/** トレースポリゴンデータを読み込む処理 */
	private volatile LoadTrackDataTask mLoadTrackDataTask = null;

	/** 次のLoadTrackDataTaskでデータをクリアして読み込むかどうか */
	private volatile boolean mTrackDataClear = true;

	/** トレースポリゴンデータ */
	private PolygonMapView.PolygonData mTrackPolygonData = null;

	
	
	// ========================================================================
	// タイマー tick タスク

	private class TickTask extends TimerTask {
		/** Timer タスクの実行 */
		@Override
		public void run() {
			// Runs on the Timer's own thread. mTrackService stays null until onServiceConnected,
			// so nothing happens before the service is bound.
			GeoPoint geo;

			// 現在のエポックを取得
			long curmsec = System.currentTimeMillis();

			// データユニットの監視取得 & マップのセンター移動
			// セットアップ完了してないかも知れないので、チェック
			if (mTrackService != null) {
				// マップの更新
				if (mNextMapLocateMsec <= curmsec) {
					// 自分の位置に合わせて、表示する点を変更
					geo = mTrackService.getAvgLoc();
					mMapView.setCompassPoint(geo);

					// コンパスの画像を変更
					int new_comres = mTrackService.isGpsLoc() ? R.drawable.compass_b : R.drawable.compass_r;
					// The image is only replaced when the GPS state changes, not on every second's
					// update.
					if (mCompassResId != new_comres) {
						mCompassResId = new_comres;
						mMapView.setCompassImage(new_comres);
					}

					// postInvalidate is used because this code runs off the UI thread.
					mMapView.postInvalidate();

					// 表示する位置を変更
					if (mMapView.isLocationFollow())
						mMapView.animateTo(geo);

					// トレースデータの読み込み (既に読み込み処理が動いている場合は何もしない)
					if (mLoadTrackDataTask == null)
						innerStartLoadTrackData();

					// 次の更新時間
					mNextMapLocateMsec = curmsec + MAP_LOCATE_DURATION;
				}

				// コンパスの角度を変更 (平均値を使用する)
				mMapView.setAngle(mTrackService.getAvgAngle());
			}
		}
	}



	// ========================================================================
	// Tick Timer Task

	private void innerStopTickTimer() {
		if (mTickTimer != null) {
			mTickTimer.cancel();
			mTickTimer = null;
		}
	}

	// ========================================================================
	// LoadTrackDataTask

	private void innerStartLoadTrackData() {
		// The field is set before scheduling so the next tick sees a load in progress and does not
		// start a second one. The task sets it back to null in its finally block.
		mLoadTrackDataTask = new LoadTrackDataTask();

		// 即時実行させる
		// The screen's one load Timer, with a delay of 0 so it runs at once.
		mLoadTimer.schedule(mLoadTrackDataTask, 0);
	}

	/**
	 * Cancels the current load task, if any, and forgets it so a later tick can start a fresh one.
	 */
	private void innerStopLoadTrackData() {
		if (mLoadTrackDataTask != null) {
			mLoadTrackDataTask.cancel();
			mLoadTrackDataTask = null;
		}
	}


	// ========================================================================
	// データ保存/読み込み

	/** 地図モードの設定、等を保存 */
	private void savePreferences() {
		// The ints are written as string preferences under the same keys that TraceMapSetting's
		// ListPreferences use.
		if (mSharePrefs != null) {
			SharedPreferences.Editor editor = mSharePrefs.edit();
			AndroTool.putStrPreferenceFromInt(editor, "TraceMap.mMapMode", mMapMode);
			AndroTool.putStrPreferenceFromInt(editor, "TraceMap.mMapMaxTrackTime", mMapMaxTrackTime);
			AndroTool.putStrPreferenceFromInt(editor, "TraceMap.mMapMaxTrackCount", mMapMaxTrackCount);
			AndroTool.putStrPreferenceFromInt(editor, "TraceMap.mMapMinTrackDist", mMapMinTrackDist);
			AndroTool.putStrPreferenceFromInt(editor, "TraceMap.mMapMaxTrackAccuracy", mMapMaxTrackAccuracy);
			// The marker stops onCreate from writing the defaults over saved values again.
			editor.putBoolean("TraceMap.mExistSetting", true);
			editor.commit();
			mExistSetting = true;
		}
	}

	/** 地図モードの設定、等を読み込む */
	private void loadPreferences() {
		if (mSharePrefs != null) {
			// Each current field value is passed as the default, so a missing key keeps the
			// initial value, for example mMapMode stays 2.
			mMapMode = AndroTool.getStrPreferenceAsInt(mSharePrefs, "TraceMap.mMapMode", mMapMode);
			mMapMaxTrackTime = AndroTool.getStrPreferenceAsInt(mSharePrefs, "TraceMap.mMapMaxTrackTime", mMapMaxTrackTime);
			mMapMaxTrackCount = AndroTool.getStrPreferenceAsInt(mSharePrefs, "TraceMap.mMapMaxTrackCount", mMapMaxTrackCount);
			mMapMinTrackDist = AndroTool.getStrPreferenceAsInt(mSharePrefs, "TraceMap.mMapMinTrackDist", mMapMinTrackDist);
			mMapMaxTrackAccuracy = AndroTool.getStrPreferenceAsInt(mSharePrefs, "TraceMap.mMapMaxTrackAccuracy", mMapMaxTrackAccuracy);
			mExistSetting = mSharePrefs.getBoolean("TraceMap.mExistSetting", false);
		}
	}



	// ========================================================================
	// Activity 関係

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// アプリケーション取得
		mAppBean = (AppBean) getApplication();

		super.onCreate(savedInstanceState);

		// タイトルバーを非表示化
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウトの定義
		setContentView(R.layout.tracemap);

		// マップの取得設定
		mMapView = (PolygonMapView) findViewById(R.id.tracemap_view);
		mMapView.setBuiltInZoomControls(true);
		mMapView.initPolygonOverlay();  // 必須！

		// 目的地ボタン
		mBtnDestPos = (ImageButton) findViewById(R.id.tracemap_btn_destpos);

		// サービスのバインド
		Intent serviceIntent = new Intent(this, TrackService.class);
		// Binding is asynchronous, which is why every use of mTrackService checks for null first.
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		// 共有設定の読み込み
		mSharePrefs = mAppBean.getDefaultPreferences();
		loadPreferences();
		// On the first run the defaults are written so the settings screen finds a value for every
		// key.
		if (mExistSetting == false)
			savePreferences();

		// マップズームレベルの設定
		mMapZoomLevel = AppBean.loadMapZoom(mSharePrefs);

		// マップポリゴンの追加 ------------------------------

		// ポリゴンデータ
		mTrackPolygonData = PolygonMapView.PolygonData.getInstance(COLOR_TRACKDATA, 1, 5.0f);
		// This same object is the lock that LoadTrackDataTask holds while it edits nodelist.
		mMapView.getPolygonList().add(mTrackPolygonData);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 共有設定の読み込み
		loadPreferences();
		// Mode 3 shows satellite imagery and any other value shows the plain map.
		mMapView.setSatellite(mMapMode == 3);

		// サービスへのアタッチ
		if (mTrackService != null) {
			// On the first resume the service is usually not bound yet, so onServiceConnected does
			// the attach instead.
			mTrackService.attachActivity(true, false, true);
		}

		// タイマタスクの再設定
		innerStopTickTimer();  // Tick タイマ
		// The old timer is stopped first, so only one tick timer ever runs.
		mTickTimer = new Timer();
		mTickTimer.schedule(new TickTask(), 0, TICK_TIMER_DURATION);

		// ウィジットの更新
		updateWidgets();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// タイマタスクの停止
		innerStopTickTimer();          // Tick タイマ
		// Stopping the load here keeps it from running while the screen is paused.
		innerStopLoadTrackData(); // トレースデータ読み込み処理

		// サービスからのデタッチ
		if (mTrackService != null) {
			mTrackService.detachActivity();
		}

		// マップズームレベルが変更されていれば保存する
		if (mMapZoomLevel != mMapView.getZoomLevel()) {
			mMapZoomLevel = mMapView.getZoomLevel();
			AppBean.saveMapZoom(mSharePrefs, mMapView.getZoomLevel());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// タイマの停止
		if (mTickTimer != null) {
			// onPause has normally cleared this already, so this only acts on a timer that is
			// still set.
			mTickTimer.cancel();
			mTickTimer = null;
		}
		mLoadTimer.cancel();

		// サービスのアンバインド
		unbindService(mServiceConnection);
	}

	/**
	 * MapActivity requires this method, and this map shows no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tracemap, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu ids not handled here are passed to the superclass, and its result is returned.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.tracemap_menuitem_destpos:  // 目的地
			fireDestPos();
			break;
		case R.id.tracemap_menuitem_curpos:   // 現在地
			fireCurPos();
			break;
		case R.id.tracemap_menuitem_setting:  // 設定
			fireSetting();
			break;
		case R.id.tracemap_menuitem_back:     // 戻る
			fireBack();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		fireBack();
	}

	// XMLより
	public void onClick_DestPos(View v) {
		fireDestPos();
	}

	// XMLより
	public void onClick_CurPos(View v) {
		fireCurPos();
	}

	// XMLより
	public void onClick_Back(View v) {
		fireBack();
	}

	/** 目的地位置 */
	private void fireDestPos() {
		// Nothing happens until the service is bound and knows a destination.
		if (mTrackService != null && mTrackService.getDestGeoPos() != null) {
			// Turning follow off keeps the tick from pulling the map back to the current location.
			mMapView.setLocationFollow(false);
			mMapView.animateTo(mTrackService.getDestGeoPos());
		}
	}

	/** 現在地位置 */
	private void fireCurPos() {
		if (mTrackService != null) {
			// With follow on, the tick recentres on the average location every second.
			mMapView.setLocationFollow(true);
			mMapView.animateTo(mTrackService.getAvgLoc());
		}
	}

	/** 設定 */
	private void fireSetting() {
		Intent it = new Intent(TraceMap.this, TraceMapSetting.class);
		// Request code 52 is matched in onActivityResult.
		startActivityForResult(it, AppBean.REQUEST_ACTIVITY_TRACEMAPSETTING);

	}

	/** 戻る */
	private void fireBack() {
		// 戻り値の設定
		setResult(RESULT_OK);

		// フォームIDの設定
		mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);

		finish();
	}

	/** 子フォームが閉じられた */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case AppBean.REQUEST_ACTIVITY_TRACEMAPSETTING: // 設定画面
			// Any return from the settings screen, whatever its resultCode, clears all points on
			// the next load, so new limits apply to the whole trace.
			mTrackDataClear = true; // トレースポリゴンデータの再読み込み
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/** ウィジットの更新 */
	private void updateWidgets() {
		// 目的地ボタンの表示可否
		boolean visible_destpos = (mTrackService != null && mTrackService.getDestGeoPos() != null);
		// GONE hides the button without leaving an empty space.
		mBtnDestPos.setVisibility(visible_destpos ? View.VISIBLE : View.GONE);
	}



	// ========================================================================
	// サービス関係

	private int mCompassResId = R.drawable.compass_r;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		/** サービスと切断 */
		public void onServiceDisconnected(ComponentName compName) {
			mTrackService = null;
		}

		/** サービスと連結 */
		public void onServiceConnected(ComponentName compName, IBinder binder) {
			// The binder is cast to TrackServiceBinder to get the service instance.
			mTrackService = ((TrackService.TrackServiceBinder) binder).getService();
			mTrackService.attachActivity(true, false, true);

			// コンパスの初期化
			mCompassResId = mTrackService.isGpsLoc() ? R.drawable.compass_b : R.drawable.compass_r;
			GeoPoint geo = mTrackService.getAvgLoc();
			// Starts the compass overlay with the first position and image. The tick updates both
			// later.
			mMapView.startCompassOverlay(geo, mCompassResId);

			// マップ初期設定
			mMapView.getController().setCenter(geo);
			// Applies the zoom level loaded from preferences in onCreate.
			mMapView.getController().setZoom(mMapZoomLevel);
			mMapView.postInvalidate();

			// ウィジットの更新
			updateWidgets();
		}
	};



	/**
	 * トレースデータの読み込み
	 *
	 */
	private class LoadTrackDataTask extends CancellableTimerTask {
		@Override
		public void run() {
			try {
				// minid is a cutoff in epoch milliseconds, because node ids are compared against
				// it. With 24 hours it is now minus 86,400,000.
				long minid = System.currentTimeMillis() - mMapMaxTrackTime * 3600000L;
				GeoPoint lastgeo = null;
				boolean dirty = false; // ユニットの追加があるかどうか

				// 既に読み込み済みのデータの整理 (@synchronized mTrackPolygonData)
				// すべてのデータをクリアするかどうか
				synchronized (mTrackPolygonData) {
					// すべてのデータをクリアする場合 ---------------------

					if (mTrackDataClear) {
						// Clearing the flag here means only one load after a settings change
						// starts from empty.
						mTrackPolygonData.nodelist.clear();
						mTrackDataClear = false;
					}

					// データリストから該当期間以前のデータを削除する ----------------------

					if (!mTrackPolygonData.nodelist.isEmpty()) {
						// 最新のデータが該当期間内ならば、期間外のデータのみ削除
						if (mTrackPolygonData.nodelist.getLast().id >= minid) {
							// 削除カウント
							int removecount = 0;

							// Nodes are kept oldest first, so counting stops at the first one
							// inside the window. With ids of 25 h, 24.5 h and 1 h ago and a 24 h
							// window, removecount is 2.
							for (PolygonMapView.NodeData dat : mTrackPolygonData.nodelist) {
								if (dat.id >= minid)
									break;
								removecount++;
							}

							// 削除実行
							if (removecount > 0) {
								for (int i = 0; i < removecount; i++)
									mTrackPolygonData.nodelist.removeFirst();
								dirty = true;
							}
						} else {
							// すべて期限外のデータなので、すべてのデータを削除
							mTrackPolygonData.nodelist.clear();
							// The newest node is older than the cutoff, so every node is stale and
							// the whole list goes.
							dirty = true;
						}

						// 次回データ取得時の条件を取得
						if (!mTrackPolygonData.nodelist.isEmpty()) {
							// The last kept node becomes the lower bound for the fetch and the
							// reference point passed along with mMapMinTrackDist.
							PolygonMapView.NodeData lastnode = mTrackPolygonData.nodelist.getLast();
							minid = lastnode.id;
							lastgeo = lastnode.geo;
						}
					}
				}

				// トレースデータを追加する ------------------------------------

				if (mTrackService != null) {
					// トレースデータの取得
					LinkedList<TrackData> list = mTrackService.getTrackDataList(this, minid, mMapMaxTrackCount, lastgeo, mMapMinTrackDist, mMapMaxTrackAccuracy);

					// A null or empty list adds nothing and needs no redraw.
					boolean nowdirty = (list != null);
					nowdirty = nowdirty && !list.isEmpty(); // データが取得されたか
					if (nowdirty) {
						// The service call is made outside the lock, and the lock is taken again
						// only for the append.
						synchronized (mTrackPolygonData) {
							for (TrackData dat : list) {
								mTrackPolygonData.nodelist.add(dat);
								// Each add past the cap drops the oldest node. With 1000 nodes and
								// 3 new ones, 3 are removed.
								if (mTrackPolygonData.nodelist.size() > mMapMaxTrackCount)
									mTrackPolygonData.nodelist.removeFirst();
							}
							dirty = true;
						}
					}
				}

				// トレースデータの再描画
				if (dirty) {
					// The map is redrawn only when nodes were removed or added.
					mMapView.postInvalidate();
				}
			} finally {
				// The finally block clears the field even after an exception, so a later tick can
				// start the next load.
				mLoadTrackDataTask = null;
			}
		}
	};

}
