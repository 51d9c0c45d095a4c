/*
 * A background Android service that samples location, accelerometer and orientation, stores the
 * readings in a local database, and uploads the stored rows to a server over a raw socket.
 * onCreate loads the user, configuration and status from preferences and obtains the system
 * services. onStart turns on the sensors the configuration asks for and starts a 100 ms
 * BaseTimerTask. On each tick, once mNextRecMsec is reached, the task moves the newest fix and the
 * buffered acceleration samples into the database, and once mNextPostMsec is reached it schedules
 * a PostDataTask on mPostTimer. The upload applies the configuration the server sends back and
 * deletes the rows it sent. Bound activities drive the moving/staying state through setOperation
 * and setEntry; that state selects recording intervals and sensor rates, and the fields it shares
 * are volatile because the timer threads, sensor callbacks and main handler all touch them.
 */
package jp.raltedex.pp09.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import jp.raltedex.pp09.client.beans.AccData;
import jp.raltedex.pp09.client.beans.DestData;
import jp.raltedex.pp09.client.beans.EntryData;
import jp.raltedex.pp09.client.beans.LocData;
import jp.raltedex.pp09.client.beans.OpeData;
import jp.raltedex.pp09.client.beans.OpePtn;
import jp.raltedex.pp09.client.beans.PPActive;
import jp.raltedex.pp09.client.beans.PPCategory;
import jp.raltedex.pp09.client.beans.PPConfig;
import jp.raltedex.pp09.client.beans.PPFacility;
import jp.raltedex.pp09.client.beans.PPFacilityAttr;
import jp.raltedex.pp09.client.beans.PPMessage;
import jp.raltedex.pp09.client.beans.PPTransport;
import jp.raltedex.pp09.client.beans.PPUser;
import jp.raltedex.pp09.client.beans.RawLocData;
import jp.raltedex.pp09.client.beans.TrackData;
import jp.raltedex.sys.CancellableTimerTask;
import jp.raltedex.util.AndroTool;
import jp.raltedex.util.NetTool;
import jp.raltedex.util.StreamTool;

/**
 * Runs both as a started service, where onStart begins recording, and as a bound service, where
 * onBind returns a binder that hands callers in the same process this instance so they can call
 * its public methods directly.
 */
public class TrackService extends Service {
	/**
	 * Fallback position used until a configuration or a last known fix supplies one.
	 */
	public static final double DEFAULT_LAT = 35.024057;
	public static final double DEFAULT_LON = 135.762112;

	/**
	 * The same coordinates as integer microdegrees, e.g. 35.024057 × 1e6 = 35024057, the unit
	 * GeoPoint takes.
	 */
	public static final int DEFAULT_LAT6E = 35024057;
	public static final int DEFAULT_LON6E = 135762112;

	/**
	 * Upper bounds on the rows read from each table for one post. Each count is written as a
	 * short, and all of these fit below 32767.
	 */
	private static final int MAX_POST_LOCDATA = 1000;
	private static final int MAX_POST_ACCDATA = 5000;
	/**
	 * Caps the in-memory acceleration buffer between timer ticks; samples arriving while it is
	 * full are dropped.
	 */
	private static final int MAX_STORE_ACCDATA = 50000;
	private static final int MAX_POST_OPEDATA = 20;
	private static final int MAX_POST_ENTRYDATA = 5;

	/**
	 * SERVER_MAGIC_NO opens every request. The reply must open with APP_MAGIC_NO, otherwise the
	 * exchange throws and counts as a failed post.
	 */
	private static final int APP_MAGIC_NO = 1034813881;
	private static final int SERVER_MAGIC_NO = 892777321;

	/**
	 * Period in ms of BaseTimerTask. Multiplied by 30, it also gives the 3000 ms catch-up interval
	 * used when a select reported overmax.
	 */
	private static final long BASE_TIMER_DURATION = 100;
	/**
	 * Minimum update times in ms given to requestLocationUpdates: network fixes also need 10 m of
	 * movement, GPS fixes need none.
	 */
	private static final long NETLOC_DURATION = 4500;
	private static final long GPSLOC_DURATION = 700;

	/**
	 * Back-off unit: after n consecutive failed posts, the next post waits at most n × 60000 ms,
	 * e.g. 3 failures cap it at 180000 ms. A cancelled post also delays the next one by this much.
	 */
	private static final long POST_RETRY_DURATION = 1 * 60 * 1000;
	/**
	 * Socket read timeout in ms for the server reply.
	 */
	private static final int POST_READ_TIMEOUT = 20 * 1000;
	/**
	 * Weights for the stored headings in the orientation smoothing. The new reading keeps a weight
	 * of one minus their sum, which is 0 with these values.
	 */
	private static final float ANGLE_RATIO[] = { 0.5f, 0.5f };

	/**
	 * Created on the thread that constructs the service. Location registration and toasts are
	 * posted to it from the worker threads.
	 */
	private volatile Handler mHandler = new Handler();
	private AppBean mAppBean = null;
	private SharedPreferences mStatusPrefs = null;
	private SharedPreferences mOptionPrefs = null;
	private SharedPreferences mConfigPrefs = null;
	private SharedPreferences mOpeptnPrefs = null;
	private DBHelper mDbHelper = null;
	private StatusReceiver mStatusReceiver = null;
	private PackageInfo mPackageInfo = null;
	private NotificationManager mNotifyMgr = null;
	private LocationManager mLocMgr = null;
	private SensorManager mSensorMgr = null;
	private ConnectivityManager mConnMgr = null;
	private Sensor mAccSensor = null;
	private Sensor mAglSensor = null;
	private PowerManager.WakeLock mWakeLock = null;
	private LocListenerImpl mLocListener = new LocListenerImpl();
	private AccSensorEventListenerImpl mAccListener = new AccSensorEventListenerImpl();
	private AglSensorEventListenerImpl mAglListener = new AglSensorEventListenerImpl();
	/**
	 * The current tick task; it is replaced when innerStartBaseTask finds it null or cancelled.
	 */
	private volatile BaseTimerTask mBaseTimerTask = null;
	/**
	 * The last scheduled upload; innerPostData cancels it before scheduling a new one.
	 */
	private volatile PostDataTask mPostDataTask = null;
	/** Runs the posts, until the service is destroyed */
	private final Timer mPostTimer = new Timer();

	/**
	 * True while the matching listener is registered or being registered; the on/off helpers check
	 * it to avoid registering twice.
	 */
	private volatile boolean mDoingLoc = false;
	private volatile boolean mDoingAcc = false;
	private volatile boolean mDoingAgl = false;
	/**
	 * Set by attachActivity so a device stays on even when the configuration turns its recording
	 * off.
	 */
	private volatile boolean mKeepLoc = false;
	private volatile boolean mKeepAcc = false;
	private volatile boolean mKeepAgl = false;
	/**
	 * Rate level the listener was last registered with; -1 when stopped. A change forces
	 * re-registration.
	 */
	private volatile int mLastAccFreq = -1;
	private volatile int mLastAglFreq = -1;
	/**
	 * Minimum ms between kept samples, set from calcMinTermByFreq each time a listener starts.
	 */
	private long mAccMinTerm = 200;
	private long mAglMinTerm = 200;
	/**
	 * True from scheduling a PostDataTask until it finishes or is cancelled, so BaseTimerTask
	 * never starts overlapping posts.
	 */
	private volatile boolean mPosting = false;
	/**
	 * Consecutive failed posts, capped at 10000; drives the retry back-off and is reset to 0 by
	 * any run that completes without an exception.
	 */
	private int mPostErrorCount = 0;
	/**
	 * Time of the last complete server reply. Once postDurationStay has passed since it, a post is
	 * sent even with no data to upload.
	 */
	private long mLastPostMsec = 0;
	/**
	 * Last reply code: 0 means success, and a negative value stops recording and switches the
	 * ongoing notification to an error message.
	 */
	private int mLastServerReply = 0;
	/**
	 * Deadlines checked on every tick: 0 means act on the next tick, and Long.MAX_VALUE means
	 * posting waits for requestPostData.
	 */
	private volatile long mNextPostMsec = 0;
	private volatile long mNextRecMsec = 0;
	/**
	 * Stops recording. It is set by a negative reply or a missing account, and cleared by a
	 * successful reply.
	 */
	private volatile boolean mStopRec = false;
	/**
	 * Stops automatic posting. It is set when there is no account, by resetUser and by a -99 reply
	 * while an activity is attached; requestPostData clears it.
	 */
	private volatile boolean mStopConn = false;
	/**
	 * Set when usage counts change; the next tick clears it and saves the configuration on a new
	 * thread.
	 */
	private volatile boolean mConfigDirty = false;
	/**
	 * True while an activity is attached; toasts, broadcasts and error-screen launches happen only
	 * then.
	 */
	private boolean mAttached = false;
	/**
	 * 9 until a power broadcast sets 1 (connected) or 0 (disconnected); each accepted fix records
	 * it as ignition.
	 */
	private short mPowerStatus = 9;

