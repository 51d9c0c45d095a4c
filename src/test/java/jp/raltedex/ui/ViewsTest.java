/*
 * Checks two views built in code: a CrossLineView laid out at 100,80 to 160,140 and drawn into a
 * 60 by 60 bitmap must be red at 30,30, its own centre, so it draws relative to itself and not to
 * the parent's origin. A SimpleItemView must show the text given to setText in its category
 * TextView.
 */
package jp.raltedex.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class ViewsTest {
	@Test
	public void crossLineAwayFromTheParentsOriginIsCentredOnItself() {
		CrossLineView cross = new CrossLineView(Phone.get().app);
		cross.setDensity(1f);
		cross.layout(100, 80, 160, 140);
		Bitmap bmp = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		cross.draw(new Canvas(bmp));
		assertEquals(Color.RED, bmp.getPixel(30, 30));
	}

	@Test
	public void itemViewBuiltInCodeShowsItsText() {
		SimpleItemView item = new SimpleItemView(Phone.get().app);
		item.setText("徒歩");
		assertEquals("徒歩", ((TextView) item.findViewById(jp.raltedex.lib.R.id.simpleitem_txt_category)).getText().toString());
	}
}
