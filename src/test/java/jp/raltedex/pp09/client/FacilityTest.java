/*
 * Covers the facility map: listing facilities, adding and editing one, deleting a registered
 * destination, and the refusals raised by the form and by the server. balloon opens a list from
 * the options menu, picks a row and checks that its balloon shows; tapping inside the balloon
 * opens the edit form. The tests check both the screens and the server's facilities list. The
 * first test also shows a name changed on the server reaching the app's existing facility object
 * after TrackService.requestPostData.
 */
package jp.raltedex.pp09.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import jp.raltedex.pp09.client.beans.PPFacility;
import phone.Phone;
import phone.PhoneRunner;
import server.SurveyServer;

@RunWith(PhoneRunner.class)
public class FacilityTest {
	private final Phone mPhone = Phone.get();

	/** Opens the balloon of the n-th row of the facility or destination list. */
	private void balloon(int listItem, int row) {
		// menu returns false when the item is not offered, which the deletion test relies on once
		// no destination is left.
		assertTrue(mPhone.menu(listItem));
		mPhone.row(row);
		assertTrue(mPhone.view(R.id.balloon_item_title).isShown());
	}

	private void toast(int message) {
		final String text = mPhone.app.getString(message);
		// A refusal from the server arrives only after the request round trip, so this polls for
		// up to ten seconds.
		mPhone.until(() -> ShadowToast.showedToast(text), 10000);
	}

	@Test
	public void newFacilityIsStoredShownAndEdited() {
		Fixture.signedIn("builder01");
		SurveyServer server = Fixture.server();
		assertTrue(mPhone.menu(R.id.main_menuitem_facility));
		balloon(R.id.facmap_menuitem_faclist, 1);
		assertEquals("四条河原町", Fixture.text(mPhone, R.id.balloon_item_title));
		MapView map = (MapView) mPhone.view(R.id.facmap_map);
		// Picking a facility from the list centres the map on that facility's point.
		assertEquals(new GeoPoint(35003784, 135769302), map.getMapCenter());

		mPhone.click(R.id.facmap_btn_new);
		assertEquals(mPhone.app.getString(R.string.editfacfrm_title_new), mPhone.activity().getTitle());
		mPhone.type(R.id.editfacfrm_edit_name, "自宅");
		mPhone.click(R.id.editfacfrm_item_attr);
		mPhone.click(2);
		assertEquals("喫茶店", Fixture.item(mPhone, R.id.editfacfrm_item_attr));
		mPhone.click(R.id.editfacfrm_btn_regpos);
		View picker = mPhone.view(R.id.locatepoint_map);
		// Dragging up by 100 pixels lowers the picked latitude below the listed facility's, while
		// the longitude stays exactly the same.
		mPhone.drag(picker, picker.getWidth() / 2f, picker.getHeight() / 2f, 0, -100);
		mPhone.click(R.id.locatepoint_btn_ok);
		assertTrue(Fixture.text(mPhone, R.id.editfacfrm_txt_lat).startsWith("緯度: 35.000"));
		assertEquals("経度: 135.769302", Fixture.text(mPhone, R.id.editfacfrm_txt_lon));
		mPhone.click(R.id.editfacfrm_btn_ok);
		mPhone.until(() -> mPhone.activity() instanceof FacilityMap, 10000);
		// The new facility is the last one the server stored; its fields are joined so that owner,
		// name and attribute code are compared in one check.
		SurveyServer.Facility stored = server.facilities.get(server.facilities.size() - 1);
		assertEquals("builder01 自宅 cafe", stored.owner + " " + stored.name + " " + stored.attrcode);
		assertTrue(stored.latE6 < 35003784);

		balloon(R.id.facmap_menuitem_faclist, 2);
		assertEquals("自宅", Fixture.text(mPhone, R.id.balloon_item_title));
		// Tapping just inside the balloon's corner opens the form in update mode.
		mPhone.tap(mPhone.view(R.id.balloon_inner_layout), 4, 4);
		assertEquals(mPhone.app.getString(R.string.editfacfrm_title_update), mPhone.activity().getTitle());
		mPhone.type(R.id.editfacfrm_edit_name, "実家");
		mPhone.click(R.id.editfacfrm_btn_ok);
		mPhone.until(() -> mPhone.activity() instanceof FacilityMap, 10000);
		assertEquals("実家", stored.name);

		final TrackService service = mPhone.service(TrackService.class);
		final PPFacility fac = service.getFacilityMap().get(String.valueOf(stored.id));
		// The name is changed on the server only. After a post, the app's existing fac object
		// takes the new name, and the map still holds an equal object under the same id.
		stored.name = "実家 (確認)";
		service.requestPostData();
		mPhone.until(() -> "実家 (確認)".equals(fac.name), 10000);
		assertEquals(fac, service.getFacilityMap().get(String.valueOf(stored.id)));
	}

