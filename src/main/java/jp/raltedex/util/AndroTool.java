/*
 * Static helpers for Android apps: waiting, rectangle math, date formatting and parsing, toasts
 * posted through a Handler, device and account lookups, preferences stored as strings,
 * notifications, location-provider checks, slide animations, display queries and alert dialogs.
 * The class keeps no mutable state; its only fields are the direction constants. Many methods are
 * overloads that delegate: formatdate by type code calls the pattern form, the short
 * showAlertDialog forms pass a null listener or a true cancelable flag to longer ones, and the
 * resource-id dialog path goes through createAlertDialog.
 */
package jp.raltedex.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.raltedex.lib.R;

public final class AndroTool {

    /**
     * Direction codes for slideOut and slideIn; any other value makes them throw
     * IllegalArgumentException.
     */
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_UP = 2;
    public static final int DIRECTION_DOWN = 3;

    /**
     * Sleeps for the given milliseconds. An interrupt ends the sleep early and is swallowed, and
     * the thread's interrupted status is left cleared, as Thread.sleep clears it when it throws.
     */
    public static void silentSleep(long waitmillis){
        try{
            Thread.sleep(waitmillis);
        }catch(InterruptedException e){}
    }

    /**
     * Grows the rectangle by deltaX on the left and right and by deltaY on the top and bottom, so
     * the width grows by twice deltaX; negative deltas shrink it. Each edge is cast to int on its
     * own, truncating toward zero: with deltaX 2.5, left 10 becomes 7 (from 7.5) and right 20
     * becomes 22 (from 22.5).
     */
    public static void inflateRect(Rect rect, float deltaX, float deltaY) {
        rect.left = (int)(rect.left - deltaX);
        rect.right = (int)(rect.right + deltaX);
        rect.top = (int)(rect.top - deltaY);
        rect.bottom = (int)(rect.bottom + deltaY);
    }