	// status things
	private volatile boolean mMoving = false;
	/**
	 * Date the server sent with its last successful reply; it is echoed back in the header of the
	 * next request.
	 */
	private volatile long mServerDateMsec = 0;
	/**
	 * Departure time, or -1 when no journey is open. This and the other status fields are
	 * persisted by saveStatus.
	 */
	private volatile long mDepDateMsec = -1;
	private volatile String mDepActCode = null;
	private volatile String mDepTransCode = null;
	private volatile String mDepFacId = null;
	private volatile String mLastDepFacId = null;
	private volatile GeoPoint mDestGeoPos = null;
	private volatile String mLastActCode = null;
	private volatile String mLastTransCode = null;
	private volatile String mLastFacId = null;
	private volatile String mLastCatCode = null;

	// configuration things
	private volatile PPUser mPPUser = null;
	/**
	 * Loaded from preferences in onCreate and refilled in place by server replies, so the maps
	 * returned by the getters reflect updates.
	 */
	private volatile PPConfig mPPConfig = null;
	private volatile LinkedHashMap<String, PPActive> mPPActiveMap = null;
	private volatile LinkedHashMap<String, PPTransport> mPPTransMap = null;
	private volatile LinkedHashMap<String, PPFacilityAttr> mPPFacAttrMap = null;
	private volatile LinkedHashMap<String, PPFacility> mPPFacilityMap = null;
	private volatile LinkedHashMap<String, PPCategory> mPPCategoryMap = null;
	private volatile LinkedHashMap<String, PPMessage> mPPMessageMap = null;

	// ope ptn things
	private volatile LinkedList<OpePtn> mOpePtnList = null;

	/**
	 * True when the last accepted fix came from the GPS provider.
	 */
	public boolean isGpsLoc() {
		return mLocListener.mGpsFlag;
	}

	/**
	 * Converts the smoothed degrees to microdegrees by truncation, e.g. 35.0240579 becomes
	 * 35024057.
	 */
	public GeoPoint getAvgLoc() {
		return new GeoPoint((int)(mLocListener.mAvgLat * 1e6), (int)(mLocListener.mAvgLon * 1e6));
	}

	/**
	 * Holds the latest accepted fix in mLocData for the timer thread, plus a two-point average for
	 * display. Network fixes are ignored while GPS fixes are recent.
	 */
	private class LocListenerImpl implements LocationListener {
		private volatile boolean mLocChanged = false;
		private RawLocData mLocData = new RawLocData();
		private volatile double mAvgLat = DEFAULT_LAT;
		private volatile double mAvgLon = DEFAULT_LON;
		private double mLastLat = DEFAULT_LAT;
		private double mLastLon = DEFAULT_LON;
		private volatile long mLastGpsMsec = -1;
		private volatile long mLastLocMsec = -1;
		private volatile boolean mGpsFlag = false;

		/**
		 * Seeds the position from the configured defaults, or the class defaults before any
		 * configuration exists. It then tries the last known GPS fix, falling back to the network
		 * fix.
		 */
		public void reset() {
			if (mPPConfig == null) {
				mAvgLat = DEFAULT_LAT;
				mLastLat = DEFAULT_LAT;
				mAvgLon = DEFAULT_LON;
				mLastLon = DEFAULT_LON;
			} else {
				mAvgLat = mLastLat = mPPConfig.defaultLat;
				mAvgLon = mLastLon = mPPConfig.defaultLon;
			}
			mLocChanged = false;
			mLastLocMsec = -1;
			mLastGpsMsec = -1;

			// Skipped when no location manager has been obtained yet.
			if (mLocMgr != null) {
				short fmode = RawLocData.MODE_FAILURE;
				Location lastloc = mLocMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (lastloc != null) {
					long curmsec = System.currentTimeMillis();
					// A GPS fix older than gpsRestartMsec is discarded. With 60000 ms, for
					// example, a 90 s old GPS fix is dropped and the network fix is tried.
					if (curmsec - lastloc.getTime() > mPPConfig.gpsRestartMsec) {
						lastloc = null;
					} else {
						fmode = RawLocData.MODE_GPS;
						mLastGpsMsec = lastloc.getTime();
					}
				}
				if (lastloc == null) {
					lastloc = mLocMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (lastloc != null) {
						fmode = RawLocData.MODE_NETWORK;
					}
				}

				// mLastLocMsec takes the fix's own time, but mLocChanged stays false, so a last
				// known fix seeds the display without being recorded.
				if (fmode != RawLocData.MODE_FAILURE) {
					mLastLocMsec = lastloc.getTime();
					mGpsFlag = fmode == RawLocData.MODE_GPS;
					mLastLat = mAvgLat = lastloc.getLatitude();
					mLastLon = mAvgLon = lastloc.getLongitude();
				}
			}
			mAppBean.writeLog("LocListenerImpl#reset()");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			AppBean.d("LocListenerImpl#onStatusChanged() " + provider + " " + status);
		}

		public void onProviderEnabled(String provider) {
			mAppBean.writeLog("LocListenerImpl#onProviderEnabled() provider: " + provider);
		}

		public void onProviderDisabled(String provider) {
			mAppBean.writeLog("LocListenerImpl#onProviderDisabled() provider: " + provider);
		}

		/**
		 * GPS fixes are always accepted and refresh mLastGpsMsec. Network fixes are accepted only
		 * once no GPS fix has come for longer than gpsRestartMsec. Any other provider is ignored.
		 */
		public void onLocationChanged(Location loc) {
			AppBean.d("LocListenerImpl#onLocationChanged() " + loc.getProvider());

			long curmsec = System.currentTimeMillis();
			short fmode = RawLocData.MODE_FAILURE;
			if (LocationManager.GPS_PROVIDER.equals(loc.getProvider())) {
				fmode = RawLocData.MODE_GPS;
				mLastGpsMsec = curmsec;
			} else {
				if (LocationManager.NETWORK_PROVIDER.equals(loc.getProvider())
						&& curmsec - mLastGpsMsec > mPPConfig.gpsRestartMsec) {
					fmode = RawLocData.MODE_NETWORK;
				}
			}

			if (fmode != RawLocData.MODE_FAILURE) {
				// Locked because the timer thread copies this object in getLastLocData while
				// callbacks write it.
				synchronized (mLocData) {
					mLocData.lat = loc.getLatitude();
					mLocData.lon = loc.getLongitude();
					mLocData.alt = loc.getAltitude();
					mLocData.accuracy = loc.getAccuracy();
					mLocData.fmode = fmode;
					// gpsmode is 0 for GPS and 9 otherwise.
					mLocData.gpsmode = fmode == RawLocData.MODE_GPS ? (short)0 : (short)9;
					mLocData.ignition = mPowerStatus;
				}

				mLocChanged = true;
				mLastLocMsec = curmsec;
				mGpsFlag = fmode == RawLocData.MODE_GPS;
				// Averages only the previous and the current fix, e.g. 35.00 then 35.02 gives
				// 35.01.
				mAvgLat = (mLastLat + loc.getLatitude()) / 2.0;
				mAvgLon = (mLastLon + loc.getLongitude()) / 2.0;
				mLastLat = loc.getLatitude();
				mLastLon = loc.getLongitude();
				AppBean.d("LocListenerImpl#onLocationChanged() "
						+ loc.getLatitude() + " " + loc.getLongitude() + " " + loc.getAccuracy());
			}
		}

		/**
		 * Returns a copy once per accepted fix, and only while that fix is no older than
		 * gpsRestartMsec; otherwise it returns null and the tick records no location. Clearing
		 * mLocChanged means each fix is stored at most once.
		 */
		public RawLocData getLastLocData() {
			RawLocData ret = null;
			if (mLocChanged && System.currentTimeMillis() - mLastLocMsec <= mPPConfig.gpsRestartMsec) {
				synchronized (mLocData) {
					ret = RawLocData.copy(mLocData);
				}
				mLocChanged = false;
			}
			return ret;
		}

