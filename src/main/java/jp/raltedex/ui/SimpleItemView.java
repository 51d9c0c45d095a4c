/*
 * Compound view that shows an icon and a label from an inflated layout, taking both from XML
 * attributes at construction. Clicks and long clicks on the inner panel are forwarded to listeners
 * stored by the overridden setters, so callers get the panel's events, not the frame's own.
 */
package jp.raltedex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.raltedex.lib.R;

/**
 * シンプルアイテム表示ビュー
 */
public class SimpleItemView extends FrameLayout {
	private ImageView mImgCat = null;
	private TextView  mTxtCat = null;
	
	private View.OnClickListener     mClickListener = null;
	private View.OnLongClickListener mLongListener = null;
	
	
	/**
	 * コンストラクタ
	 * @param c
	 * @param a
	 * @param s
	 */
	public SimpleItemView(Context c, AttributeSet a, int s) {
		super(c, a, s);
		this.innerInit(c, a);
	}
	
	/**
	 * コンストラクタ
	 * @param c
	 * @param a
	 */
	public SimpleItemView(Context c, AttributeSet a) {
		super(c, a);
		this.innerInit(c, a);
	}
	
	/**
	 * コンストラクタ
	 * @param c
	 */
	public SimpleItemView(Context c) {
		super(c);
		this.innerInit(c, null);
	}
	
	
	/**
	 * 内部初期化
	 * @param c
	 * @param a
	 */
	private void innerInit(Context c, AttributeSet a) {
		// プロパティ取得
		TypedArray tarr = c.obtainStyledAttributes(a, R.styleable.SimpleItemView);
		// Reads index 1 of the styled array as the label and index 0 as the icon; either is null
		// when its attribute is absent.
		String txt = tarr.getString(1);
		Drawable draw = tarr.getDrawable(0);
		
		// パーツ組み立て
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a root given, inflate attaches the layout to this frame and returns this frame, so
		// the lookups below search it.
		View v = inflater.inflate(R.layout.simpleitemview, this);
		
		this.mImgCat = (ImageView)v.findViewById(R.id.simpleitem_img_category);
		if (draw != null) {
			this.mImgCat.setImageDrawable(draw);
		}
		
		this.mTxtCat = (TextView)v.findViewById(R.id.simpleitem_txt_category);
		this.mTxtCat.setText(txt);
		
		// The typed array is released only after both values have been read.
		tarr.recycle();
		
		// リスナ関連
		ViewGroup grp = (ViewGroup)v.findViewById(R.id.simpleitem_panel);
		grp.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mClickListener != null) {
						mClickListener.onClick(v);
					}
					return;
				}
			}
		);
		grp.setOnLongClickListener(
			new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mLongListener != null) {
						return mLongListener.onLongClick(v);
					}
					// Without a listener the long press is not consumed.
					return false;
				}
			}
		);
	}
	
	
	public void setText(CharSequence c) {
		this.mTxtCat.setText(c);
	}
	
	public void setIcon(int id) {
		this.mImgCat.setImageResource(id);
	}
	
	
	/**
	 * Stores the listener instead of passing it to View, so the frame itself gets no listener and
	 * only panel clicks reach this one.
	 */
	public void setOnClickListener(OnClickListener l){
		this.mClickListener = l;
	}
	
	public void setOnLongClickListener(OnLongClickListener l){
		this.mLongListener = l;
	}
}
