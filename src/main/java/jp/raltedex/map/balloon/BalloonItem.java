package jp.raltedex.map.balloon;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Item to be added to BalloonItemizedOverlay.
 * Besides the point, title and snippet, it carries the labels of up to two buttons.
 */
public class BalloonItem extends OverlayItem {
  
  public String btn1 = null;
  public String btn2 = null;

  public BalloonItem(GeoPoint point, String title, String snippet, String btn1, String btn2) {
    super(point, title, snippet);
    this.btn1 = btn1;
    this.btn2 = btn2;
  }

}