    /**
     * Builds a fresh SimpleDateFormat on each call, so no formatter is shared between threads; it
     * uses the default locale and time zone, and an invalid pattern throws
     * IllegalArgumentException.
     */
    public static String formatdate(long timemillis, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(timemillis));
    }

    /**
     * Maps a type code to a fixed pattern: 0 gives a dash-separated date with seconds, 1 gives
     * digits only down to the second, and 2 gives the date alone. The value -1 and any unknown
     * code give the slash-separated date with seconds.
     */
    public static String formatdate(long timemillis, int type) {
        String pattern;
        switch(type) {
        case -1:
            pattern = "yyyy/MM/dd HH:mm:ss";
            break;
        case 0:
            pattern = "yyyy-MM-dd HH:mm:ss";
            break;
        case 1:
            pattern = "yyyyMMddHHmmss";
            break;
        case 2:
            pattern = "yyyyMMdd";
            break;
        default:
            pattern = "yyyy/MM/dd HH:mm:ss";
            break;
        }
        return formatdate(timemillis, pattern);
    }

    /**
     * Appends the millisecond remainder to the type-coded date with no separator. For example,
     * 1234567 ms yields a remainder of 567, which is passed through StringTool.padChar with width
     * 3 and '0' before being added.
     */
    public static String formatdate_millis(long timemillis, int type) {
        String strdate = formatdate(timemillis, type);
        long millis = timemillis % 1000L;
        return strdate + StringTool.padChar(Long.toString(millis), 3, '0');
    }

    /**
     * Returns epoch milliseconds for text matching the pattern, or -1 when parsing throws
     * ParseException.
     */
    public static long convStrToMillis(String strdate, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        long millis = -1L;
        try {
            millis = sdf.parse(strdate).getTime();
        } catch(ParseException e) {}
        return millis;
    }

    /**
     * Runs the toast on the handler's thread, so callers on a background thread can show one. ctx,
     * resid and dur are captured by the Runnable and used only when it runs, not when this method
     * is called.
     */
    public static void asyncToast(
        Handler handler,
        final Context ctx,
        final int resid,
        final int dur)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, resid, dur).show();
            }
        });
    }

    /**
     * Same as the resource overload above, but with literal text.
     */
    public static void asyncToast(
        Handler handler,
        final Context ctx,
        final String text,
        final int dur)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, dur).show();
            }
        });
    }

    /**
     * Asks TelephonyManager for its device identifier; the call needs the phone-state permission
     * at runtime.
     */
    public static String getDeviceId(ContextWrapper ctx) {
        TelephonyManager telmgr =
            (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return telmgr.getDeviceId();
    }

    /**
     * Collects the names of all accounts of type "com.google". When there are none it returns null
     * rather than an empty array, so callers must check for null.
     */
    public static String[] getGmails(Context ctx) {
        String[] gmails = null;
        Account[] accounts =
            AccountManager.get(ctx).getAccountsByType("com.google");
        if(accounts != null && accounts.length > 0) {
            gmails = new String[accounts.length];
            for(int idx = 0; idx < accounts.length; idx ++) {
                gmails[idx] = accounts[idx].name;
            }
        }
        return gmails;
    }

    /**
     * Reads an int stored as text, as putStrPreferenceFromInt writes it. A missing key returns
     * defaultVal, while a stored value that is not an integer throws NumberFormatException.
     */
    public static int getStrPreferenceAsInt(SharedPreferences pref, String key, int defaultVal) {
        String strval = pref.getString(key, null);
        if(strval != null) {
            defaultVal = Integer.parseInt(strval);
        }
        return defaultVal;
    }

    /**
     * Stores the int as decimal text so getStrPreferenceAsInt can read it back; the caller must
     * still commit or apply the editor.
     */
    public static void putStrPreferenceFromInt(Editor editor, String key, int val)
    {
        editor.putString(key, String.valueOf(val));
    }

    /**
     * Double counterpart of getStrPreferenceAsInt: "2.5" gives 2.5, a missing key gives
     * defaultVal, and non-numeric text throws NumberFormatException.
     */
    public static double getStrPreferenceAsDouble(SharedPreferences pref, String key, double defaultVal) {
        String strval = pref.getString(key, null);
        if(strval != null) {
            defaultVal = Double.parseDouble(strval);
        }
        return defaultVal;
    }

    /**
     * String.valueOf writes, for example, 2.5 as "2.5", which Double.parseDouble in
     * getStrPreferenceAsDouble reads back to the same double.
     */
    public static void putStrPreferenceFromDouble(Editor editor, String key, double val)
    {
        editor.putString(key, String.valueOf(val));
    }

    /**
     * Wraps the intent in an activity PendingIntent with request code 0 and no flags, then builds
     * the notification through the PendingIntent overload.
     */
    public static Notification createNotification(
        Context ctx,
        Intent intent,
        int iconId,
        String ticker,
        String title,
        String text,
        boolean ongoing)
    {
        PendingIntent pintent =
            PendingIntent.getActivity(ctx, 0, intent, 0);
        return createNotification(ctx, pintent, iconId, ticker, title, text, ongoing);
    }

    /**
     * Stamps the notification with the current time. When ongoing is true, flags is assigned
     * FLAG_ONGOING_EVENT alone rather than OR-ed in; otherwise flags keeps its default.
     */
    public static Notification createNotification(
        Context ctx,
        PendingIntent pintent,
        int iconId,
        String ticker,
        String title,
        String text,
        boolean ongoing)
    {
        Notification notify = new Notification(iconId, ticker, System.currentTimeMillis());
        if(ongoing) {
            notify.flags = Notification.FLAG_ONGOING_EVENT;
        }
        notify.setLatestEventInfo(ctx, title, text, pintent);
        return notify;
    }

    /**
     * True when the allowed-location-providers setting contains the text "gps" anywhere in it.
     */
    public static boolean checkGpsEnable(ContentResolver resolver) {
        final String key = Settings.Secure.LOCATION_PROVIDERS_ALLOWED;
        String providers = Settings.Secure.getString(resolver, key);
        return (providers.indexOf("gps") != -1);
    }

    /**
     * A provider that is not asked for counts as enabled, so with both flags false the result is
     * true. With both flags true, "gps,network" passes but "gps" alone fails.
     */
    public static boolean checkLocationEnable(
        ContentResolver resolver,
        boolean checkgps,
        boolean checknetwork)
    {
        final String key = Settings.Secure.LOCATION_PROVIDERS_ALLOWED;
        String providers = Settings.Secure.getString(resolver, key);

        boolean gpsenable = true;
        if(checkgps) {
            gpsenable = (providers.indexOf("gps") != -1);
        }

        boolean netenable = true;
        if(checknetwork) {
            netenable = (providers.indexOf("network") != -1);
        }

        return (gpsenable && netenable);
    }

    /**
     * Sets the view INVISIBLE first, then starts a translation from its position to one full width
     * or height away in the given direction. Before layout, the width and height are 0, so there
     * is no movement. The returned Animation lets the caller attach a listener.
     */
    public static Animation slideOut(View view, int direction, long duration) {
        view.setVisibility(View.INVISIBLE);

        Animation anim;
        switch(direction) {
        case AndroTool.DIRECTION_LEFT:
            anim = new TranslateAnimation(0, -view.getWidth(), 0, 0);
            break;
        case AndroTool.DIRECTION_RIGHT:
            anim = new TranslateAnimation(0, view.getWidth(), 0, 0);
            break;
        case AndroTool.DIRECTION_UP:
            anim = new TranslateAnimation(0, 0, 0, -view.getHeight());
            break;
        case AndroTool.DIRECTION_DOWN:
            anim = new TranslateAnimation(0, 0, 0, view.getHeight());
            break;
        default:
            // Thrown after the visibility change, so a bad direction still leaves the view
            // invisible.
            throw new IllegalArgumentException(Integer.toString(direction));
        }
        anim.setDuration(duration);
        view.startAnimation(anim);
        return anim;
    }

    /**
     * Mirror of slideOut: makes the view visible and translates it from one width or height beyond
     * the named side back to its place, so DIRECTION_LEFT enters from the left.
     */
    public static Animation slideIn(View view, int direction, long duration) {
        view.setVisibility(View.VISIBLE);

        Animation anim;
        switch(direction) {
        case AndroTool.DIRECTION_LEFT:
            anim = new TranslateAnimation(-view.getWidth(), 0, 0, 0);
            break;
        case AndroTool.DIRECTION_RIGHT:
            anim = new TranslateAnimation(view.getWidth(), 0, 0, 0);
            break;
        case AndroTool.DIRECTION_UP:
            anim = new TranslateAnimation(0, 0, -view.getHeight(), 0);
            break;
        case AndroTool.DIRECTION_DOWN:
            anim = new TranslateAnimation(0, 0, view.getHeight(), 0);
            break;
        default:
            // As in slideOut, a bad direction still leaves the visibility already changed, here to
            // VISIBLE.
            throw new IllegalArgumentException(Integer.toString(direction));
        }
        anim.setDuration(duration);
        view.startAnimation(anim);
        return anim;
    }

    /**
     * @return display rotation in degrees
     */
    public static int getDisplayRotation(Activity act) {
        // The display reports a Surface.ROTATION_* code, not degrees; the switch converts each
        // code to degrees and treats any unknown value as 0.
        int rotation =
            act.getWindowManager().getDefaultDisplay().getOrientation();
        switch(rotation) {
        case Surface.ROTATION_90:
            rotation = 90;
            break;
        case Surface.ROTATION_180:
            rotation = 180;
            break;
        case Surface.ROTATION_270:
            rotation = 270;
            break;
        case Surface.ROTATION_0:
        default:
            rotation = 0;
            break;
        }
        return rotation;
    }

    /**
     * The dialog is cancelable only when listener is null. With a listener, back does not close
     * it, so the OK button, which runs the listener, is how the user leaves.
     */
    public static void showAlertDialog(
        Context ctx,
        int title_id,
        int message_id,
        OnClickListener listener)
    {
        new AlertDialog.Builder(ctx)
        .setTitle(title_id)
        .setMessage(message_id)
        .setPositiveButton(android.R.string.ok, listener)
        .setCancelable(listener == null)
        .create().show();
    }

    /**
     * Passes a null listener, so the dialog is cancelable and OK just closes it.
     */
    public static void showAlertDialog(Context ctx, int title_id, int message_id) {
        showAlertDialog(ctx, title_id, message_id, null);
    }

    /**
     * Literal-text form of the resource-id dialog above, with the same cancelable rule.
     */
    public static void showAlertDialog(
        Context ctx,
        String title,
        String message,
        OnClickListener listener)
    {
        new AlertDialog.Builder(ctx)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setCancelable(listener == null)
        .create().show();
    }

    public static void showAlertDialog(Context ctx, String title, String message) {
        showAlertDialog(ctx, title, message, null);
    }

    /**
     * Defaults cancelable to true, so both back and the negative button reach cancelListener.
     */
    public static void showAlertDialog(
        Context ctx,
        String title,
        String message,
        String okLabel,
        String cancelLabel,
        OnClickListener okListener,
        OnCancelListener cancelListener)
    {
        showAlertDialog(ctx, title, message, okLabel, cancelLabel, okListener, cancelListener, true);
    }

    /**
     * The negative button cancels the dialog, so cancelListener runs both for that button and for
     * back when cancelable is true.
     */
    public static void showAlertDialog(
        Context ctx,
        String title,
        String message,
        String okLabel,
        String cancelLabel,
        OnClickListener okListener,
        OnCancelListener cancelListener,
        boolean cancelable)
    {
        // With cancelable false, back is blocked, but dialog.cancel() from the negative button
        // still fires cancelListener.
        new AlertDialog.Builder(ctx)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(okLabel, okListener)
        .setNegativeButton(cancelLabel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
        .setOnCancelListener(cancelListener)
        .setCancelable(cancelable)
        .create().show();
    }

    /**
     * Resource-id version that defaults cancelable to true.
     */
    public static void showAlertDialog(
        Context ctx,
        int title_id,
        int message_id,
        int positive_id,
        int negative_id,
        OnClickListener okListener,
        OnCancelListener cancelListener)
    {
        showAlertDialog(ctx, title_id, message_id, positive_id, negative_id, okListener, cancelListener, true);
    }

    /**
     * Builds the dialog through createAlertDialog and shows it at once; call createAlertDialog
     * directly to hold the dialog before showing it.
     */
    public static void showAlertDialog(
        Context ctx,
        int title_id,
        int message_id,
        int positive_id,
        int negative_id,
        OnClickListener okListener,
        OnCancelListener cancelListener,
        boolean cancelable)
    {
        AlertDialog dialog = createAlertDialog(ctx, title_id, message_id, positive_id, negative_id, okListener, cancelListener, cancelable);
        dialog.show();
    }

    /**
     * Returns the dialog unshown. The negative button calls cancel(), so cancelListener handles
     * that button as well as back when the dialog is cancelable.
     */
    public static AlertDialog createAlertDialog(
        Context ctx,
        int title_id,
        int message_id,
        int positive_id,
        int negative_id,
        OnClickListener okListener,
        OnCancelListener cancelListener,
        boolean cancelable)
    {
        return new AlertDialog.Builder(ctx)
        .setTitle(title_id)
        .setMessage(message_id)
        .setPositiveButton(positive_id, okListener)
        .setNegativeButton(negative_id, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
        .setOnCancelListener(cancelListener)
        .setCancelable(cancelable)
        .create();
    }

    /**
     * Returns the field's text, or null when it is empty, so callers need only test for null.
     */
    public static String getTextFromEdit(EditText edit) {
        String ret = edit.getEditableText().toString();
        if(ret == null || ret.length() <= 0) {
            ret = null;
        }
        return ret;
    }

    /**
     * Fills a new DisplayMetrics from the activity's default display on each call; nothing is
     * cached.
     */
    public static DisplayMetrics getDisplayMetrics(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Scale factor from dp to pixels: for example, 1.5 means one dp is drawn as 1.5 pixels.
     */
    public static float getDensity(Activity act) {
        return getDisplayMetrics(act).density;
    }

    /**
     * @return the inflated view and its check box
     */
    public static View[] createCheckBoxViewForAlertDialog(Context ctx, String message, String chkmessage, boolean chkstatus) {
        // Inflates with no parent so the view can be handed to a dialog through setView. Element 1
        // of the returned array is the CheckBox, which the caller casts back to read the checked
        // state.
        View view = LayoutInflater.from(ctx).inflate(R.layout.alert_chkbox, null);
        TextView txtmsg = (TextView)view.findViewById(R.id.alert_chkbox_msg);
        CheckBox chkbox = (CheckBox)view.findViewById(R.id.alert_chkbox_chk);
        txtmsg.setText(message);
        chkbox.setText(chkmessage);
        chkbox.setChecked(chkstatus);
        return new View[] { view, chkbox };
    }

    /**
     * Shows a custom view above an OK button. Here the dialog is cancelable only when
     * cancelListener is non-null, whereas the message overloads base it on the click listener.
     */
    public static void showAlertDialog(Context ctx, String title, View view, OnClickListener clickListener, OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setCancelable(cancelListener != null);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
}
