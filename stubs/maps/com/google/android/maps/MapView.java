/*
 * Stand-in for the Google Maps v1 add-on: a plain map with no tiles, one plain colour for the map
 * and another for satellite mode. It places points by Web Mercator at the zoom level around its
 * centre, draws its overlays, pans when dragged, hands taps to the overlays and lays out children
 * at their points.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int COLOR_MAP = 0xFFE8E4D8;
	private static final int COLOR_SATELLITE = 0xFF3B5B3B;

	private volatile GeoPoint mCenter = new GeoPoint(0, 0);
	private volatile int mZoom = 1;
	private boolean mSatellite = false;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private float mDownX, mDownY;
	private GeoPoint mDownCenter;
	private boolean mDragging;

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			GeoPoint c = mCenter;
			double world = worldSize(mZoom);
			out.x = (int) Math.round((worldX(in, world) - worldX(c, world)) + getWidth() / 2.0);
			out.y = (int) Math.round((worldY(in, world) - worldY(c, world)) + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			return pointAt(mCenter, x - getWidth() / 2.0, y - getHeight() / 2.0);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/**
	 * The API key is ignored in this stub, whereas the library's MapView needs a valid key to load
	 * its map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	private static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double worldX(GeoPoint p, double world) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * world;
	}

	private static double worldY(GeoPoint p, double world) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * world;
	}

	/** The point dx, dy pixels away from the given centre. */
	private GeoPoint pointAt(GeoPoint center, double dx, double dy) {
		double world = worldSize(mZoom);
		double x = worldX(center, world) + dx;
		double y = worldY(center, world) + dy;
		double lon = x / world * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / world))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/** Sets centre and zoom at once; safe from any thread. */
	void moveTo(GeoPoint center, int zoom) {
		if (center != null) {
			mCenter = new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
		}
		mZoom = Math.max(1, Math.min(21, zoom));
		Runnable relayout = new Runnable() {
			@Override
			public void run() {
				requestLayout();
				invalidate();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			relayout.run();
		} else {
			post(relayout);
		}
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	/** The map here has no zoom controls to show. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? COLOR_SATELLITE : COLOR_MAP);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownCenter = mCenter;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
				mDragging = true;
			}
			if (mDragging) {
				moveTo(pointAt(mDownCenter, -dx, -dy), mZoom);
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				GeoPoint p = mProjection.fromPixels((int) ev.getX(), (int) ev.getY());
				List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int x = lp.x;
			int y = lp.y;
			if (lp.mode == LayoutParams.MODE_MAP && lp.point != null) {
				Point pos = mProjection.toPixels(lp.point, null);
				x = pos.x;
				y = pos.y;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (lp.alignment == LayoutParams.BOTTOM_CENTER) {
				x -= w / 2;
				y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.TOP_LEFT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int TOP_LEFT = 51;
		public static final int BOTTOM_CENTER = 81;

		public int mode;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = point != null ? MODE_MAP : MODE_VIEW;
			this.point = point;
			this.alignment = alignment;
		}
	}
}
