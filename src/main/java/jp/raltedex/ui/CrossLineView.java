/*
 * Draws a red crosshair at the centre of the view. Line width and arm length are scaled by a
 * density factor that callers set from a Display or directly.
 */
package jp.raltedex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

public class CrossLineView extends View {
	private float mScale = 1.0f;
	
	public CrossLineView(Context c, AttributeSet a)
	{
		super(c, a);
	}
	public CrossLineView(Context c, AttributeSet a, int s)
	{
		super(c, a, s);
	}
	public CrossLineView(Context c)
	{
		super(c);
	}
	
	
	public void setDensity(Display d) {
		DisplayMetrics disp = new DisplayMetrics();
		d.getMetrics(disp);
		// scaledDensity also follows the user's font size setting, so the cross grows with it.
		this.mScale = disp.scaledDensity;
	}
	public void setDensity(float s) {
		this.mScale = s;
	}
	
	protected void onDraw(Canvas canvas)
	{
		Paint linePaint;
		float width;
		float height;
		float cx; // CenterX
		float cy; // CenterY
		
		linePaint = new Paint();
		linePaint.setColor(Color.RED);
		
		// With scale 2 the stroke is 6 px and each arm reaches 50 px from the centre, so the cross
		// spans 100 px.
		linePaint.setStrokeWidth(3.0f * this.mScale);
		width = 25.0f * this.mScale;
		height = 25.0f * this.mScale;
		// The canvas has the view's own origin, so the centre is half the view's size.
		cx = (float)getWidth()/2;
		cy = (float)getHeight()/2;

		canvas.drawLine(cx - width, cy, cx + width, cy, linePaint);
		canvas.drawLine(cx, cy - height, cx, cy + height, linePaint);
	}
}
