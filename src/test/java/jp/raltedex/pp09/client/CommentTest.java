/*
 * Checks comment entries: one made in the form with a category, a memo and a camera photo, one
 * opened by sharing an image, and the form with no categories, where OK stays off.
 * entryReachesTheServer presses OK and reads the single ENTRY record for the login. It then pulls
 * the image name out of that record and checks that the stored bytes begin like a JPEG.
 */
package jp.raltedex.pp09.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.raltedex.util.FileTool;
import phone.Phone;
import phone.PhoneRunner;
import server.Survey;
import server.SurveyServer;

@RunWith(PhoneRunner.class)
public class CommentTest {
	private static void entryReachesTheServer(final Phone phone, final String login, String expected) {
		phone.click(R.id.cmtfrm_btn_ok);
		assertTrue(phone.screen(), phone.activity() instanceof Main);
		String entry = Fixture.sent(phone, "ENTRY", login, 1).get(0);
		// The record must end with the expected fields, then an image name of 17 digits plus .jpg,
		// then a byte count.
		assertTrue(entry, entry.matches(".* " + expected + " image=(\\d{17}\\.jpg) bytes=\\d+"));
		byte[] jpeg = Fixture.server().images.get(entry.replaceAll(".* image=(\\S+) .*", "$1"));
		// 0xFF 0xD8 is the start-of-image marker that opens every JPEG file.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void entryWithAPhotoReachesTheServer() {
		Phone phone = Fixture.signedIn("writer01");
		phone.click(R.id.main_btn_comment);
		assertEquals("メモ", Fixture.item(phone, R.id.cmtfrm_category));
		phone.click(R.id.cmtfrm_category);
		phone.click(2);
		assertEquals("食べ物", Fixture.item(phone, R.id.cmtfrm_category));
		phone.type(R.id.cmtfrm_edit_memo, "抹茶パフェ");
		phone.click(R.id.cmtfrm_btn_camera);
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) phone.view(R.id.cmtfrm_img_preview)).getDrawable();
		assertEquals(160, preview.getBitmap().getWidth());
		// With "don't keep activities" the form is made again behind the camera, and takes the photo.
		Uri first = ((AppBean) phone.app).getImageUri();
		// This global setting stays on for the rest of the test. The second camera press gets a
		// new image Uri from AppBean, and the entry is sent after it.
		Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
		phone.click(R.id.cmtfrm_btn_camera);
		assertNotEquals(first, ((AppBean) phone.app).getImageUri());
		entryReachesTheServer(phone, "writer01", "cat=eat comment=抹茶パフェ");
	}

	@Test
	public void sharedImageOpensTheCommentFormWithIt() {
		Phone phone = Fixture.signedIn("writer02");
		phone.share(phone.photo(new File(FileTool.getExternalDir_Camera(), "shared.jpg")));
		// Sharing opens CommentForm straight away; the entry goes out with category note and a
		// null comment.
		assertTrue(phone.activity() instanceof CommentForm);
		assertNotNull(((ImageView) phone.view(R.id.cmtfrm_img_preview)).getDrawable());
		entryReachesTheServer(phone, "writer02", "cat=note comment=null");
	}

	@Test
	public void withoutACategoryOkStaysOff() {
		SurveyServer server = Fixture.server();
		Survey survey = server.survey;
		// The categories are copied first and restored in finally, so the shared survey is whole
		// again for later tests even when an assertion fails.
		List<String[]> categories = new ArrayList<String[]>(survey.categories);
		try {
			survey.categories.clear();
			Phone phone = Fixture.signedIn("writer03");
			phone.click(R.id.main_btn_comment);
			assertFalse(phone.view(R.id.cmtfrm_btn_ok).isEnabled());
			assertEquals("", Fixture.item(phone, R.id.cmtfrm_category));
		} finally {
			survey.categories.addAll(categories);
		}
	}
}
