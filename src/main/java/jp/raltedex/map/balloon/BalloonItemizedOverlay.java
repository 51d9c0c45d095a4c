package jp.raltedex.map.balloon;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

import jp.raltedex.lib.R;

public abstract class BalloonItemizedOverlay<Item extends BalloonItem> extends ItemizedOverlay<Item> {
  
  private MapView mapView;
  
  private BalloonOverlayView<Item> balloonView;
  private View clickRegion;
  private int viewOffset;
  private int currentFocussedIndex;
  private Item currentFocussedItem;
  
  final MapController mc;

  /**
   * Create a new BalloonItemizedOverlay
   * @param defaultMarker A bounded Drawable to be drawn on the map for each item in the overlay.
   * @param mapView The view upon which the overlay items are drawn.
   */
  public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
    super(defaultMarker);
    this.mapView = mapView;
    this.viewOffset = 0;
    mc = mapView.getController();
  }

  /**
   * Set the vertical distance between the marker and the bottom of the information
   * balloon. The default is 0 which works well for center bounded markers. If your
   * marker is center-bottom bounded, call this method with a non-zero pixel height such
   * that the balloon is displayed fully above the marker.
   * @param pixels - The padding between the center point and the bottom of the 
   * information balloon.
   */
  public void setBalloonBottomOffset(int pixels) {
    viewOffset = pixels;
  }

  public int getBalloonBottomOffset() {
    return viewOffset;
  }

  /**
   * Override this method to handle to listen for balloon taps.
   * @param index The item that has been tapped
   */
  protected boolean onBalloonTap(int index, Item item) {
    return false;
  }

  /**
   * Override this method to handle when the popup is displayed. 
   * @param index The item that has been tapped
   */
  protected boolean onBalloonShow(int index, Item item) {
    return false;
  }

  /**
   * Override this method to handle when the popup is hidden
   */
  protected boolean onBalloonHide() {
  	return false;
  }
  
  /**
   * Override this method to handle the clicked "button1"
   * @param index
   * @param item
   */
  protected boolean onClick_Button1(int index, Item item) {
    return false;
  }
  
  /**
   * Override this method to handle the clicked "button2"
   * @param index
   * @param item
   */
  protected boolean onClick_Button2(int index, Item item) {
    return false;
  }
  
  /*
   * {@inheritDoc}
   */
  @Override
  protected final boolean onTap(int index) {
    currentFocussedIndex = index;
    currentFocussedItem = createItem(index);
    boolean isRecycled;
    if (balloonView == null) {
      balloonView = new BalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset(), 
    		  new View.OnClickListener() {
    	public void onClick(View v) {
    		hideBalloon();
    	}}
      );
      clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
      clickRegion.setOnTouchListener(createBalloonTouchListener());
      isRecycled = false;
    } else {
      isRecycled = true;
    }

    balloonView.setVisibility(View.INVISIBLE);
   
    List<Overlay> mapOverlays = mapView.getOverlays();
    if (mapOverlays.size() > 1) {
      hideOtherBalloons(mapOverlays);
    }
    
    balloonView.setData(currentFocussedItem, clicklistener1, clicklistener2);

    GeoPoint point = currentFocussedItem.getPoint();
    MapView.LayoutParams params = new MapView.LayoutParams(
        MapView.LayoutParams.WRAP_CONTENT,
        MapView.LayoutParams.WRAP_CONTENT,
        point,
        MapView.LayoutParams.BOTTOM_CENTER);
    params.mode = MapView.LayoutParams.MODE_MAP;
    
    
    balloonView.setVisibility(View.VISIBLE);
    if (isRecycled) {
      balloonView.setLayoutParams(params);
    } else {
      mapView.addView(balloonView, params);
    }
    mc.animateTo(point);
    
    onBalloonShow(currentFocussedIndex, currentFocussedItem);
    
    return true;
  }
  
  /**
   * Returns the MapView
   * @return The MapView that this ItemizedOverlay is added to.
   */
  protected MapView getMapView() {
    return mapView;
  }

  /**
   * Hides the balloon view for any other BalloonItemizedOverlay instances
   * that might be present on the MapView.
   * @param overlays list of overlays (including this) on the MapView.
   */
  private void hideOtherBalloons(List<Overlay> overlays) {
    for (Overlay overlay : overlays) {
      if (overlay instanceof BalloonItemizedOverlay<?> && overlay != this) {
    	  BalloonItemizedOverlay<?> f = (BalloonItemizedOverlay<?>) overlay;
      	  f.hideBalloon();
      }
    }
  }
  
  public void hideBalloon() {
	  if (balloonView != null) {
		  balloonView.setVisibility(View.GONE);
	  }
	  onBalloonHide();
  }

  /**
   * Sets the onTouchListener for the balloon being displayed, calling the
   * onBalloonTap callback.
   */
  private View.OnTouchListener createBalloonTouchListener() {
    return new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        View l = 
            v.getRootView().findViewById(R.id.balloon_main_layout);
        Drawable d = l.getBackground();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          int[] states = {android.R.attr.state_pressed};
          if (d.setState(states)) {
            d.invalidateSelf();
          }
          return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          int newStates[] = {};
          if (d.setState(newStates)) {
            d.invalidateSelf();
          }

          // call balloon-tap callback
          onBalloonTap(currentFocussedIndex, currentFocussedItem);
  
          return true;
        } else 
          return false;       
      }
    };
  }

  private View.OnClickListener clicklistener1 = new View.OnClickListener() {
	  public void onClick(View v) {
		  BalloonItemizedOverlay.this.onClick_Button1(currentFocussedIndex, currentFocussedItem);
	  }
  };
  
  private View.OnClickListener clicklistener2 = new View.OnClickListener() {
	  public void onClick(View v) {
		  BalloonItemizedOverlay.this.onClick_Button2(currentFocussedIndex, currentFocussedItem);
	  }
  };
  
}