	@Test
	public void registeredDestinationIsDeleted() {
		Fixture.signedIn("builder02");
		TrackService service = mPhone.service(TrackService.class);
		// A departure given only coordinates adds one destination, which appears as row 0 of the
		// destination list.
		service.setOperation((short) 1, null, null, null, null, new GeoPoint(35010000, 135760000));
		assertTrue(mPhone.menu(R.id.main_menuitem_facility));
		balloon(R.id.facmap_menuitem_destlist, 0);
		mPhone.click(R.id.balloon_inner_btn1);
		// Confirming deletes the destination; with none left, the destination list item is no
		// longer offered.
		mPhone.button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, service.getDestCount());
		assertFalse(mPhone.menu(R.id.facmap_menuitem_destlist));
	}

	@Test
	public void formChecksSendNothingAndTheServersRefusalShows() {
		SurveyServer server = Fixture.server();
		// A facility owned by this user, with an attribute code the form's list does not have, is
		// put on the server before sign-in so the app loads it.
		SurveyServer.Facility gone = new SurveyServer.Facility();
		gone.id = 8000;
		gone.owner = "builder03";
		gone.name = "旧店舗";
		gone.attrcode = "closed";
		gone.latE6 = 35010000;
		gone.lonE6 = 135760000;
		server.facilities.add(gone);
		Fixture.signedIn("builder03");
		// Counted after sign-in, so any later growth could come only from this form.
		int sent = server.facilities.size();
		assertTrue(mPhone.menu(R.id.main_menuitem_facility));
		mPhone.click(R.id.facmap_btn_new);
		mPhone.click(R.id.editfacfrm_btn_ok);
		toast(R.string.editfacfrm_err_name_invalid);
		mPhone.type(R.id.editfacfrm_edit_name, "京都市左京区の大きな公園");
		mPhone.click(R.id.editfacfrm_btn_ok);
		toast(R.string.editfacfrm_err_name_long);
		assertEquals(sent, server.facilities.size());

		mPhone.type(R.id.editfacfrm_edit_name, "公園");
		// Binding the account to another device id makes the server refuse the post as a login
		// failure, and the form stays open.
		server.users.get("builder03").deviceId = "another phone";
		mPhone.click(R.id.editfacfrm_btn_ok);
		toast(R.string.editfacfrm_res_login_failure);
		assertTrue(mPhone.activity() instanceof EditFacilityForm);
		mPhone.back();

		balloon(R.id.facmap_menuitem_faclist, 2);
		mPhone.tap(mPhone.view(R.id.balloon_inner_layout), 4, 4);
		// This facility's attribute shows as empty, so OK is refused before anything is sent and
		// the server count stays the same.
		assertEquals("", Fixture.item(mPhone, R.id.editfacfrm_item_attr));
		mPhone.click(R.id.editfacfrm_btn_ok);
		toast(R.string.editfacfrm_err_attrcd_invalid);
		assertEquals(sent, server.facilities.size());
	}
}
