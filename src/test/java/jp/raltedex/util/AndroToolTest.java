/*
 * Calls the AndroTool helpers directly on a bare activity and the app's preferences. The first
 * test covers date formatting, string-stored numbers in preferences, slide animations, an alert
 * dialog's click and a checkbox dialog body. The second covers failing input: unparseable dates,
 * non-numeric preferences and an unknown slide direction, plus the location check, ongoing
 * notification flags and dismissing a dialog with back.
 */
package jp.raltedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class AndroToolTest {
	/**
	 * JUnit makes a new test instance per test method, so each test gets its own freshly set-up
	 * activity.
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void datesPreferencesAnimationsAndDialogs() {
		// Adding 42 ms shows the difference between the formats: formatdate with 0 drops the
		// milliseconds, while formatdate_millis with 1 appends them as three digits,
		// 20261218090507 then 042.
		long msec = AndroTool.convStrToMillis("2026-12-18 09:05:07", "yyyy-MM-dd HH:mm:ss") + 42;
		assertEquals("2026-12-18 09:05:07", AndroTool.formatdate(msec, 0));
		assertEquals("20261218090507042", AndroTool.formatdate_millis(msec, 1));

		SharedPreferences prefs = Phone.get().app.getSharedPreferences("t", 0);
		SharedPreferences.Editor ed = prefs.edit();
		// The int and the double are stored as strings and parsed back on read; a key that is
		// absent gives the default, here 2.
		AndroTool.putStrPreferenceFromInt(ed, "i", 24);
		AndroTool.putStrPreferenceFromDouble(ed, "d", 35.011636);
		ed.commit();
		assertEquals(24, AndroTool.getStrPreferenceAsInt(prefs, "i", 2));
		assertEquals(35.011636, AndroTool.getStrPreferenceAsDouble(prefs, "d", 0), 0);
		assertEquals(2, AndroTool.getStrPreferenceAsInt(prefs, "none", 2));

		View view = new View(mActivity);
		// slideOut returns the TranslateAnimation it started and leaves the view INVISIBLE;
		// slideIn makes it VISIBLE with a 300 duration.
		assertTrue(AndroTool.slideOut(view, AndroTool.DIRECTION_LEFT, 300) instanceof TranslateAnimation);
		assertEquals(View.INVISIBLE, view.getVisibility());
		AndroTool.slideIn(view, AndroTool.DIRECTION_UP, 300);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(300, view.getAnimation().getDuration());

		final AtomicInteger clicked = new AtomicInteger();
		AndroTool.showAlertDialog(mActivity, android.R.string.dialog_alert_title, android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clicked.set(which);
					}
				});
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click is delivered through the main looper, so the phone is settled before the
		// listener's value is read.
		Phone.get().settle();
		assertEquals(DialogInterface.BUTTON_POSITIVE, clicked.get());

		// The returned array holds the message view at index 0 and the checkbox at index 1, with
		// the checked state given as the last argument.
		View[] views = AndroTool.createCheckBoxViewForAlertDialog(mActivity, "message", "do not ask again", true);
		assertEquals("message", ((TextView) views[0].findViewById(jp.raltedex.lib.R.id.alert_chkbox_msg)).getText().toString());
		assertEquals("do not ask again", ((CheckBox) views[1]).getText().toString());
		assertTrue(((CheckBox) views[1]).isChecked());
	}

	@Test
	public void rulesTheHelpersKeep() {
		// A date that does not parse gives -1 instead of an exception.
		assertEquals(-1, AndroTool.convStrToMillis("not a date", "yyyy"));
		SharedPreferences prefs = Phone.get().app.getSharedPreferences("t", 0);
		prefs.edit().putString("bad", "x").commit();
		try {
			// A stored text that is not a number gives NumberFormatException; the default 1 is not
			// used in that case.
			AndroTool.getStrPreferenceAsInt(prefs, "bad", 1);
			fail("a stored text that is no number");
		} catch (NumberFormatException expected) {
		}
		try {
			// 9 is not one of the DIRECTION_ constants, so slideIn must reject it.
			AndroTool.slideIn(new View(mActivity), 9, 100);
			fail("an unknown direction");
		} catch (IllegalArgumentException expected) {
		}

		assertTrue(AndroTool.checkLocationEnable(mActivity.getContentResolver(), true, true));
		Phone.get().setLocationEnabled(false);
		// With location off, the check with both flags true fails, while with both flags false it
		// still passes.
		assertFalse(AndroTool.checkLocationEnable(mActivity.getContentResolver(), true, true));
		assertTrue(AndroTool.checkLocationEnable(mActivity.getContentResolver(), false, false));

		Notification ongoing = AndroTool.createNotification(mActivity, new Intent(), 0, null, "t", "x", true);
		// An ongoing notification must carry FLAG_ONGOING_EVENT and no other flag, since flags is
		// compared as a whole.
		assertEquals(Notification.FLAG_ONGOING_EVENT, ongoing.flags);

		AndroTool.showAlertDialog(mActivity, android.R.string.dialog_alert_title, android.R.string.ok, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// With a null listener the dialog can still be closed with back.
		ShadowDialog.getLatestDialog().onBackPressed();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
