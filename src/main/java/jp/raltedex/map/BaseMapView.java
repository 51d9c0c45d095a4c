/*
 * A Google Maps MapView that tracks whether the view should keep following a location and draws a
 * rotatable compass bitmap at a geographic point. A touch that ends more than 20 pixels from where
 * it started, on either axis, turns following off, and isLocationFollow exposes that flag.
 * startCompassOverlay sets the point and image and adds one shared CompassOverlay to the overlay
 * list. setAngle then stores the rotation and requests a redraw of the compass area.
 * stopCompassOverlay clears only the point, so draw skips the compass while the overlay stays in
 * the list.
 */
package jp.raltedex.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class BaseMapView extends MapView {
	/**
	 * Starts true and is changed only by setLocationFollow and a drag in onTouchEvent; volatile so
	 * a write on one thread is visible to the others.
	 */
	protected volatile boolean mLocationFollow = true;
	protected float mAngle = 0f;
	/**
	 * Touch-down position in view pixels; it starts off-screen at -10 until the first ACTION_DOWN
	 * stores real values.
	 */
	protected float mAnchorX = -10f, mAnchorY = -10f;
	protected GeoPoint mAnchorGeo;
	protected boolean mMoved = false;
	protected CompassOverlay mCompassOverlay = null;
	/**
	 * The point, bitmap and size are written by the setters and read by the overlay during
	 * drawing.
	 */
	private volatile GeoPoint mCompassGeo = null;
	private volatile Bitmap mCompassBmp = null;
	private volatile Point mCompassSize;
	public BaseMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public BaseMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public BaseMapView(Context context, String apiKey) {
		super(context, apiKey);
	}
	public void setLocationFollow(boolean newValue) { mLocationFollow = newValue; }
	public boolean isLocationFollow() { return mLocationFollow; }
	/**
	 * A null position is ignored rather than passed to the controller.
	 */
	public void animateTo(GeoPoint geopos) {
		if(geopos != null) {
			getController().animateTo(geopos);
		}
	}
	
	/**
	 * Events always go on to MapView afterwards, so the map still pans and zooms normally.
	 */
	@Override public boolean onTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mAnchorX = ev.getX(); mAnchorY = ev.getY();
				mAnchorGeo = this.getMapCenter();
				mMoved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				// Down at (100,100) and up at (115,125) gives dy 25 > 20, so following stops; up
				// at (110,110) is a tap and leaves the flag as it was. This path only ever turns
				// following off.
				if(Math.abs(mAnchorX-ev.getX()) > 20 || Math.abs(mAnchorY-ev.getY()) > 20) {
					mLocationFollow = false;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * The angle feeds Matrix.setRotate, so it is in degrees. Before the overlay exists, the angle
	 * is stored but no redraw is requested.
	 */
	public void setAngle(float newAngle) {
		mAngle = newAngle;
		if (mCompassOverlay != null) {
			mCompassOverlay.postInvalidate();
		}
	}

	public void setCompassPoint(GeoPoint geo) {
		mCompassGeo = geo;
	}

	/**
	 * The old bitmap is recycled before decoding the new one. If decoding yields null,
	 * mCompassSize keeps its previous value, but draw still skips because the bitmap is null.
	 */
	public void setCompassImage(int resId) {
		if (mCompassBmp != null) {
			mCompassBmp.recycle();
		}
		mCompassBmp = BitmapFactory.decodeResource(getResources(), resId);
		if (mCompassBmp != null) {
			mCompassSize = new Point(mCompassBmp.getWidth(), mCompassBmp.getHeight());
		}
	}

	/**
	 * Point and image are set before the overlay is added, so its first draw has both. The
	 * contains check keeps repeated calls from adding the overlay twice.
	 */
	public void startCompassOverlay(GeoPoint geo, int resId) {
		setCompassPoint(geo);
		setCompassImage(resId);
		if (mCompassOverlay == null) {
			mCompassOverlay = new CompassOverlay();
		}
		List<Overlay> list = getOverlays();
		if (!list.contains(mCompassOverlay)) {
			list.add(mCompassOverlay);
		}
	}

	/**
	 * The overlay and bitmap stay in place and no redraw is posted here, so the compass disappears
	 * at the next repaint.
	 */
	public void stopCompassOverlay() {
		if (mCompassOverlay != null) {
			mCompassGeo = null;
		}
	}

	/**
	 * Reads the outer view's compass fields directly instead of holding its own copies.
	 */
	private class CompassOverlay extends Overlay {
		/**
		 * With a point set, only the square that the bitmap covers at any angle around its
		 * projected centre is invalidated. For a 40x40 image at pixel (100,100) that is
		 * (71,71)-(129,129).
		 */
		private void postInvalidate() {
			if (mCompassGeo == null || mCompassSize == null) {
				BaseMapView.this.postInvalidate();
			}
			else {
				Point pos = new Point();
				getProjection().toPixels(mCompassGeo, pos);
				int r = (int)Math.ceil(Math.hypot(mCompassSize.x, mCompassSize.y) / 2);
				BaseMapView.this.postInvalidate(pos.x - r, pos.y - r, pos.x + r, pos.y + r);
			}
		}
		@Override
		public void draw(Canvas canvas, MapView mapview, boolean shadow) {
			super.draw(canvas, mapview, shadow);
			// The compass is drawn only in the non-shadow pass, and not at all without a point or
			// an image.
			if(mCompassGeo == null || mCompassBmp == null || shadow == true) { return; }

			Point pos = new Point();
			getProjection().toPixels(mCompassGeo, pos);
			Matrix matrix = new Matrix();
			// For a 40x40 image at pixel (100,100), the bitmap rotates about (20,20) and is
			// shifted by (80,80), so its centre lands on (100,100).
			int offx = mCompassSize.x/2, offy = mCompassSize.y/2;
			matrix.setRotate(mAngle, offx, offy);
			matrix.postTranslate(pos.x-offx, pos.y-offy);
			canvas.drawBitmap(mCompassBmp, matrix, null);
		}
	}
}
