package jp.raltedex.map.balloon;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.raltedex.lib.R;

/**
 * The balloon view is a customizable popup which shows a title, detail text,
 * and a forceClose button (X) and will be positioned over the marker on the map.
 * @param <Item> The <code>BalloonItem</code> the view is created for.
 */
public class BalloonOverlayView<Item extends BalloonItem> extends FrameLayout {
  
  private LinearLayout layout;
  private TextView snippet;
  private TextView title;
  private LinearLayout buttons;
  private Button btn1;
  private Button btn2;
  
  /**
   * Create a new balloon view.
   * @param context - The activity context.
   * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
   * when rendering this view.
   * @param closelistener - Listener for the close button.
   */
  public BalloonOverlayView(Context context, int balloonBottomOffset, OnClickListener closelistener) {
    super(context);

    setPadding(10, 0, 10, balloonBottomOffset);
    layout = new LinearLayout(context);
    layout.setVisibility(VISIBLE);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.balloon_overlay, layout);
    title = (TextView) v.findViewById(R.id.balloon_item_title);
    snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
    buttons = (LinearLayout) v.findViewById(R.id.balloon_inner_buttons);
    btn1 = (Button) v.findViewById(R.id.balloon_inner_btn1);
    btn2 = (Button) v.findViewById(R.id.balloon_inner_btn2);
    
    ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
    close.setOnClickListener(closelistener);
    
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.NO_GRAVITY;
    addView(layout, params);
  }
  
  /**
   * Sets the view data from a given overlay item.
   * @param item - The overlay item containing the relevant view data 
   * (title, snippet and button labels). 
   * @param listener1 
   * @param listener2 
   */
  public void setData(Item item, OnClickListener listener1, OnClickListener listener2) {
    layout.setVisibility(VISIBLE);
    if (item.getTitle() != null) {
      title.setVisibility(VISIBLE);
      title.setText(item.getTitle());
    } else {
      title.setVisibility(GONE);
    }

    if (item.getSnippet() != null) {
      snippet.setVisibility(VISIBLE);
      snippet.setText(item.getSnippet());
    } else {
      snippet.setVisibility(GONE);
    }
    
    if (item.btn1 != null || item.btn2 != null) {
    	buttons.setVisibility(VISIBLE);
    	
    	if (item.btn1 != null) {
    		btn1.setText(item.btn1);
    		btn1.setVisibility(VISIBLE);
    		btn1.setOnClickListener(listener1);
    	} else {
    		btn1.setVisibility(GONE);
    	}
    	
    	if (item.btn2 != null) {
    		btn2.setText(item.btn2);
    		btn2.setVisibility(VISIBLE);
    		btn2.setOnClickListener(listener2);
    	} else {
            btn2.setVisibility(GONE);
        }
    } else {
    	buttons.setVisibility(GONE);
    }
    
  }
  
  
}
