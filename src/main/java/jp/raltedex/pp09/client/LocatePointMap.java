/*
 * Lets the user pick a point by panning a map under a crosshair while the center's latitude and
 * longitude are shown, and returns that center. The start position comes from an intent extra and
 * the zoom level from shared preferences; onPause writes the zoom back if it changed. The map
 * panel stays hidden until the first focus change, when its height is set to fill the space the
 * settings panel leaves. OK returns the center with a flag saying whether the center ever changed;
 * back returns canceled.
 */
package jp.raltedex.pp09.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;

import jp.raltedex.geo.ParcerableGeoPoint;
import jp.raltedex.map.NotifyMapView;
import jp.raltedex.ui.CrossLineView;

public class LocatePointMap extends MapActivity
{
	private AppBean mAppBean = null;

	/**
	 * Created with the activity on the main thread. Worker threads post label updates through it,
	 * because views may only be changed on that thread.
	 */
	private volatile Handler mHandler = new Handler();
	
    private View mPanelRoot = null;
    private View mPanelMap = null;
    private View mPanelSet = null;

    private TextView mTxtLat = null;
    private TextView mTxtLon = null;
	private NotifyMapView mMapView = null;
	
	private SharedPreferences mSharePrefs = null;
	private int mMapZoomLevel = 15;
	
	/**
	 * Set by any center-change notification and returned as KEY_LOCATEPOINT_UPDATED.
	 */
	private boolean mDirty = false;

	/*
	 * 画面生成
	 */
	@Override
	protected void onCreate(Bundle icicle) 
	{
		AppBean.d("LocatePointMap.onCreate()");
		super.onCreate(icicle);
        mAppBean = (AppBean)getApplication();
        // Replaces the handler for every thread in the process, not just this screen; it logs,
        // then hands the exception on to the handler it replaced.
        final Thread.UncaughtExceptionHandler replaced = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				mAppBean.writeException("UncaughtExceptionHandler() exception: ", ex);
				if (replaced != null) {
					replaced.uncaughtException(thread, ex);
				}
			} 
        });
    	
    	setResult(RESULT_CANCELED);
        setContentView(R.layout.locatepointmap);

        mPanelRoot = findViewById(R.id.locatepoint_panel_root);
        mPanelMap = findViewById(R.id.locatepoint_panel_map);
        mPanelSet = findViewById(R.id.locatepoint_panel_set);
        // The map panel is kept hidden here; onWindowFocusChanged sizes it and then shows it.
        mPanelMap.setVisibility(View.GONE);

        mTxtLat = (TextView)findViewById(R.id.locatepoint_txt_lat);
        mTxtLon = (TextView)findViewById(R.id.locatepoint_txt_lon);
        CrossLineView crossline = (CrossLineView)findViewById(R.id.locatepoint_crossline);
        crossline.setDensity(getWindowManager().getDefaultDisplay());
        
		mMapView = (NotifyMapView)findViewById(R.id.locatepoint_map);
		mMapView.setSatellite(false);
		mMapView.setOnCenterChangedListener(
				new NotifyMapView.OnCenterChangedListener() {
					@Override
					public void onCenterChanged(GeoPoint center, boolean up) {
						mDirty = true;
						updatePanelSet(center);
						if (up) {
							// マップの動きが続くため、100ミリ秒間隔で10回更新する
							(new Thread(new Runnable() {
								@Override
								public void run() {
									for (int i = 0; i < 10; ++i) {
										try {
											Thread.sleep(100);
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													updatePanelSet(mMapView.getMapCenter());
												}
											});
										} catch (InterruptedException e) {
											// An interrupt stops the remaining refreshes.
											break;
										}
									}
								}
							})).start();
						}	
					}
				});

		// マップの初期状態設定
		mSharePrefs = mAppBean.getDefaultPreferences();
		mMapZoomLevel = AppBean.loadMapZoom(mSharePrefs); 
		// The starting center must come in the intent; it also fills the labels before any move.
		ParcerableGeoPoint geo = (ParcerableGeoPoint)getIntent().getParcelableExtra(AppBean.KEY_LOCATEPOINT_GEOPOS);
		mMapView.getController().setCenter(geo);
		mMapView.getController().setZoom(mMapZoomLevel);
		mMapView.setBuiltInZoomControls(true);
		updatePanelSet(geo);
	}
	
	private void updatePanelSet(GeoPoint center)
	{
		if (center != null) {
			mTxtLat.setText(getString(R.string.locatepoint_txt_lat, 
					String.valueOf(center.getLatitudeE6() / 1E6)));
			mTxtLon.setText(getString(R.string.locatepoint_txt_lon, 
					String.valueOf(center.getLongitudeE6() / 1E6)));
		}
		else {
			// A null center clears both labels.
			mTxtLat.setText(null);
			mTxtLon.setText(null);
		}
	}

	/*
	 * 再開時
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	/*
	 * 停止時
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Preferences are written only when the zoom differs from the last loaded or saved value.
		if (mMapZoomLevel != mMapView.getZoomLevel()) { 
			mMapZoomLevel = mMapView.getZoomLevel();
			AppBean.saveMapZoom(mSharePrefs, mMapView.getZoomLevel()); 
		}
	}
	
	/*
	 * 地図サイズ調整
	 */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
        // This runs only once, because the panel is VISIBLE afterwards. Its height is what remains
        // of the root, e.g. a root of 800 and a settings panel of 200 give 600.
        if (mPanelMap.getVisibility() == View.GONE) {
        	ViewGroup.LayoutParams params = mPanelMap.getLayoutParams();
            params.height = mPanelRoot.getHeight() - mPanelSet.getHeight();
            mPanelMap.setLayoutParams(params);
            mPanelMap.setVisibility(View.VISIBLE);
        }
    }

	/*
	 * 起動したActivityが経路表示中かどうかのフラグを返す
	 */
	@Override
	protected boolean isRouteDisplayed() 
	{
		// The map never shows a route, so this reports false.
		return false;
	}

	/*
	 * 地図の中心座標を戻り値にして画面を終了
	 */
    public void onClick_Ok(View v)
    {
    	mAppBean.writeLog("LocatePointMap#onClick_Ok() geopos: " + mMapView.getMapCenter().toString());
    	Intent intent = new Intent();
    	intent.putExtra(AppBean.KEY_LOCATEPOINT_GEOPOS, new ParcerableGeoPoint(mMapView.getMapCenter()));
    	// Tells the caller whether the center changed while the screen was open.
    	intent.putExtra(AppBean.KEY_LOCATEPOINT_UPDATED, mDirty);
    	setResult(RESULT_OK, intent);
    	finish();
    }

    public void onClick_Back(View v) 
	{
		// Finishes with the canceled result set in onCreate.
		finish();
	}
	
}