		/**
		 * Registration is posted to mHandler so that it runs on the handler's looper thread, which
		 * requestLocationUpdates without an explicit looper needs for its callbacks. One listener
		 * serves both providers.
		 */
		public void startLocation() {
			mHandler.post(new Runnable() {
				public void run() {
					mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							GPSLOC_DURATION, 0, LocListenerImpl.this);
					mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							NETLOC_DURATION, 10, LocListenerImpl.this);
					mAppBean.writeLog("LocListenerImpl#startLocation() gps start");
				}
			});
		}

		/**
		 * Removing this listener stops both the GPS and the network updates together.
		 */
		public void stopLocation() {
			mLocMgr.removeUpdates(this);
			mAppBean.writeLog("LocListenerImpl#stopLocation() gps stop");
		}

	}

	/**
	 * Buffers downsampled acceleration samples until the next timer tick drains them.
	 */
	private class AccSensorEventListenerImpl implements SensorEventListener {
		private LinkedList<AccData> mAccList = new LinkedList<AccData>();
		private long mLastAddMsec = 0;

		void reset() {
			mLastAddMsec = 0;
		}

		/**
		 * Copies and clears under one lock, so a sample that arrives concurrently lands in the
		 * next batch. Returns null when the buffer is empty.
		 */
		AccData[] getDatas() {
			AccData[] ret = null;

			synchronized (mAccList) {
				if (!mAccList.isEmpty()) {
					ret = new AccData[mAccList.size()];
					mAccList.toArray(ret);
					mAccList.clear();
				}
				return ret;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		/**
		 * Keeps at most one sample per mAccMinTerm ms, e.g. one per 60 ms at level 2. Each sample
		 * also carries the last pitch and roll seen by the orientation listener.
		 */
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Downsampling
				if (!mStopRec) {
					long curmsec = System.currentTimeMillis();
					if (curmsec - mLastAddMsec >= mAccMinTerm) {
						mLastAddMsec = curmsec;
						AccData dat = AccData.getInstance(System.currentTimeMillis(),
								event.values[0], event.values[1], event.values[2],
								mAglListener.mLastPitch, mAglListener.mLastRoll);

						synchronized (mAccList) {
							if (mAccList.size() < MAX_STORE_ACCDATA) {
								mAccList.add(dat);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps the last pitch and roll for the acceleration samples and a smoothed heading in whole
	 * degrees.
	 */
	private class AglSensorEventListenerImpl implements SensorEventListener {
		private volatile int mAvgAngle = 0;
		/**
		 * Recent headings, newest at index 0, one per weight in ANGLE_RATIO.
		 */
		private float[] mStoreAngles = new float[ANGLE_RATIO.length];
		private int mAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
		private volatile float mLastPitch = 0;
		private volatile float mLastRoll = 0;
		private long mLastAglMsec = 0;

		public AglSensorEventListenerImpl() {
			reset();
		}

		public void reset() {
			mAvgAngle = 0;
			for (int ii = 0; ii < mStoreAngles.length; ++ii) {
				mStoreAngles[ii] = 0;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				long curmsec = System.currentTimeMillis();
				// Throttled like the accelerometer, by mAglMinTerm.
				if (curmsec - mLastAglMsec >= mAglMinTerm) {
					mLastAglMsec = curmsec;

					mLastPitch = event.values[1];
					mLastRoll = event.values[2];

					// small jumps are smoothed with the stored angles; large jumps reset the average
					int intdelta = ((int)(mAvgAngle - event.values[0]) + 720) % 360;
					if (intdelta < 60 || intdelta > 300) {
						float totaldelta = 0.0f;
						for (int ii = 0; ii < mStoreAngles.length; ++ii) {
							// Each stored angle's signed offset from the reading, brought into
							// (-180, 180]. With stored {350, 350} and reading 10 each offset
							// becomes -20, the total is -20, and (-10 + 3600) % 360 gives 350.
							float delta = mStoreAngles[ii] - event.values[0];
							while (delta < 0.0f) {
								delta += 360.0f;
							}
							while (delta >= 360.0f) {
								delta -= 360.0f;
							}
							if (delta > 180.0f) {
								delta -= 360.0f;
							}
							totaldelta += delta * ANGLE_RATIO[ii];
						}
						mAvgAngle = ((int)(event.values[0] + totaldelta) + 3600) % 360;

						// Shifts the history so that the reading becomes the newest entry.
						for (int ii = mStoreAngles.length - 1; ii >= 1; --ii) {
							mStoreAngles[ii] = mStoreAngles[ii - 1];
						}
						mStoreAngles[0] = event.values[0];
					} else {
						// A jump of 60° or more restarts the smoothing at the reading: the average
						// and every stored angle take its value.
						mAvgAngle = (int)event.values[0];
						for (int ii = 0; ii < mStoreAngles.length; ++ii) {
							mStoreAngles[ii] = mAvgAngle;
						}
					}

					mAccuracy = event.accuracy;
				}
			}
		}

		/**
		 * Rounds the average by the last reported accuracy: high truncates to 10°, medium to 15°
		 * steps after adding 5, and anything else to 30° steps after adding 10. For 47 that gives
		 * 40, 45 and 30; for 355 at low, 365 / 30 × 30 = 360 wraps to 0.
		 */
		public int getAvgAngle() {
			int roundedangle = 0;

			switch (mAccuracy) {
			case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
				roundedangle = (mAvgAngle + 5) / 15 * 15 % 360;
				break;
			case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
				roundedangle = mAvgAngle / 10 * 10 % 360;
				break;
			default:
				roundedangle = (mAvgAngle + 10) / 30 * 30 % 360;
				break;
			}
			return roundedangle;
		}
	}

	@SuppressWarnings("deprecation")
	private void innerSetLocOnOff(boolean lscNewValue) {
		if (lscNewValue) {
			if (!mDoingLoc) {
				mLocListener.reset();
				new Thread(new Runnable() {
					public void run() {
						mLocListener.startLocation();
						mDoingLoc = true;
					}
				}).start();
			}
		} else {
			if (mDoingLoc) {
				mDoingLoc = false;
				mLocListener.stopLocation();
			}
		}
	}

	/**
	 * Maps rate levels 1–3 to the SensorManager delay constants; any other level yields -1.
	 */
	private int convAccFreqToRate(int lspAccFreq) {
		int wkRate;
		switch (lspAccFreq) {
		case 1:
			wkRate = SensorManager.SENSOR_DELAY_NORMAL;
			break;
		case 2:
			wkRate = SensorManager.SENSOR_DELAY_UI;
			break;
		case 3:
			wkRate = SensorManager.SENSOR_DELAY_GAME;
			break;
		default:
			wkRate = -1;
			break;
		}
		return wkRate;
	}

	/**
	 * Minimum ms between kept samples per level: 1 → 180, 2 → 60, 3 → 30, any other level →
	 * 100000.
	 */
	private long calcMinTermByFreq(int lspAccFreq) {
		long wkTerm;
		switch (lspAccFreq) {
		case 1:
			wkTerm = 3 * 60;
			break;
		case 2:
			wkTerm = 60;
			break;
		case 3:
			wkTerm = 30;
			break;
		default:
			wkTerm = 100000;
			break;
		}
		return wkTerm;
	}

	/**
	 * A running listener with a different level is unregistered first, so the block below
	 * registers it again at the new rate. For example, running at 2 with level 3 now requested:
	 * unregister, min term 30, register with SENSOR_DELAY_GAME. A level of 0 or less leaves the
	 * sensor off.
	 */
	private void innerSetAccOnOff(boolean lscNewValue) {
		if (lscNewValue) {
			final int freq = getAccFreq();

			if (mDoingAcc && mLastAccFreq != freq) {
				mAppBean.writeLog("TrackService#innerSetAccOnOff() acc reset");
				mDoingAcc = false;
				mSensorMgr.unregisterListener(mAccListener, mAccSensor);
			}
			mLastAccFreq = freq;

			if (!mDoingAcc && freq > 0) {
				mAccListener.reset();
				mAccMinTerm = calcMinTermByFreq(freq);
				mDoingAcc = true;
				new Thread(new Runnable() {
					public void run() {
						mAppBean.writeLog("TrackService#innerSetAccOnOff() acc start: " + freq);
						mSensorMgr.registerListener(mAccListener, mAccSensor, convAccFreqToRate(freq));
					}
				}).start();
			}
		} else {
			if (mDoingAcc) {
				mAppBean.writeLog("TrackService#innerSetAccOnOff() acc stop");
				mDoingAcc = false;
				mLastAccFreq = -1;
				mSensorMgr.unregisterListener(mAccListener, mAccSensor);
			}
		}
	}

	/**
	 * Same scheme as the accelerometer, but the level comes from getAglFreq, which is never below
	 * 1.
	 */
	private void innerSetAglOnOff(boolean lscNewValue) {
		if (lscNewValue) {
			final int freq = getAglFreq();

			if (mDoingAgl && mLastAglFreq != freq) {
				mAppBean.writeLog("TrackService#innerSetAglOnOff() agl reset");
				mDoingAgl = false;
				mSensorMgr.unregisterListener(mAglListener, mAglSensor);
			}
			mLastAglFreq = freq;

			if (!mDoingAgl && freq > 0) {
				mAglListener.reset();
				mAglMinTerm = calcMinTermByFreq(freq);
				mDoingAgl = true;
				new Thread(new Runnable() {
					public void run() {
						mAppBean.writeLog("TrackService#innerSetAglOnOff() agl start " + freq);
						mSensorMgr.registerListener(mAglListener, mAglSensor, convAccFreqToRate(freq));
					}
				}).start();
			}
		} else {
			if (mDoingAgl) {
				mAppBean.writeLog("TrackService#innerSetAglOnOff() agl stop");
				mDoingAgl = false;
				mLastAglFreq = -1;
				mSensorMgr.unregisterListener(mAglListener, mAglSensor);
			}
		}
	}

	public int getAvgAngle() {
		return mAglListener.getAvgAngle();
	}

	/**
	 * One upload session: it reads capped batches from four tables, sends them, reads the reply,
	 * applies any configuration, deletes the sent rows and sets the next post time. Each step
	 * checks isCancelled and skips the remaining work once the task is cancelled.
	 */
	public class PostDataTask extends CancellableTimerTask {
		@Override
		public boolean cancel() {
			setCancel();
			mNextPostMsec = System.currentTimeMillis() + POST_RETRY_DURATION;
			mPosting = false;
			return super.cancel();
		}

		@Override
		public void run() {
			if (!isCancelled()) {
				boolean overmax = false;
				try {
					boolean connok = false;

					// With no connected network nothing is sent; the run still ends normally, so
					// the error count resets and the normal interval applies.
					NetworkInfo ni = mConnMgr.getActiveNetworkInfo();
					if (ni != null) {
						connok = ni.isConnected();
					}
					if (!connok) {
						mAppBean.writeLog("PostDataTask#run() Network is unavailable");
					} else {
						LinkedList<LocData> loclist = new LinkedList<LocData>();
						// Each select receives this task and reports overmax; the flags are ORed
						// together and decide whether a catch-up post follows.
						overmax = mDbHelper.selectLocData(this, loclist, MAX_POST_LOCDATA);
						if (!isCancelled()) {
							final int loccount = loclist.size();

							LinkedList<AccData> acclist = new LinkedList<AccData>();
							overmax |= mDbHelper.selectAccData(this, acclist, MAX_POST_ACCDATA);
							if (!isCancelled()) {
								final int acccount = acclist.size();

								LinkedList<OpeData> opelist = new LinkedList<OpeData>();
								overmax |= mDbHelper.selectOpeData(this, opelist, MAX_POST_OPEDATA);
								if (!isCancelled()) {
									final int opecount = opelist.size();

									LinkedList<EntryData> entrylist = new LinkedList<EntryData>();
									overmax |= mDbHelper.selectEntryData(this, entrylist, MAX_POST_ENTRYDATA);
									if (!isCancelled()) {
										final int entrycount = entrylist.size();
										if (!isCancelled()) {
											mAppBean.writeLog("PostDataTask#run() post data loaded: "
													+ loccount + " " + acccount + " " + opecount + " " + entrycount);

											// Posts when there is any data, or when
											// postDurationStay has passed since the last reply.
											// With 600000 ms and a reply 11 minutes ago, an empty
											// request still goes out and fetches configuration.
											if (mLastPostMsec + mPPConfig.postDurationStay < System.currentTimeMillis()
													|| loccount > 0 || acccount > 0 || opecount > 0 || entrycount > 0) {
												if (mAttached) {
													AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postdata_start, Toast.LENGTH_SHORT);
												}
												InetAddress hostname = InetAddress.getByName(AppBean.POST_SERVER_HOST);
												Socket sock = new Socket(hostname, AppBean.POST_SERVER_PORT);
												// A server that stops answering fails the post instead of holding it.
												sock.setSoTimeout(POST_READ_TIMEOUT);
												boolean replied = false;
												boolean newReply = false;
												try {
													try {
														DataOutputStream dout = new DataOutputStream(sock.getOutputStream());
														try {
															DataInputStream din = new DataInputStream(sock.getInputStream());
															try {
																// The seed is the current time as a decimal string;
																// PPUser derives the token from the Android id and
																// that seed, and both are sent with the login id.
																String seed = String.valueOf(System.currentTimeMillis());
																String authtoken = mPPUser.calcAuthToken(mAppBean.getAndroidId(), seed);

																// Header order: magic number, login id, seed, token,
																// the fixed string "00", version code as a short,
																// then the last server date. The server must read
																// the fields in this order.
																dout.writeInt(SERVER_MAGIC_NO);
																NetTool.writeString(dout, mPPUser.loginId);
																NetTool.writeString(dout, seed);
																NetTool.writeString(dout, authtoken);
																NetTool.writeString(dout, "00");			// param1
																dout.writeShort(mPackageInfo.versionCode);
																dout.writeLong(mServerDateMsec);
																if (!isCancelled()) {
																	{
																		// Each section is a short count followed by that
																		// many records, always in the order loc, acc, ope,
																		// entry.
																		dout.writeShort(loccount);
																		if (loccount > 0) {
																			for (LocData dat : loclist) {
																				if (isCancelled()) {
																					break;
																				}
																				dat.writeTo(dout);
																			}
																			mAppBean.writeLog("PostDataTask#run() post loc: " + loccount);
																		}
																	}

																	if (!isCancelled()) {
																		dout.writeShort(acccount);
																		if (acccount > 0) {
																			for (AccData dat : acclist) {
																				if (isCancelled()) {
																					break;
																				}
																				dat.writeTo(dout);
																			}
																			mAppBean.writeLog("PostDataTask#run() post acc: " + acccount);
																		}
																	}

																	if (!isCancelled()) {
																		dout.writeShort(opecount);
																		if (opecount > 0) {
																			for (OpeData dat : opelist) {
																				if (isCancelled()) {
																					break;
																				}
																				dat.writeTo(dout);
																			}
																			mAppBean.writeLog("PostDataTask#run() post ope: " + opecount);
																		}
																	}

																	if (!isCancelled()) {
																		dout.writeShort(entrycount);
																		if (entrycount > 0) {
																			ContentResolver cr = getContentResolver();
																			for (EntryData dat : entrylist) {
																				if (isCancelled()) {
																					break;
																				}
																				dat.writeTo(dout, cr, 640);
																			}
																			mAppBean.writeLog("PostDataTask#run() post entry: " + entrycount);
																		}
																	}

																	if (!isCancelled() && !isCancelled()) {
																		dout.flush();

																		// The reply must start with APP_MAGIC_NO; otherwise
																		// the exception below shows the failure toast and
																		// counts an error.
																		if (din.readInt() != APP_MAGIC_NO) {
																			throw new Exception("APP_MAGIC_NO failure");
																		}

																		// newReply is true only when the code differs from
																		// the previous one, so the attached-activity prompts
																		// for -11, -12, -13 and -99 appear once per change,
																		// not on every retry.
																		int serverReply = din.readShort();
																		if (mLastServerReply != serverReply) {
																			newReply = true;
																		}
																		mLastServerReply = serverReply;
																		mAppBean.writeLog("PostDataTask#run() response: " + serverReply);
																		// The reply message is read and discarded to keep
																		// the stream positioned on the next field.
																		NetTool.readString(din);				// replymsg

																		if (!isCancelled()) {
																			if (serverReply == 0) {
																				// A 0 reply continues with the server date and the
																				// configuration, then six optional sections in fixed
																				// order, each preceded by a boolean saying whether
																				// it follows.
																				long serverdatemsec = din.readLong();

																				if (!isCancelled()) {
																					boolean updatedconf = false;

																					mPPConfig = PPConfig.parse(din, mPPConfig);

																					if (din.readBoolean()) {
																						// Parsed into the existing maps, so references
																						// already handed out by the getters see the new
																						// entries.
																						PPActive.parse(din, mPPActiveMap);
																						mAppBean.writeLog("PostDataTask#run() receive active: " + mPPActiveMap.size());
																						updatedconf = true;
																					}
																					if (din.readBoolean()) {
																						PPTransport.parse(din, mPPTransMap);
																						mAppBean.writeLog("PostDataTask#run() receive transport: " + mPPTransMap.size());
																						updatedconf = true;
																					}
																					if (din.readBoolean()) {
																						PPFacilityAttr.parse(din, mPPFacAttrMap);
																						mAppBean.writeLog("PostDataTask#run() receive facattr: " + mPPFacAttrMap.size());
																						updatedconf = true;
																					}
																					if (din.readBoolean()) {
																						PPFacility.parse(din, mPPFacilityMap);
																						mAppBean.writeLog("PostDataTask#run() receive facility: " + mPPFacilityMap.size());
																						updatedconf = true;
																					}
																					if (din.readBoolean()) {
																						PPCategory.parse(din, mPPCategoryMap);
																						mAppBean.writeLog("PostDataTask#run() receive category: " + mPPCategoryMap.size());
																						updatedconf = true;
																					}
																					if (din.readBoolean()) {
																						boolean existnewmsg = PPMessage.parse(din, mPPMessageMap);
																						mAppBean.writeLog("PostDataTask#run() receive message: " + mPPMessageMap.size());
																						updatedconf = true;
																						if (existnewmsg) {
																							setNewMsgNotification();
																						}
																					}

																					// Written only after the whole reply has been read.
																					// The sent rows are deleted after this point, so a
																					// failure before it leaves them queued for the next
																					// post.
																					dout.writeShort(1);		// param2
																					dout.flush();

																					// A successful reply resumes recording that a
																					// previous negative reply had stopped.
																					mStopRec = false;
																					mServerDateMsec = serverdatemsec;

																					if (mAttached) {
																						sendBroadcast(new Intent(AppBean.ACTION_CONN_OK));
																					}

																					// deleting all sent data
																					if (loccount > 0) {
																						// Passes the recmsec of the last record in each sent
																						// batch to the delete.
																						mDbHelper.deleteLocData(loclist.getLast().recmsec);
																					}
																					if (acccount > 0) {
																						mDbHelper.deleteAccData(acclist.getLast().recmsec);
																					}
																					if (opecount > 0) {
																						mDbHelper.deleteOpeData(opelist.getLast().recmsec);
																					}
																					if (entrycount > 0) {
																						mDbHelper.deleteEntryData(entrylist.getLast().recmsec);
																					}
																					// Configuration may have changed rates or intervals,
																					// so the devices are re-evaluated and the
																					// notification is refreshed.
																					resetRecording();
																					saveStatus();
																					// Saved when any section arrived or the config flags
																					// report changed user or survey data. The flags are
																					// cleared first so they are stored as false.
																					if (updatedconf
																							|| mPPConfig.updatedUserData || mPPConfig.updatedSurveyData) {
																						mPPConfig.updatedUserData = false;
																						mPPConfig.updatedSurveyData = false;
																						saveConfig();
																					}

																					// Server-requested wipe of every table, including
																					// tracks and destinations. overmax is cleared so no
																					// catch-up post follows.
																					if (mPPConfig.delAllData) {
																						mDbHelper.deleteLocData(Long.MAX_VALUE);
																						mDbHelper.deleteAccData(Long.MAX_VALUE);
																						mDbHelper.deleteOpeData(Long.MAX_VALUE);
																						mDbHelper.deleteEntryData(Long.MAX_VALUE);
																						mDbHelper.deleteTrackData(Long.MAX_VALUE);
																						mDbHelper.deleteAllDestData();
																						mPPConfig.delAllData = false;
																						overmax = false;
																						mAppBean.writeLog("PostDataTask#run() delte all data");
																					}

																					// Stays false if the task was cancelled during the
																					// exchange, so a cancelled post does not update
																					// mLastPostMsec.
																					replied = !isCancelled();
																				}
																			} else {
																				// error response
																				replied = true;
																			}
																		}
																	}
																}
															} finally {
																// The streams close before the socket, which closes
																// in the outer finally.
																StreamTool.silentClose(din);
															}
														} finally {
															StreamTool.silentClose(dout);
														}
													} catch (Exception ex1) {
														if (mAttached) {
															AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postdata_failure, Toast.LENGTH_SHORT);
														}
														throw ex1;
													}
												} finally {
													NetTool.silentClose(sock);
												}

												// Only after a complete reply: the keep-alive timer
												// restarts from now.
												if (replied) {
													mLastPostMsec = System.currentTimeMillis();

													if (mLastServerReply == 0) {
														if (mAttached) {
															AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postdata_finish, Toast.LENGTH_SHORT);
														}
													} else if (mLastServerReply < 0) {
														mStopRec = true;
														setNotification();
														if (mAttached) {
															switch (mLastServerReply) {
															case -11:
																if (newReply) {
																	AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postres_err_nouser, Toast.LENGTH_LONG);
																	startActivity(createIntent(mLastServerReply));
																}
																break;
															case -99:
																mStopConn = true;
																if (newReply) {
																	AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postres_err_appupdate, Toast.LENGTH_LONG);
																	startActivity(createIntent(mLastServerReply));
																}
																break;
															case -12:
																if (newReply) {
																	AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postres_err_invaliduser, Toast.LENGTH_LONG);
																	startActivity(createIntent(mLastServerReply));
																}
																break;
															case -13:
																if (newReply) {
																	AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postres_err_invaliduserstat, Toast.LENGTH_LONG);
																	startActivity(createIntent(mLastServerReply));
																}
																break;
															case -21:
																AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postres_err_nosurvey, Toast.LENGTH_LONG);
																break;
															case -22:
																AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postres_err_invalidterm, Toast.LENGTH_LONG);
																break;
															case -1:
																AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postres_err_badparam, Toast.LENGTH_LONG);
																break;
															default:
																break;
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

					// Reached whenever the try block completes, including when there is no network
					// or nothing to post.
					mPostErrorCount = 0;
				} catch (final Exception ex) {
					// Capped so that the back-off product stays bounded.
					if (mPostErrorCount < 10000) {
						++mPostErrorCount;
					}
					mAppBean.writeException("PostDataTask#run() exception: ", ex);
				} finally {
					// The normal interval depends on the moving state. Errors cap it at 60 s ×
					// count, e.g. postDurationMove 300000 with 2 errors gives 120000. overmax with
					// a 0 reply gives 3000 ms. A duration of 0 or less means no timed post.
					long duration = 0;
					if (isMoving()) {
						duration = mPPConfig.postDurationMove;
					} else {
						duration = mPPConfig.postDurationStay;
					}
					if (mPostErrorCount > 0) {
						final long tmpduration = (POST_RETRY_DURATION * mPostErrorCount);
						if (duration > tmpduration) {
							duration = tmpduration;
						}
					} else if (overmax && mLastServerReply == 0) {
						duration = BASE_TIMER_DURATION * 30;
					}
					AppBean.d("PostDataTask#run() duration: " + duration);
					if (duration > 0) {
						mNextPostMsec = System.currentTimeMillis() + duration;
					} else {
						mNextPostMsec = Long.MAX_VALUE;
					}
					// Cleared last so that BaseTimerTask cannot schedule the next post before the
					// deadline above is set.
					mPosting = false;
				}
			}
		}
	}

	/**
	 * Runs every BASE_TIMER_DURATION ms on its own Timer thread; it records readings, saves dirty
	 * configuration and starts posts.
	 */
	private class BaseTimerTask extends CancellableTimerTask {
		@Override
		public boolean cancel() {
			setCancel();
			return super.cancel();
		}

		public void run() {
			try {
				final long curmsec = System.currentTimeMillis();

				// Recording needs a logged-in user, no stop flag and a due deadline.
				// resetUser(true) nulls the login id, which halts it.
				if (!mStopRec && mPPUser.loginId != null && mNextRecMsec <= curmsec) {
					if (isDoLoc()) {
						RawLocData locdata = mLocListener.getLastLocData();
						if (locdata != null) {
							// Only GPS fixes go to the track table read by getTrackDataList; every
							// accepted fix goes to the loc table for upload.
							if (locdata.fmode == RawLocData.MODE_GPS) {
								TrackData trackdat = new TrackData();
								trackdat.id = curmsec;
								trackdat.geo = new GeoPoint((int)(locdata.lat * 1e6), (int)(locdata.lon * 1e6));
								trackdat.accuracy = locdata.accuracy;
								mDbHelper.insertTrackData(trackdat);
							}
							mDbHelper.deleteTrackData(curmsec - 172800000L);							// 2 days

							{
								LocData dat = new LocData();
								dat.recmsec = curmsec;
								dat.locdata = locdata;
								mDbHelper.insertLocData(dat);
							}
						}
					}
					if (isDoAcc()) {
						AccData[] accdatas = mAccListener.getDatas();
						if (accdatas != null) {
							mDbHelper.insertAccDatas(accdatas);
						}
					}

					// Fixes that arrive between records overwrite mLocData, so only the newest is
					// stored. With locDurationStay 60000, for example, one fix and one
					// acceleration batch are stored per minute.
					long duration = getLocDuration();
					mNextRecMsec = curmsec + duration;
				}

				if (mConfigDirty) {
					// Cleared before the thread starts so that following ticks do not start
					// duplicate saves.
					mConfigDirty = false;
					new Thread(new Runnable() {
						public void run() {
							saveConfig();
						}
					}).start();
				}

				// mPosting prevents overlap; mStopConn and the deadline decide whether a post is
				// due.
				if (!mStopConn && !mPosting && mNextPostMsec <= curmsec) {
					innerPostData();
				}
			} catch (Exception ex) {
				AppBean.e("BaseTimerTask#run() exception: ", ex);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void innerPostData() {
		if (!mPosting) {
			mAppBean.writeLog("TrackService#innerPostRecData()");
			mPosting = true;
			if (mPostDataTask != null) {
				mPostDataTask.cancel();
				mPostDataTask = null;
			}
			mPosting = true;
			mPostDataTask = new PostDataTask();
			mPostTimer.schedule(mPostDataTask, 0);
		}
	}

	/**
	 * A cancelled task reference is dropped so that a new one can start. The database connection
	 * opens before the first tick, and a new Timer with the 100 ms period is created only when no
	 * task is running.
	 */
	private void innerStartBaseTask() {
		mAppBean.writeLog("TrackService#startBaseTask()");

		if (mBaseTimerTask != null && mBaseTimerTask.isCancelled()) {
			mBaseTimerTask = null;
		}
		if (mDbHelper != null) {
			mDbHelper.openConnection();
		}
		if (mBaseTimerTask == null) {
			mBaseTimerTask = new BaseTimerTask();
			(new Timer()).schedule(mBaseTimerTask, 0, BASE_TIMER_DURATION);
		}
	}

	/**
	 * Cancels the tick task and closes the database connection that innerStartBaseTask opened.
	 */
	private void innerStopBaseTask() {
		mAppBean.writeLog("TrackService#stopBaseTask()");
		if (mBaseTimerTask != null) {
			mBaseTimerTask.cancel();
			mBaseTimerTask = null;
		}
		if (mDbHelper != null) {
			mDbHelper.closeConnection();
		}
	}

	/**
	 * Stores every status field under "TrackService." keys. The destination is stored as a
	 * presence flag plus microdegree ints, so null survives a round trip. commit writes
	 * synchronously.
	 */
	private void saveStatus() {
		if (mStatusPrefs != null) {
			SharedPreferences.Editor editor = mStatusPrefs.edit();
			editor.putBoolean("TrackService.mMoving", mMoving);
			editor.putLong("TrackService.mServerDateMsec", mServerDateMsec);
			editor.putLong("TrackService.mDepDateMsec", mDepDateMsec);
			editor.putString("TrackService.mDepActCode", mDepActCode);
			editor.putString("TrackService.mDepTransCode", mDepTransCode);
			editor.putString("TrackService.mDepFacId", mDepFacId);
			editor.putString("TrackService.mLastDepFacId", mLastDepFacId);
			editor.putBoolean("TrackService.mDestGeoPos", mDestGeoPos != null);
			if (mDestGeoPos != null) {
				editor.putInt("TrackService.mDestGeoPos.lat", mDestGeoPos.getLatitudeE6());
				editor.putInt("TrackService.mDestGeoPos.lon", mDestGeoPos.getLongitudeE6());
			}
			editor.putString("TrackService.mLastActCode", mLastActCode);
			editor.putString("TrackService.mLastTransCode", mLastTransCode);
			editor.putString("TrackService.mLastFacId", mLastFacId);
			editor.putString("TrackService.mLastCatCode", mLastCatCode);
			editor.commit();
		}
	}

	/**
	 * Current field values serve as defaults for missing keys. The destination is restored only
	 * when its flag is set, and it falls back to the configured defaults, which requires mPPConfig
	 * to be loaded first.
	 */
	private void loadStatus() {
		mMoving = mStatusPrefs.getBoolean("TrackService.mMoving", mMoving);
		mServerDateMsec = mStatusPrefs.getLong("TrackService.mServerDateMsec", mServerDateMsec);
		mDepDateMsec = mStatusPrefs.getLong("TrackService.mDepDateMsec", mDepDateMsec);
		mDepActCode = mStatusPrefs.getString("TrackService.mDepActCode", mDepActCode);
		mDepTransCode = mStatusPrefs.getString("TrackService.mDepTransCode", mDepTransCode);
		mDepFacId = mStatusPrefs.getString("TrackService.mDepFacId", mDepFacId);
		mLastDepFacId = mStatusPrefs.getString("TrackService.mLastDepFacId", mLastDepFacId);
		boolean existdest = mStatusPrefs.getBoolean("TrackService.mDestGeoPos", false);
		if (existdest) {
			int lat6e = mStatusPrefs.getInt("TrackService.mDestGeoPos.lat", (int)(mPPConfig.defaultLat * 1e6));
			int lon6e = mStatusPrefs.getInt("TrackService.mDestGeoPos.lon", (int)(mPPConfig.defaultLon * 1e6));
			mDestGeoPos = new GeoPoint(lat6e, lon6e);
		}
		mLastActCode = mStatusPrefs.getString("TrackService.mLastActCode", mLastActCode);
		mLastTransCode = mStatusPrefs.getString("TrackService.mLastTransCode", mLastTransCode);
		mLastFacId = mStatusPrefs.getString("TrackService.mLastFacId", mLastFacId);
		mLastCatCode = mStatusPrefs.getString("TrackService.mLastCatCode", mLastCatCode);
	}

	/**
	 * Writes the configuration and every map through one editor and one commit. It runs on helper
	 * threads, the post thread or the caller's thread.
	 */
	private void saveConfig() {
		mConfigDirty = false;
		if (mConfigPrefs != null) {
			SharedPreferences.Editor editor = mConfigPrefs.edit();
			if (mPPConfig != null) {
				mPPConfig.savePreference(editor);
			}
			if (mPPActiveMap != null) {
				PPActive.savePreference(editor, mPPActiveMap);
			}
			if (mPPTransMap != null) {
				PPTransport.savePreference(editor, mPPTransMap);
			}
			if (mPPFacAttrMap != null) {
				PPFacilityAttr.savePreference(editor, mPPFacAttrMap);
			}
			if (mPPFacilityMap != null) {
				PPFacility.savePreference(editor, mPPFacilityMap);
			}
			if (mPPCategoryMap != null) {
				PPCategory.savePreference(editor, mPPCategoryMap);
			}
			if (mPPMessageMap != null) {
				PPMessage.savePreference(editor, mPPMessageMap);
			}
			editor.commit();
			AppBean.d("TrackService#saveConfig() save");
		}
	}

	/**
	 * Replaces every map object; onCreate calls this before loadStatus, which reads mPPConfig.
	 */
	private void loadConfig() {
		mPPMessageMap = PPMessage.loadPreference(mConfigPrefs);
		mPPConfig = PPConfig.loadPreference(mConfigPrefs);
		mPPActiveMap = PPActive.loadPreference(mConfigPrefs);
		mPPTransMap = PPTransport.loadPreference(mConfigPrefs);
		mPPFacAttrMap = PPFacilityAttr.loadPreference(mConfigPrefs);
		mPPFacilityMap = PPFacility.loadPreference(mConfigPrefs);
		mPPCategoryMap = PPCategory.loadPreference(mConfigPrefs);
	}

	/**
	 * Each call saves the whole pattern list on a new thread.
	 */
	private void saveOpeptn() {
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences.Editor editor = mOpeptnPrefs.edit();
				OpePtn.savePreference(editor, mOpePtnList);
				editor.commit();
				AppBean.d("TrackService#Opelog() save");
			}
		}).start();
	}

	/**
	 * Staying uses locDurationStay. Moving uses the last transport's locduration, or
	 * locDurationMove when there is none. A result of 0 or less turns location recording off
	 * (isDoLoc).
	 */
	private long getLocDuration() {
		long duration = mPPConfig.locDurationMove;
		if (isMoving()) {
			PPTransport trans = getLastTransport();
			if (trans != null) {
				duration = trans.locduration;
			}
		} else {
			duration = mPPConfig.locDurationStay;
		}

		return duration;
	}

	/**
	 * Chosen like getLocDuration; a level of 0 or less turns acceleration recording off.
	 */
	private int getAccFreq() {
		int freq = mPPConfig.accFreqMove;
		if (isMoving()) {
			PPTransport trans = getLastTransport();
			if (trans != null) {
				freq = trans.accfreq;
			}
		} else {
			freq = mPPConfig.accFreqStay;
		}
		return freq;
	}

	/**
	 * Never below 1, so orientation runs at least at level 1 (180 ms) whenever it is started, even
	 * with acceleration off.
	 */
	private int getAglFreq() {
		int freq = getAccFreq();
		if (freq < 1) {
			freq = 1;
		}
		return freq;
	}

	private boolean isDoLoc() {
		return getLocDuration() > 0;
	}

	private boolean isDoAcc() {
		return getAccFreq() > 0;
	}

	private boolean isDoAgl() {
		return isDoAcc();
	}

	/**
	 * Keep flags from an attached activity override a configuration that turns a device off.
	 */
	private boolean isKeepLocDevice() {
		return mKeepLoc || isDoLoc();
	}

	private boolean isKeepAccDevice() {
		return mKeepAcc || isDoAcc();
	}

	private boolean isKeepAglDevice() {
		return mKeepAgl || isDoAgl();
	}

	/**
	 * Only switches devices on; innerStopDevices only switches off those no longer needed, so
	 * resetRecording can call them in turn.
	 */
	private void innerStartDevices() {
		if (isKeepLocDevice()) {
			innerSetLocOnOff(true);
		}
		if (isKeepAccDevice()) {
			innerSetAccOnOff(true);
		}
		if (isKeepAglDevice()) {
			innerSetAglOnOff(true);
		}
	}

	private void innerStopDevices() {
		if (!isKeepLocDevice()) {
			innerSetLocOnOff(false);
		}
		if (!isKeepAccDevice()) {
			innerSetAccOnOff(false);
		}
		if (!isKeepAglDevice()) {
			innerSetAglOnOff(false);
		}
	}

	/**
	 * The isHeld check keeps at most one hold on the wake lock while an activity is attached;
	 * detachActivity releases it.
	 */
	public void attachActivity(boolean lscKeepLoc, boolean lscKeepAcc, boolean lscKeepAgl) {
		mAppBean.writeLog("TrackService#attachActivity() " + lscKeepLoc + " " + lscKeepAcc + " " + lscKeepAgl);
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}

		mAttached = true;
		mKeepLoc = lscKeepLoc;
		mKeepAcc = lscKeepAcc;
		mKeepAgl = lscKeepAgl;
		innerStartDevices();
	}

	public void detachActivity() {
		mAppBean.writeLog("TrackService#detachActivity()");
		mAttached = false;
		mKeepLoc = false;
		mKeepAcc = false;
		mKeepAgl = false;
		innerStopDevices();

		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	public PackageInfo getPackageInfo() {
		return mPackageInfo;
	}

	/**
	 * Appends the survey name, when one is configured, to the notification title.
	 */
	public String getAppTitle() {
		String title = getResources().getString(R.string.notification_title);
		if (mPPConfig != null && mPPConfig.surveyName != null) {
			title += " - " + mPPConfig.surveyName;
		}
		return title;
	}

	public boolean isMoving() {
		return mMoving;
	}

	/**
	 * Requires both a login id and a hashed password.
	 */
	public boolean isSetAccount() {
		return (mPPUser != null && mPPUser.loginId != null && mPPUser.hashPass != null);
	}

	public long getDepDateMsec() {
		return mDepDateMsec;
	}

	/**
	 * These getters look up stored codes in the current maps and return null when a code is
	 * absent, e.g. after resetUser has cleared the maps.
	 */
	public PPActive getDepActive() {
		return mDepActCode != null ? mPPActiveMap.get(mDepActCode) : null;
	}

	public PPTransport getDepTransport() {
		return mDepTransCode != null ? mPPTransMap.get(mDepTransCode) : null;
	}

	public PPFacility getDepFacility() {
		return mDepFacId != null ? mPPFacilityMap.get(mDepFacId) : null;
	}

	public PPFacility getLastDepFacility() {
		return mLastDepFacId != null ? mPPFacilityMap.get(mLastDepFacId) : null;
	}

	public GeoPoint getDestGeoPos() {
		return mDestGeoPos;
	}

	public PPActive getLastActive() {
		return mLastActCode != null ? mPPActiveMap.get(mLastActCode) : null;
	}

	public PPTransport getLastTransport() {
		return mLastTransCode != null ? mPPTransMap.get(mLastTransCode) : null;
	}

	public PPFacility getLastFacility() {
		return mLastFacId != null ? mPPFacilityMap.get(mLastFacId) : null;
	}

	public PPCategory getLastCategory() {
		return mLastCatCode != null ? mPPCategoryMap.get(mLastCatCode) : null;
	}

	// configuration things
	public PPUser getPPUser() {
		return mPPUser;
	}

	public PPConfig getPPConfig() {
		return mPPConfig;
	}

	public LinkedHashMap<String, PPActive> getActiveMap() {
		return mPPActiveMap;
	}

	public LinkedHashMap<String, PPTransport> getTransportMap() {
		return mPPTransMap;
	}

	public LinkedHashMap<String, PPFacilityAttr> getFacilityAttrMap() {
		return mPPFacAttrMap;
	}

	public LinkedHashMap<String, PPFacility> getFacilityMap() {
		return mPPFacilityMap;
	}

	public LinkedHashMap<String, PPCategory> getCategoryMap() {
		return mPPCategoryMap;
	}

	/**
	 * Builds a new map in the category order, keeping only categories usable in the current moving
	 * or staying state.
	 */
	public LinkedHashMap<String, PPCategory> getCategoryMapWithAction() {
		LinkedHashMap<String, PPCategory> map = new LinkedHashMap<String, PPCategory>();
		if (isMoving()) {
			for (PPCategory cat : mPPCategoryMap.values()) {
				if (cat.usemove) {
					map.put(cat.code, cat);
				}
			}
		} else {
			for (PPCategory cat : mPPCategoryMap.values()) {
				if (cat.usestay) {
					map.put(cat.code, cat);
				}
			}
		}
		return map;
	}

	public LinkedHashMap<String, PPMessage> getMessageMap() {
		return mPPMessageMap;
	}

	public LinkedList<TrackData> getTrackDataList(CancellableTimerTask lspTask, long lspBaseMsec, int lscCount,
			GeoPoint lspCenter, int lspRadius, float lspAccuracy) {
		return mDbHelper.selectTrackData(lspTask, lspBaseMsec, lscCount, lspCenter, lspRadius, lspAccuracy);
	}

	public LinkedList<DestData> getDestDataList() {
		return mDbHelper.selectDestData();
	}

	public void addDestData(DestData lspDest) {
		mDbHelper.insertDestData(lspDest);
	}

	public boolean deleteDestData(long lspMsec) {
		return mDbHelper.deleteDestData(lspMsec);
	}

	public int getLocCount() {
		return mDbHelper.selectLocDataCount();
	}

	public int getAccCount() {
		return mDbHelper.selectAccDataCount();
	}

	public int getOpeCount() {
		return mDbHelper.selectOpeDataCount();
	}

	public int getEntryCount() {
		return mDbHelper.selectEntryDataCount();
	}

	public int getDestCount() {
		return mDbHelper.selectDestDataCount();
	}

	public List<OpePtn> getOpePtnList() {
		return mOpePtnList;
	}

	public void addOpePattern(OpePtn ptn) {
		OpePtn.addList(mOpePtnList, ptn);
		saveOpeptn();
	}

	/**
	 * Indexes out of range are ignored; the list is saved only after a removal.
	 */
	public void removeOpePattern(int lspIndex) {
		if (lspIndex >= 0 && lspIndex < mOpePtnList.size()) {
			if (mOpePtnList.remove(lspIndex) != null) {
				saveOpeptn();
			}
		}
	}

	/**
	 * Zeroing both post times means the next tick, within 100 ms, posts even with no data, unless
	 * a post is already running.
	 */
	public void requestPostData() {
		mAppBean.writeLog("TrackService#requestPostData()");
		mStopConn = false;
		mLastPostMsec = 0;
		mNextPostMsec = 0;
	}

	/**
	 * With the reset flag set, this clears the login id (halting recording), stops unneeded
	 * devices, empties the maps in place and wipes every table. In all cases the user is reloaded
	 * from preferences, and requestPostData clears mStopConn again, so posting resumes on the next
	 * tick.
	 */
	public void resetUser(boolean lscResetStat) {
		if (lscResetStat) {
			mStopConn = true;
			mPPUser.loginId = null;
			innerStopDevices();

			mMoving = false;
			mServerDateMsec = 0;
			saveStatus();

			mPPActiveMap.clear();
			mPPTransMap.clear();
			mPPFacAttrMap.clear();
			mPPFacilityMap.clear();
			mPPCategoryMap.clear();
			mPPMessageMap.clear();
			saveConfig();

			mDbHelper.deleteLocData(Long.MAX_VALUE);
			mDbHelper.deleteAccData(Long.MAX_VALUE);
			mDbHelper.deleteOpeData(Long.MAX_VALUE);
			mDbHelper.deleteEntryData(Long.MAX_VALUE);
			mDbHelper.deleteTrackData(Long.MAX_VALUE);
			mDbHelper.deleteAllDestData();

			mAppBean.writeLog("TrackService#resetUser() resetstat");
		}

		mPPUser = PPUser.loadPreference(mOptionPrefs);
		requestPostData();
	}

	public void cancelNewMsgNotification() {
		mNotifyMgr.cancel(AppBean.ID_NOTIFY_NEWMESSAGE);
	}

	/**
	 * Stores an operation row, then updates the journey state by posst: departure opens it, change
	 * keeps it open, arrival closes it. Afterwards it forces an immediate record and post, saves
	 * the status and re-evaluates the devices for the new moving state.
	 */
	public void setOperation(short posst, PPTransport trans, PPActive act, PPFacility fac, String comment,
			GeoPoint destpos) {
		String transcd = trans != null ? trans.code : null;
		String actcd = act != null ? act.code : null;
		String facid = fac != null ? fac.id : null;
		// An empty comment is stored as null.
		String cmt = comment != null && comment.length() == 0 ? null : comment;

		OpeData dat = new OpeData();
		dat.recmsec = System.currentTimeMillis();
		dat.posst = posst;
		dat.transcd = transcd;
		dat.actcd = actcd;
		dat.facid = facid;
		dat.destpos = destpos;
		dat.comment = cmt;
		mDbHelper.insertOpeData(dat);

		switch (posst) {
		case OpeData.POSST_DEPARTURE:
			// A destination enters the destination table only when one was given and useDestDep is
			// set.
			if (destpos != null && mPPConfig.useDestDep) {
				mDbHelper.insertDestData(DestData.getInstance(dat));
			}
			if (trans != null) {
				trans.countup();
			}
			if (act != null) {
				act.countup();
			}
			if (fac != null) {
				fac.countup();
			}
			mConfigDirty = true;
			mDepDateMsec = dat.recmsec;
			mDepActCode = actcd;
			mDepTransCode = transcd;
			mDepFacId = facid;
			mLastDepFacId = facid;
			mDestGeoPos = destpos;
			// Without an explicit destination, the facility's position becomes the current
			// destination; the destination table is not touched.
			if (destpos == null && fac != null && fac.geopos != null) {
				mDestGeoPos = fac.geopos;
			}
			mMoving = true;
			mAppBean.writeLog("TrackService#setOperation() departure: trans=" + transcd + " / act=" + actcd
					+ " / facid=" + facid);
			break;
		case OpeData.POSST_CHANGE:
			// Items equal to the departure values are not counted again, so the same transport is
			// counted once per journey.
			if (trans != null && !trans.code.equals(mDepTransCode)) {
				trans.countup();
			}
			if (act != null && !act.code.equals(mDepActCode)) {
				act.countup();
			}
			if (fac != null && !fac.id.equals(mDepFacId)) {
				fac.countup();
			}
			mConfigDirty = true;
			mMoving = true;
			mAppBean.writeLog("TrackService#setOperation() change: trans=" + transcd + " / act=" + actcd
					+ " / facid=" + facid);
			break;
		case OpeData.POSST_ARRIVAL:
			mMoving = false;
			mDepDateMsec = -1;
			mDepActCode = null;
			mDepTransCode = null;
			mDepFacId = null;
			mDestGeoPos = null;
			mAppBean.writeLog("TrackService#setOperation() arrival: trans=" + transcd + " / act=" + actcd
					+ " / facid=" + facid);
			break;
		default:
			break;
		}

		if (transcd != null) {
			mLastTransCode = transcd;
		}
		if (actcd != null) {
			mLastActCode = actcd;
		}
		if (facid != null) {
			mLastFacId = facid;
		}
		// Forces the next tick to record a location right away.
		mNextRecMsec = 0;
		requestPostData();
		saveStatus();
		resetRecording();
	}

	/**
	 * A negative recmsec means now. Without a category nothing is stored; the call is only logged.
	 */
	public void setEntry(PPCategory cat, String comment, Uri imageuri, long recmsec) {
		String catcd = cat != null ? cat.code : null;
		if (comment != null && comment.length() == 0) {
			comment = null;
		}
		if (recmsec < 0) {
			recmsec = System.currentTimeMillis();
		}

		if (cat != null) {
			cat.countup();
			mConfigDirty = true;

			EntryData dat = new EntryData();
			dat.recmsec = recmsec;
			dat.catcd = catcd;
			dat.comment = comment;
			// The image is stored as its URI string.
			dat.filename = imageuri != null ? imageuri.toString() : null;
			mDbHelper.insertEntryData(dat);
			mLastCatCode = catcd;
			mAppBean.writeLog("TrackService#setEntry() : Cat[" + catcd + "] Cmt[" + comment + "] File[" + dat.filename
					+ "]");
			saveStatus();
			mNextRecMsec = 0;
			requestPostData();
		} else {
			mAppBean.writeLog("TrackService#setEntry() invalid catcd: " + catcd);
		}
	}

	/**
	 * Stops and then starts each device so that it follows the current moving state and rates,
	 * then refreshes the ongoing notification.
	 */
	private void resetRecording() {
		mAppBean.writeLog("TrackService#resetRecording()");
		innerStopDevices();
		innerStartDevices();
		setNotification();
	}

	/**
	 * -99 views URI_NEWAPP_PREFIX; -11, -12 and -13 open Main with the user-registration action;
	 * any other code gives null. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
	 * service.
	 */
	private Intent createIntent(int lspReply) {
		Intent intent = null;
		switch (lspReply) {
		case -99:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(AppBean.URI_NEWAPP_PREFIX));
			break;
		case -13:
		case -12:
		case -11:
			intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(AppBean.ACTION_MAIN_REGUSERMENU);
			break;
		default:
			break;
		}
		return intent;
	}

	/**
	 * A non-negative reply shows the moving icon with the departure time as HH:mm, or the staying
	 * icon. A negative reply shows the error icon and a code-specific message. Codes with a
	 * createIntent target use it as the tap action; every other case opens Main.
	 */
	private void setNotification() {
		String title = getAppTitle();

		int iconid = 0;
		PendingIntent pintent = null;
		String message;

		if (mLastServerReply >= 0) {
			if (isMoving()) {
				iconid = R.drawable.statusicon_move;
				String dephhmm = AndroTool.formatdate(getDepDateMsec(), "HH:mm");
				message = getString(R.string.notification_move, dephhmm);
			} else {
				iconid = R.drawable.statusicon_stay;
				message = getString(R.string.notification_stay);
			}
		} else {
			iconid = R.drawable.statusicon_error;
			switch (mLastServerReply) {
			case -99:
				message = getString(R.string.trackservice_postres_err_appupdate);
				pintent = PendingIntent.getActivity(this, 0, createIntent(mLastServerReply), PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case -21:
				message = getString(R.string.trackservice_postres_err_nosurvey);
				break;
			case -11:
				message = getString(R.string.trackservice_postres_err_nouser);
				pintent = PendingIntent.getActivity(this, 0, createIntent(mLastServerReply), PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case -22:
				message = getString(R.string.trackservice_postres_err_invalidterm);
				break;
			case -13:
				message = getString(R.string.trackservice_postres_err_invaliduserstat);
				pintent = PendingIntent.getActivity(this, 0, createIntent(mLastServerReply), PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case -12:
				message = getString(R.string.trackservice_postres_err_invaliduser);
				pintent = PendingIntent.getActivity(this, 0, createIntent(mLastServerReply), PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case -1:
				message = getString(R.string.trackservice_postres_err_badparam);
				break;
			default:
				message = getString(R.string.notification_error);
				break;
			}
		}

		if (pintent == null) {
			Intent intent = new Intent(this, Main.class);
			pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Notification notice = AndroTool.createNotification(
				this, pintent,
				iconid, null,
				title, message, true);
		mNotifyMgr.notify(AppBean.ID_NOTIFY_ONGOING, notice);
	}

	private void setNewMsgNotification() {
		// The previous new-message notification is cancelled before a new one is posted under the
		// same id.
		cancelNewMsgNotification();

		String title = getAppTitle();

		Intent intent = new Intent(this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(AppBean.ACTION_MAIN_NEWMESSAGE);
		Notification notice = AndroTool.createNotification(
				this, intent,
				R.drawable.statusicon_newmsg, null,
				title, getString(R.string.notification_newmsg), false);
		mNotifyMgr.notify(AppBean.ID_NOTIFY_NEWMESSAGE, notice);
	}

	// override
	@Override
	public void onCreate() {
		// The order matters: configuration loads before status because loadStatus reads mPPConfig.
		// The listeners reset only after the location manager and configuration are available,
		// because LocListenerImpl.reset reads both.
		super.onCreate();

		mAppBean = (AppBean)getApplication();

		mStatusPrefs = mAppBean.getStatusPreferences();
		mOptionPrefs = mAppBean.getOptionPreferences();
		mConfigPrefs = mAppBean.getConfigPreferences();
		mOpeptnPrefs = mAppBean.getOpeptnPreferences();
		{
			mPPUser = PPUser.loadPreference(mOptionPrefs);
			loadConfig();
			loadStatus();

			mOpePtnList = OpePtn.loadPreference(mOpeptnPrefs, this);
		}

		// static dbg
		{
			mAppBean.writeLog("----------------------------------");
			mAppBean.writeLog("mPPActiveMap.size(): " + mPPActiveMap.size());
			for (PPActive dat : mPPActiveMap.values()) {
				AppBean.d(dat.code + "=" + dat.name);
			}

			AppBean.d("----------------------------------");
			mAppBean.writeLog("mPPTransMap.size(): " + mPPTransMap.size());
			for (PPTransport dat : mPPTransMap.values()) {
				AppBean.d(dat.code + "=" + dat.name);
			}

			AppBean.d("----------------------------------");
			mAppBean.writeLog("mPPFacAttrMap.size(): " + mPPFacAttrMap.size());
			for (PPFacilityAttr dat : mPPFacAttrMap.values()) {
				AppBean.d(dat.code + "=" + dat.name);
			}

			AppBean.d("----------------------------------");
			mAppBean.writeLog("mPPUserFacMap.size(): " + mPPFacilityMap.size());
			for (PPFacility dat : mPPFacilityMap.values()) {
				AppBean.d(dat.id + "=" + dat.name);
			}

			AppBean.d("----------------------------------");
			mAppBean.writeLog("mPPMessageMap.size(): " + mPPMessageMap.size());
			for (PPMessage dat : mPPMessageMap.values()) {
				AppBean.d(dat.id + "=" + dat.msg);
			}

			AppBean.d("----------------------------------");
			mAppBean.writeLog("mPPCategoryMap.size(): " + mPPCategoryMap.size());
			for (PPCategory dat : mPPCategoryMap.values()) {
				AppBean.d(dat.code + "=" + dat.name);
			}
		}

		// The database connection is opened later, in innerStartBaseTask.
		mDbHelper = new DBHelper(this);

		mStatusReceiver = new StatusReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(mStatusReceiver, filter);
		mPowerStatus = 9;

		mNotifyMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		mLocMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		mSensorMgr = (SensorManager)getSystemService(Service.SENSOR_SERVICE);
		mConnMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		List<Sensor> sensorlist = mSensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (!sensorlist.isEmpty()) {
			mAccSensor = sensorlist.get(0);
		}
		sensorlist = mSensorMgr.getSensorList(Sensor.TYPE_ORIENTATION);
		if (!sensorlist.isEmpty()) {
			mAglSensor = sensorlist.get(0);
		}

		PackageManager packmgr = getPackageManager();
		try {
			mPackageInfo = packmgr.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException nfe) {
			AppBean.e("onCreate()", nfe);
		}

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only while an activity is attached.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TrackService.class.getName());

		mLocListener.reset();
		mAccListener.reset();
		mAglListener.reset();

		// Without an account, recording and posting stop, the reply is set to -11 so the
		// notification shows that error, and the registration screen opens.
		if (!isSetAccount()) {
			mStopRec = true;
			mStopConn = true;
			mLastServerReply = -11;
			setNotification();
			AndroTool.asyncToast(mHandler, getApplicationContext(), R.string.trackservice_postres_err_nouser, Toast.LENGTH_LONG);
			startActivity(createIntent(mLastServerReply));
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (isDoLoc()) {
			innerSetLocOnOff(true);
		}
		if (isDoAcc()) {
			innerSetAccOnOff(true);
		}
		if (isDoAgl()) {
			innerSetAglOnOff(true);
		}
		setNotification();

		innerStartBaseTask();
	}

	/**
	 * Power broadcasts set the ignition value stored with later fixes; screen on/off broadcasts
	 * are received but change nothing.
	 */
	public class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				mPowerStatus = 1;
			} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				mPowerStatus = 0;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mStatusReceiver != null) {
			unregisterReceiver(mStatusReceiver);
		}
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
		innerStopBaseTask();
		mPostTimer.cancel();
		innerSetLocOnOff(false);
		innerSetAccOnOff(false);
		innerSetAglOnOff(false);
		mNotifyMgr.cancel(AppBean.ID_NOTIFY_ONGOING);
		super.onDestroy();
	}

	/**
	 * Same-process binder: getService returns this service instance directly.
	 */
	public class TrackServiceBinder extends Binder {
		// for local service
		TrackService getService() {
			return TrackService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new TrackServiceBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
