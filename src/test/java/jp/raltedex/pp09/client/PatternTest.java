/*
 * Checks saved operation patterns: saving one from the departure form, redoing it from the list,
 * and the long press menu that puts a shortcut and deletes a pattern. It then starts the shortcut
 * and tfexecapp links as browsable VIEW intents. Each one sends the record its path describes: /d
 * gives posst=1, /c gives posst=5 and /a gives posst=7.
 */
package jp.raltedex.pp09.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.raltedex.pp09.client.beans.OpePtn;
import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class PatternTest {
	@Test
	public void savedPatternIsRedoneFromTheList() {
		final Phone phone = Fixture.signedIn("pattern01");
		phone.click(R.id.main_btn_departure);
		phone.click(R.id.opefrm_item_trans);
		phone.click(1);
		phone.click(R.id.opefrm_btn_regptn);
		assertTrue(phone.activity() instanceof Main);
		List<OpePtn> list = phone.service(TrackService.class).getOpePtnList();
		// The pattern is stored as a link path in which t, a and f hold the transport, activity
		// and facility codes; only the transport was picked here.
		assertEquals("/d?t=bicycle&a=work&f=90002", list.get(0).value);

		assertTrue(phone.menu(R.id.main_menuitem_opeptn));
		phone.row(0);
		phone.button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Fixture.sent(phone, "OPE", "pattern01", 1).get(0).endsWith(" posst=1 trans=bicycle act=work fac=90002 dest=null comment=null"));
		assertEquals("自転車", Fixture.text(phone, R.id.main_txt_trans));
	}

	@Test
	public void longPressMenuDeletesAndPutsAShortcutThatRunsItsLink() {
		final Phone phone = Fixture.signedIn("pattern02");
		TrackService service = phone.service(TrackService.class);
		service.addOpePattern(OpePtn.getInstance(phone.app, OpePtn.OPE_STAMP, null, null, null,
				service.getCategoryMap().get("note"), "駅前"));
		assertEquals(2, service.getOpePtnList().size());
		phone.menu(R.id.main_menuitem_opeptn);
		// Row 1 is the comment pattern added above. Row 2 of its menu puts a shortcut, named from
		// the kind and the category label, and row 1 deletes the pattern.
		phone.longRow(1);
		phone.row(2);
		List<Intent> shortcuts = phone.shortcuts();
		assertEquals(1, shortcuts.size());
		assertEquals("コメント: メモ", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		phone.longRow(1);
		phone.row(1);
		assertEquals(1, service.getOpePtnList().size());
		phone.back();

		// The shortcut still works after its pattern is deleted, and posts the stored comment with
		// no image.
		phone.open(shortcuts.get(0));
		assertTrue(Fixture.sent(phone, "ENTRY", "pattern02", 1).get(0).endsWith(" cat=note comment=駅前 image=null bytes=0"));

		String[] links = { "/d?t=bus&f=90001", "/c?t=train", "/a" };
		for (int i = 0; i < links.length; i++) {
			phone.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tfexecapp://client.pp09.example" + links[i]))
					.addCategory(Intent.CATEGORY_BROWSABLE));
			// Waiting for i+1 records keeps the three links in order, each one sent before the
			// next starts.
			Fixture.sent(phone, "OPE", "pattern02", i + 1);
		}
		List<String> ope = Fixture.records("OPE", "pattern02");
		assertTrue(ope.get(0).endsWith(" posst=1 trans=bus act=null fac=90001 dest=null comment=null"));
		assertTrue(ope.get(1).endsWith(" posst=5 trans=train act=null fac=null dest=null comment=null"));
		assertTrue(ope.get(2).endsWith(" posst=7 trans=null act=null fac=null dest=null comment=null"));
	}
}
