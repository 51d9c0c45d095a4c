/*
 * Walks through departing, changing and arriving, and checks each OPE record the server receives.
 * The first test picks transport and activity from lists, moves the destination by dragging the
 * map, then changes transport and arrives. The second test calls TrackService.setOperation
 * directly to depart from a given facility, then checks which buttons the arrival dialog offers.
 * arriveFrom counts the login's OPE records before it starts, so it can wait for exactly one more
 * after departing and one more after arriving.
 */
package jp.raltedex.pp09.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.maps.GeoPoint;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class DepartureTest {
	@Test
	public void departChangeAndArriveThroughTheScreens() {
		final Phone phone = Fixture.signedIn("mover01");
		phone.click(R.id.main_btn_departure);
		// With no departure under way, the button opens the form under the departure title; after
		// a departure, it opens it under the change title.
		assertEquals(phone.app.getString(R.string.opefrm_title_dep), phone.activity().getTitle());
		phone.click(R.id.opefrm_item_trans);
		phone.click(2);
		assertEquals("バス", Fixture.item(phone, R.id.opefrm_item_trans));
		phone.click(R.id.opefrm_item_act);
		phone.click(2);
		assertEquals("食事", Fixture.item(phone, R.id.opefrm_item_act));

		phone.click(R.id.opefrm_btn_destpos);
		View map = phone.view(R.id.locatepoint_map);
		assertTrue(map.getHeight() > 0);
		// Checked while the map screen is up: an exception that nothing catches on another thread
		// must reach phone.crashes.
		assertTrue(Fixture.crashReachesTheSystem(phone));
		// Dragging from the centre by (-100, 60) moves the picked point; only the leading digits
		// of the new latitude and longitude are checked.
		phone.drag(map, map.getWidth() / 2f, map.getHeight() / 2f, -100, 60);
		assertTrue(Fixture.text(phone, R.id.locatepoint_txt_lat).startsWith("緯度: 35.0"));
		assertTrue(Fixture.text(phone, R.id.locatepoint_txt_lon).startsWith("経度: 135.7"));
		phone.click(R.id.locatepoint_btn_ok);
		assertTrue(Fixture.text(phone, R.id.opefrm_txt_lon).startsWith("経度: 135.7"));
		// A dragged point that matches no facility shows as an unregistered place, and is sent as
		// fac=99999 with its coordinates.
		assertEquals("未登録の場所", Fixture.item(phone, R.id.opefrm_item_fac));
		phone.type(R.id.opefrm_edit_cmt, "駅へ");
		phone.click(R.id.opefrm_btn_ok);
		Fixture.sent(phone, "OPE", "mover01", 1);
		assertEquals("バス", Fixture.text(phone, R.id.main_txt_trans));
		assertEquals("未登録の場所", Fixture.text(phone, R.id.main_txt_dest));
		assertEquals("出発から 0 分", Fixture.text(phone, R.id.main_txt_info));

		phone.click(R.id.main_btn_departure);
		assertEquals(phone.app.getString(R.string.opefrm_title_chg), phone.activity().getTitle());
		phone.click(R.id.opefrm_item_trans);
		phone.click(3);
		phone.click(R.id.opefrm_btn_ok);
		Fixture.sent(phone, "OPE", "mover01", 2);
		assertEquals("電車", Fixture.text(phone, R.id.main_txt_trans));

		// The arrival button may not be enabled at once, so the test polls for up to ten seconds.
		phone.until(() -> phone.view(R.id.main_btn_arrival).isEnabled(), 10000);
		phone.click(R.id.main_btn_arrival);
		// The negative button closes the arrival dialog without registering anything, and the
		// arrival is still sent.
		phone.button(DialogInterface.BUTTON_NEGATIVE);
		List<String> ope = Fixture.sent(phone, "OPE", "mover01", 3);
		assertTrue(ope.get(0), ope.get(0).matches(".* posst=1 trans=bus act=eat fac=99999 dest=35\\.0\\d+,135\\.7\\d+ comment=駅へ"));
		// The change record carries no destination, and its facility is either 90001 or 90002.
		assertTrue(ope.get(1), ope.get(1).matches(".* posst=5 trans=train act=null fac=9000[12] dest=null comment=null"));
		assertTrue(ope.get(2), ope.get(2).endsWith(" posst=7 trans=null act=null fac=null dest=null comment=null"));
		assertEquals("", Fixture.text(phone, R.id.main_txt_trans));
	}

	@Test
	public void arrivalOffersToRegisterWhatTheDepartureLeftUndefined() {
		final Phone phone = Fixture.signedIn("mover02");
		final TrackService service = phone.service(TrackService.class);
		// Departing from facility 90001 without coordinates leaves nothing to register, so no
		// dialog appears.
		arriveFrom(phone, "90001", null);
		assertNull(phone.dialog());

		arriveFrom(phone, "99999", null);
		// The neutral button registers the unknown place as a destination, raising the count from
		// 0 to 1.
		phone.button(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(ShadowToast.showedToast(phone.app.getString(R.string.main_arrdlg_msg_regpos)));
		assertEquals(1, service.getDestCount());

		arriveFrom(phone, "99999", new GeoPoint(35000000, 135750000));
		AlertDialog dlg = (AlertDialog) phone.dialog();
		// When a destination point is given, the neutral button is hidden and the count has
		// already risen to 2; the positive button opens the facility form.
		assertEquals(View.GONE, dlg.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		assertEquals(2, service.getDestCount());
		phone.button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(phone.activity() instanceof EditFacilityForm);
	}

	/** Departs from a facility, then taps the arrival button once the departure has been sent. */
	private static void arriveFrom(final Phone phone, String facid, GeoPoint dest) {
		TrackService service = phone.service(TrackService.class);
		// Counting first lets the helper wait for exactly one new record after each step, however
		// many records earlier calls sent.
		int sent = Fixture.records("OPE", "mover02").size();
		service.setOperation((short) 1, null, null, service.getFacilityMap().get(facid), null, dest);
		Fixture.sent(phone, "OPE", "mover02", sent + 1);
		phone.until(() -> phone.view(R.id.main_btn_arrival).isEnabled(), 10000);
		phone.click(R.id.main_btn_arrival);
		Fixture.sent(phone, "OPE", "mover02", sent + 2);
	}
}
