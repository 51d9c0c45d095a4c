/*
 * Checks main menu actions after signing in. A pattern is written to an NFC tag and redone when
 * the tag is touched again. The my page link opens in the browser with a token the server checks.
 * The about dialog shows counts and the version. The message item clears its notification, and
 * exit stops the service along with its status notification.
 */
package jp.raltedex.pp09.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.raltedex.pp09.client.beans.OpePtn;
import phone.NfcTag;
import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class MainMenuTest {
	@Test
	public void patternWrittenToATagIsRedoneWhenTheTagIsScanned() {
		final Phone phone = Fixture.signedIn("nfc00001");
		TrackService service = phone.service(TrackService.class);
		service.addOpePattern(OpePtn.getInstance(phone.app, OpePtn.OPE_DEP, service.getTransportMap().get("taxi"),
				null, service.getFacilityMap().get("90001"), null, null));
		phone.menu(R.id.main_menuitem_opeptn);
		// A long press opens the pattern's menu, and row 3 of that menu leads to the tag writing
		// screen.
		phone.longRow(0);
		phone.row(3);
		assertTrue(phone.activity() instanceof WritePtn);
		NfcTag tag = new NfcTag();
		// The first touch writes the pattern to the tag and returns to Main; the record carries
		// the app's own MIME type.
		phone.touch(tag);
		assertTrue(phone.activity() instanceof Main);
		assertEquals("application/x-pp09-opeptn", tag.getMessage().getRecords()[0].toMimeType());

		// A second touch of the written tag runs the pattern, sending one departure by taxi from
		// facility 90001.
		phone.touch(tag);
		assertTrue(Fixture.sent(phone, "OPE", "nfc00001", 1).get(0)
				.endsWith(" posst=1 trans=taxi act=null fac=90001 dest=null comment=null"));
	}

	@Test
	public void myPageOpensInTheBrowserWithATokenTheServerTakes() throws Exception {
		Phone phone = Fixture.signedIn("page0001");
		phone.view(R.id.main_img_trans).performLongClick();
		phone.settle();
		phone.button(DialogInterface.BUTTON_POSITIVE);
		phone.menu(R.id.main_menuitem_mypage);
		// phone.outside collects the intents the app sends to other apps; after these steps it
		// holds two, and the browser intent is the second.
		assertEquals(2, phone.outside.size());
		Intent browser = phone.outside.get(1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri url = browser.getData();
		assertEquals("page0001", url.getQueryParameter("l"));
		assertEquals(200, ((HttpURLConnection) new URL(url.toString()).openConnection()).getResponseCode());
		// Replacing only the t parameter makes the server answer 403, while the unchanged link
		// gets 200.
		String forged = url.toString().replace("t=" + url.getQueryParameter("t"), "t=x");
		assertEquals(403, ((HttpURLConnection) new URL(forged).openConnection()).getResponseCode());
	}

	@Test
	public void aboutShowsTheVersionAndTheStoredCounts() {
		Phone phone = Fixture.signedIn("about001");
		TrackService service = phone.service(TrackService.class);
		service.setOperation((short) 1, null, null, null, null, new com.google.android.maps.GeoPoint(35000000, 135700000));
		phone.menu(R.id.main_menuitem_about);
		String message = ((TextView) phone.dialog().findViewById(android.R.id.message)).getText().toString();
		// The message is formatted with 7, 8 and 9 in three number slots, and every 7, 8 or 9 is
		// then turned into \d+, so any count matches there. The last two values, 0 and 1, must
		// appear as given.
		String counts = phone.app.getString(R.string.dlgabt_txt_message, 7, 8, 9, 0, 1).replaceAll("[789]", "\\\\d+");
		assertTrue(message, message.matches(counts));
		assertTrue(phone.screen().contains("PP09 移動記録 バージョン 1.0.9"));
	}

	@Test
	public void messageClearsItsNotificationAndExitStopsTheService() {
		Phone phone = Fixture.signedIn("exit0001");
		NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
		// After sign-in, notification 1 carries the new message note; notification 0 is the
		// service's status, which Fixture.status also reads.
		assertEquals(phone.app.getString(R.string.notification_newmsg),
				shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		assertTrue(phone.menu(R.id.main_menuitem_message));
		assertNull(shadowOf(nm).getNotification(1));
		assertTrue(Fixture.text(phone, R.id.main_txt_message).contains("移動のたびに出発と到着を記録してください"));

		phone.menu(R.id.main_menuitem_exit);
		assertNull(phone.activity());
		assertNull(phone.service(TrackService.class));
		assertNull(shadowOf(nm).getNotification(0));
	}
}
