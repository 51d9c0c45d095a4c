/*
 * A MapView that reports its current centre to a single registered listener while it is being
 * touched. Each move event at a position other than the touch-down point sends the centre with
 * finish false. Lifting the finger sends it with finish true. Every event is then passed to
 * MapView, so the map itself still pans.
 */
package jp.raltedex.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class NotifyMapView extends MapView {
	public NotifyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NotifyMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public NotifyMapView(Context context, String apiKey) {
		super(context, apiKey);
	}
	
	public interface OnCenterChangedListener {
		public void onCenterChanged(GeoPoint geo, boolean finish);
	}
	private OnCenterChangedListener mCenterChangedListener = null;
	public void setOnCenterChangedListener(OnCenterChangedListener listener) {
		mCenterChangedListener = listener;
	}
	/**
	 * Starts at -50 so that moves without a recorded ACTION_DOWN count as away from the anchor.
	 */
	private float mAnchorX=-50f, mAnchorY=-50f;
	@Override public boolean onTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mAnchorX = ev.getX(); mAnchorY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				if(mCenterChangedListener != null) {
					// Fires on every lift, even for a tap that never moved.
					mCenterChangedListener.onCenterChanged(getMapCenter(), true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(mCenterChangedListener != null) {
					// Exact float comparison against the down point, so only a move event landing
					// exactly on that point is suppressed.
					if(mAnchorX != ev.getX() || mAnchorY != ev.getY()) {
						mCenterChangedListener.onCenterChanged(getMapCenter(), false);
					}
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
