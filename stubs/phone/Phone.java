/*
 * Stand-in for the phone that the app runs on. Robolectric hosts the app's classes; this class
 * does what Android does beyond that: the device state (location on, an ANDROID_ID, the
 * manifest's permissions, storage mounted, NFC, the sensors), the activity manager (starting what
 * the app asks for by its launch mode, results, the back stack, window focus), the services
 * (through PhoneContextImpl), location fixes and sensor events, the camera, the media store, NFC
 * tags, the launcher's shortcuts, the system's handler of uncaught exceptions, and the screen,
 * read as text or drawn to a PNG.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
	static Phone current;

	/** The phone's ANDROID_ID. */
	public static final String ANDROID_ID = "3f2a9c41d7e05b86";

	public final Application app;
	/** Intents that leave the app: the browser, the location settings, ... */
	public final List<Intent> outside = new ArrayList<Intent>();
	private int mOutsideShown = 0;
	/** What reached the system's handler of uncaught exceptions: each would have stopped the app. */
	public final List<Throwable> crashes = new ArrayList<Throwable>();

	private final ArrayList<Entry> mStack = new ArrayList<Entry>();
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final HashMap<ComponentName, ServiceController<? extends Service>> mServices =
			new HashMap<ComponentName, ServiceController<? extends Service>>();
	private final HashMap<ComponentName, IBinder> mBinders = new HashMap<ComponentName, IBinder>();
	private final HashSet<ComponentName> mStarted = new HashSet<ComponentName>();
	private final HashMap<ServiceConnection, ComponentName> mConnections = new HashMap<ServiceConnection, ComponentName>();
	private int mStartId = 0;

	private final Sensor mAccel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor mOrient = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	private double mLat = 35.011636;
	private double mLon = 135.768029;
	private double mStepLat = 0;
	private double mStepLon = 0;
	private float mAccuracy = 8f;
	private boolean mFixes = true;
	private long mNextFix = 0;
	private long mNextSensor = 0;

	/** One activity of the back stack. */
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;
		final Activity caller;
		boolean resumed;
		boolean stopped;

		Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
			this.caller = caller;
		}

		Activity activity() {
			return controller.get();
		}
	}

	Phone(Application app) {
		this.app = app;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		setLocationEnabled(true);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(mAccel);
		shadowOf(sensors).addSensor(mOrient);
		try {
			shadowOf(app).grantPermissions(app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				crashes.add(e);
				System.out.println("[phone] the app has stopped: " + e);
			}
		});
	}

	/** The phone of the running app. */
	public static Phone get() {
		return current;
	}

	// ------------------------------------------------------------------ device state

	public void setLocationEnabled(boolean on) {
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setLocationEnabled(on);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** Puts the phone at a place; fixes report it from the next second on. */
	public void moveTo(double lat, double lon) {
		mLat = lat;
		mLon = lon;
		mNextFix = 0;
	}

	/** Moves the phone by these degrees each second while it runs. */
	public void walk(double latPerSecond, double lonPerSecond) {
		mStepLat = latPerSecond;
		mStepLon = lonPerSecond;
	}

	/** Turns the location fixes that run() gives each second on or off, and sets their accuracy. */
	public void fixes(boolean on, float accuracy) {
		mFixes = on;
		mAccuracy = accuracy;
	}

	/** One location fix from a provider at the phone's place. */
	private void fix(String provider) {
		LocationManager lm = app.getSystemService(LocationManager.class);
		if (lm.isProviderEnabled(provider)) {
			Location loc = new Location(provider);
			loc.setLatitude(mLat);
			loc.setLongitude(mLon);
			loc.setAltitude(42);
			loc.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? mAccuracy : 60f);
			loc.setTime(System.currentTimeMillis());
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(loc);
		}
	}

	private void feed(long now) {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		if (now >= mNextSensor) {
			mNextSensor = now + 100;
			double t = now / 1000.0;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(mAccel).setTimestamp(now * 1000000L).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
					.setValues(new float[] { (float) (0.4 * Math.sin(t)), 0.3f, 9.7f }).build(), mAccel);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(mOrient).setTimestamp(now * 1000000L).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
					.setValues(new float[] { (float) ((t * 10) % 360), -4f, 2f }).build(), mOrient);
		}
		if (mFixes && now >= mNextFix) {
			if (mNextFix != 0) {
				mLat += mStepLat;
				mLon += mStepLon;
			}
			mNextFix = now + 1000;
			fix(LocationManager.GPS_PROVIDER);
			fix(LocationManager.NETWORK_PROVIDER);
		}
	}

	// ------------------------------------------------------------------ running

	/** Runs the phone for this long: the main looper, the activity manager, sensors and fixes. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			feed(now);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			settle();
			if (now >= end) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the phone until the condition holds; fails after the timeout. */
	public void until(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the phone waited " + timeoutMillis + " ms in vain\n" + screen());
			}
			run(50);
		}
	}

	/** Runs what is due on the main looper and in the activity manager, until nothing changes. */
	public void settle() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Entry top = top();
			if (top != null && top.activity().getWindow().getDecorView().isLayoutRequested()) {
				layout(top.activity().getWindow().getDecorView(), false);
			}
			boolean changed = false;
			ShadowActivity.IntentForResult next;
			while ((next = nextStart()) != null) {
				changed = true;
				top = top();
				dispatch(next.intent, next.requestCode, top != null ? top.activity() : null);
				shadowOf(Looper.getMainLooper()).idle();
			}
			for (Entry e : new ArrayList<Entry>(mStack)) {
				if (mStack.contains(e) && e.activity().isFinishing()) {
					finish(e, true, true);
					changed = true;
				}
			}
			if (!changed) {
				return;
			}
		}
	}

	private static Object instrumentation() {
		return Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
	}

	private ShadowActivity.IntentForResult nextStart() {
		Object instr = instrumentation();
		ShadowActivity.IntentForResult next = ReflectionHelpers.callInstanceMethod(instr, "getNextStartedActivityForResult");
		if (next != null) {
			ReflectionHelpers.callInstanceMethod(instr, "getNextStartedActivity");
		}
		return next;
	}

	// ------------------------------------------------------------------ activity manager

	/** The launcher starts the app. */
	public Activity launch() {
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
		return activity();
	}

	/** Something outside the app, such as a launcher, a share or a tag, starts one of its activities. */
	public void start(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dispatch(intent, -1, null);
		settle();
	}

	/** The activity on top, or null when the app shows nothing. */
	public Activity activity() {
		Entry top = top();
		return top != null ? top.activity() : null;
	}

	private Entry top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
	}

	private void dispatch(Intent intent, int requestCode, Activity caller) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri != null) {
				cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
		}
		if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
				camera(intent, requestCode, caller);
			} else {
				outside.add(intent);
			}
			return;
		}
		ActivityInfo info;
		Class<? extends Activity> cls;
		try {
			info = app.getPackageManager().getActivityInfo(cn, 0);
			cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Entry running = null;
		for (Entry e : mStack) {
			if (e.activity().getClass() == cls) {
				running = e;
			}
		}
		boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if (running != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || (singleTop && running == top()))) {
			while (top() != running) {
				finish(top(), false, false);
			}
			newIntent(running, intent);
			return;
		}
		Entry below = top();
		if (below != null && below.resumed) {
			below.controller.pause();
			below.resumed = false;
		}
		Entry e = new Entry(Robolectric.buildActivity(cls, intent), intent, requestCode, caller);
		mStack.add(e);
		e.controller.setup();
		e.resumed = true;
		focus(e);
		if (below != null && !below.stopped) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	private void newIntent(Entry e, Intent intent) {
		if (e.resumed) {
			e.controller.pause();
			e.resumed = false;
		}
		if (e.stopped) {
			e.controller.restart();
			e.stopped = false;
		}
		e.controller.newIntent(intent);
		e.controller.resume();
		e.resumed = true;
		focus(e);
	}

	/** Lays the window out, then gives it focus, as a phone does when an activity comes up. */
	private void focus(Entry e) {
		layout(e.activity().getWindow().getDecorView(), false);
		e.controller.windowFocusChanged(true);
	}

	/** Ends an activity; the one below comes back unless another activity is to come up instead. */
	private void finish(Entry e, boolean result, boolean resumeBelow) {
		boolean wasTop = e == top();
		if (e.resumed) {
			e.controller.pause();
			e.resumed = false;
		}
		mStack.remove(e);
		Entry below = wasTop ? top() : null;
		if (below != null && below.stopped) {
			below.controller.restart();
			below.stopped = false;
		}
		if (result && e.requestCode >= 0 && e.caller != null && !e.caller.isDestroyed()) {
			ShadowActivity done = shadowOf(e.activity());
			shadowOf(e.caller).receiveResult(e.intent, done.getResultCode(), done.getResultIntent());
		}
		if (resumeBelow && below != null && !below.resumed && !below.activity().isFinishing()) {
			below.controller.resume();
			below.resumed = true;
			focus(below);
		}
		if (!e.stopped) {
			e.controller.stop();
		}
		e.controller.destroy();
	}

	// ------------------------------------------------------------------ services

	void startService(final Intent intent) {
		mMain.post(new Runnable() {
			@Override
			public void run() {
				ComponentName cn = intent.getComponent();
				service(cn, intent).startCommand(0, ++mStartId);
				mStarted.add(cn);
			}
		});
	}

	boolean stopService(final Intent intent) {
		final ComponentName cn = intent.getComponent();
		boolean running = mServices.containsKey(cn);
		mMain.post(new Runnable() {
			@Override
			public void run() {
				mStarted.remove(cn);
				stopIfUnused(cn);
			}
		});
		return running;
	}

	boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
		final ComponentName cn = intent.getComponent();
		if (!mServices.containsKey(cn) && (flags & Context.BIND_AUTO_CREATE) == 0) {
			return false;
		}
		mConnections.put(conn, cn);
		mMain.post(new Runnable() {
			@Override
			public void run() {
				if (mConnections.get(conn) == cn) {
					service(cn, intent);
					if (!mBinders.containsKey(cn)) {
						mBinders.put(cn, mServices.get(cn).get().onBind(intent));
					}
					conn.onServiceConnected(cn, mBinders.get(cn));
				}
			}
		});
		return true;
	}

	void unbindService(ServiceConnection conn) {
		final ComponentName cn = mConnections.remove(conn);
		mMain.post(new Runnable() {
			@Override
			public void run() {
				stopIfUnused(cn);
			}
		});
	}

	private ServiceController<? extends Service> service(ComponentName cn, Intent intent) {
		ServiceController<? extends Service> controller = mServices.get(cn);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			mServices.put(cn, controller);
			controller.create();
		}
		return controller;
	}

	private void stopIfUnused(ComponentName cn) {
		if (cn != null && mServices.containsKey(cn) && !mStarted.contains(cn) && !mConnections.containsValue(cn)) {
			mBinders.remove(cn);
			mServices.remove(cn).destroy();
		}
	}

	/** The running service of this class, or null. */
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = mServices.get(new ComponentName(app, cls));
		return controller != null ? cls.cast(controller.get()) : null;
	}

	// ------------------------------------------------------------------ touch and keys

	/** The topmost shown dialog, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The view with this id in the topmost window. */
	public View view(int id) {
		Dialog d = dialog();
		View v = d != null ? d.findViewById(id) : null;
		if (v == null && activity() != null) {
			v = activity().findViewById(id);
		}
		return v;
	}

	/** A finger's tap at the middle of the view with this id; a view that is not there, or off, cannot be tapped. */
	public void click(int id) {
		View v = view(id);
		if (v == null || !v.isShown() || !v.isEnabled()) {
			throw new AssertionError("no view to tap: " + id + "\n" + screen());
		}
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	public void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** Presses a button of the topmost dialog, such as DialogInterface.BUTTON_POSITIVE. */
	public void button(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		settle();
	}

	/** Opens the options menu of the top activity and picks an item; false if it is off. */
	public boolean menu(int itemId) {
		Activity a = activity();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		boolean on = menu.findItem(itemId) != null && menu.findItem(itemId).isEnabled();
		if (on) {
			a.onOptionsItemSelected(menu.findItem(itemId));
		}
		settle();
		return on;
	}

	/** A tap on a row of the list in the topmost window. */
	public void row(int position) {
		ListView list = list();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		settle();
	}

	/** A long press on a row of the list in the topmost window. */
	public void longRow(int position) {
		ListView list = list();
		ReflectionHelpers.callInstanceMethod(list, "performLongPress",
				ReflectionHelpers.ClassParameter.from(View.class, list.getChildAt(position - list.getFirstVisiblePosition())),
				ReflectionHelpers.ClassParameter.from(int.class, position),
				ReflectionHelpers.ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
		settle();
	}

	private ListView list() {
		Dialog d = dialog();
		View root = d != null ? layout(d.getWindow().getDecorView(), true)
				: layout(activity().getWindow().getDecorView(), false);
		ListView list = find(root, ListView.class);
		if (list == null) {
			throw new AssertionError("no list to tap\n" + screen());
		}
		return list;
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v) && v.isShown()) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void back() {
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
		} else {
			activity().onBackPressed();
		}
		settle();
	}

	/** A tap at (x, y) of the view. */
	public void tap(View v, float x, float y) {
		drag(v, x, y, 0, 0);
	}

	/** A finger put down at (x, y) of the view, moved by (dx, dy) in a few steps, and lifted. */
	public void drag(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4 && (dx != 0 || dy != 0); i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		settle();
	}

	// ------------------------------------------------------------------ camera, gallery, NFC, launcher

	/** The camera takes a picture (a sun in a blue sky) into a JPEG file. */
	public File photo(File file) {
		Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(0xFF3070B0);
		Paint paint = new Paint();
		paint.setColor(0xFFF0C040);
		canvas.drawCircle(160, 120, 60, paint);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	private void camera(Intent intent, int requestCode, Activity caller) {
		photo(new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		if (caller != null && requestCode >= 0) {
			for (Entry e : mStack) {
				if (e.activity() == caller && Settings.Global.getInt(app.getContentResolver(),
						Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0) {
					// "Don't keep activities": the screen behind the camera is destroyed, and made
					// again from its saved state when the camera returns.
					e.controller.recreate();
					focus(e);
					caller = e.activity();
				}
			}
			shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent());
		}
	}

	/** The gallery enters a JPEG file into the media store and shares it with the app. */
	public void share(File jpeg) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, jpeg.getPath());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
	}

	/** A tag touched to the phone: to the activity that asked for tags, else by its NDEF message. */
	public void touch(NfcTag nfcTag) {
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
		Tag tag = nfcTag.tag();
		Entry top = top();
		PendingIntent dispatch = nfc.getIntent();
		if (dispatch != null && top != null && top.resumed && nfc.getEnabledActivity() == top.activity()) {
			try {
				dispatch.send(app, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
						.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId()));
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
			settle();
		} else if (nfcTag.getMessage() != null) {
			start(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
					.setType(nfcTag.getMessage().getRecords()[0].toMimeType())
					.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId())
					.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { nfcTag.getMessage() }));
		}
	}

	/** The home screen shortcuts that the app asked the launcher to put. */
	public List<Intent> shortcuts() {
		List<Intent> list = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				list.add(i);
			}
		}
		return list;
	}

	/** A tap on a home screen shortcut. */
	public void open(Intent shortcut) {
		start((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
	}

	// ------------------------------------------------------------------ screen

	/** What the screen shows, as text: the top activity, its dialogs, the last toast, the status bar and what left the app since. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity a = activity();
		if (a == null) {
			sb.append("(the app shows nothing)\n");
		} else {
			sb.append('[').append(a.getClass().getSimpleName()).append("] ").append(a.getTitle()).append('\n');
			describe(layout(a.getWindow().getDecorView(), false), sb);
		}
		Dialog d = dialog();
		if (d != null) {
			sb.append("[dialog]\n");
			describe(layout(d.getWindow().getDecorView(), true), sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			sb.append("[status] ").append(shadowOf(n).getContentTitle()).append(": ")
					.append(shadowOf(n).getContentText()).append('\n');
		}
		for (; mOutsideShown < outside.size(); mOutsideShown++) {
			Intent i = outside.get(mOutsideShown);
			sb.append("[outside] ").append(i.getAction()).append(i.getData() != null ? " " + i.getData() : "").append('\n');
		}
		return sb.toString();
	}

	private void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String off = v.isEnabled() ? "" : " (off)";
		if (v instanceof EditText) {
			sb.append("  [").append(((EditText) v).getText()).append("]\n");
		} else if (v instanceof CheckBox) {
			sb.append(((CheckBox) v).isChecked() ? "  [x] " : "  [ ] ").append(((CheckBox) v).getText()).append(off).append('\n');
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			boolean button = v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView);
			sb.append(button ? "  <" : "  ").append(((TextView) v).getText()).append(button ? ">" : "").append(off).append('\n');
		} else if (v instanceof ImageView && v.getContentDescription() != null) {
			sb.append("  <").append(v.getContentDescription()).append(">").append(off).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private View layout(View root, boolean dialog) {
		int w = app.getResources().getDisplayMetrics().widthPixels;
		int h = app.getResources().getDisplayMetrics().heightPixels;
		int mode = dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
		root.measure(View.MeasureSpec.makeMeasureSpec(dialog ? w - 32 : w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
		int x = (w - root.getMeasuredWidth()) / 2;
		int y = (h - root.getMeasuredHeight()) / 2;
		root.layout(x, y, x + root.getMeasuredWidth(), y + root.getMeasuredHeight());
		return root;
	}

	/** Draws the screen, with a shown dialog over the activity, to a PNG file. */
	public void png(File file) {
		int w = app.getResources().getDisplayMetrics().widthPixels;
		int h = app.getResources().getDisplayMetrics().heightPixels;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.BLACK);
		if (activity() != null) {
			layout(activity().getWindow().getDecorView(), false).draw(canvas);
		}
		Dialog d = dialog();
		if (d != null) {
			canvas.drawColor(0x80000000);
			View dv = layout(d.getWindow().getDecorView(), true);
			canvas.save();
			canvas.translate(dv.getLeft(), dv.getTop());
			dv.draw(canvas);
			canvas.restore();
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
