/*
 * Shows a paged grid of icon buttons, one for each selectable item, and returns the code of the
 * item the user taps. The mode in the launching intent decides which list is shown. onCreate
 * builds mItemList from the track service's maps, or the app bean's map for facility attributes,
 * and filters some of them by whether the service reports movement. It then inflates pages and
 * rows of icon slots and gives each button an id equal to its index in mItemList, which the click
 * listener uses to find the item. The pager adapter serves those prebuilt pages, and each page
 * change updates mCurPage and the prev/next arrows.
 */
package jp.raltedex.pp09.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.raltedex.pp09.client.beans.PPActive;
import jp.raltedex.pp09.client.beans.PPCategory;
import jp.raltedex.pp09.client.beans.PPConfig;
import jp.raltedex.pp09.client.beans.PPFacility;
import jp.raltedex.pp09.client.beans.PPFacilityAttr;
import jp.raltedex.pp09.client.beans.PPTransport;

public class IconMenu extends Activity
{
	public static final int MENU_TRANSPORT = 0;
	public static final int MENU_ACTIVITY  = 1;
	public static final int MENU_FACILITY  = 2;
	public static final int MENU_CATEGORY  = 3;
	public static final int MENU_FACATTR  = 4;
	
	public static final int MAX_ICON_PER_PAGE = 10; // 1ページに並ぶアイコンの数
	
	private AppBean mAppBean = null;
	private TrackService mTrackService = null;
	private int mFormMode = MENU_TRANSPORT;
	
	private ViewPager mPager = null;
	Button mBtnPrev = null;
	Button mBtnNext = null;
	
	MyPagerAdapter mPagerAdapter = null;
	
	private int mCountPerPage = 0; // 1ページに表示するアイテムの数
	private int mCurPage = 0; // 現在表示しているページ
	
	private List<Item> mItemList = new ArrayList<Item>();
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		// The mode is read before super.onCreate. When the extra is absent it falls back to the
		// transport menu.
		mFormMode = getIntent().getIntExtra(AppBean.KEY_ICONMENU_MODE, MENU_TRANSPORT);
		AppBean.d("IconMenu#onCreate(): " + mFormMode);
		
		super.onCreate(icicle);
    	
        mAppBean = (AppBean)getApplication();
    	// The result is set to canceled up front, so any exit other than an icon tap reports
    	// RESULT_CANCELED.
    	setResult(RESULT_CANCELED);
    	
        mTrackService = mAppBean.getTrackService();
        
        // With no config the item list stays empty and no title is set. The pager then gets zero
        // pages and updateWidgets hides both arrows.
        PPConfig conf = mTrackService.getPPConfig();
        if (conf != null) {
        	
        	switch (mFormMode) {
        	case MENU_TRANSPORT: {
        		if (mTrackService.isMoving()) {
        			setTitle(conf.labelTransChg);
        		}
        		else {
        			setTitle(conf.labelTransDep);
        		}
        		// Items appear in whatever order the map's values iterate.
        		for (PPTransport obj : mTrackService.getTransportMap().values()) {
        			mItemList.add(new Item(obj.code, obj.name, obj.iconid));
        		}
        		break;
        	}
        	case MENU_ACTIVITY: {
        		if (mTrackService.isMoving()) {
        			setTitle(conf.labelActChg);
        		}
        		else {
        			setTitle(conf.labelActDep);
        		}
        		for (PPActive obj : mTrackService.getActiveMap().values()) {
        			mItemList.add(new Item(obj.code, obj.name, obj.iconid));
        		}
        		break;
        	}
        	case MENU_FACILITY: {
        		// Facility items use the facility id as their code and take their icon from their
        		// attribute. A facility whose attrcode has no entry in this map is skipped.
        		HashMap<String, PPFacilityAttr> attrmap = mTrackService.getFacilityAttrMap();
        		if (mTrackService.isMoving()) {
        			setTitle(conf.labelDestChg);
        			for (PPFacility obj : mTrackService.getFacilityMap().values()) {
        				if (obj.usechg) {
        					PPFacilityAttr attr = attrmap.get(obj.attrcode);
        					if (attr != null) {
        						mItemList.add(new Item(obj.id, obj.name, attr.iconid));
        					}
        				}
        			}
        		}
        		else {
        			setTitle(conf.labelDestDep);
        			for (PPFacility obj : mTrackService.getFacilityMap().values()) {
        				if (obj.usedep) {
        					PPFacilityAttr attr = attrmap.get(obj.attrcode);
        					if (attr != null) {
        						mItemList.add(new Item(obj.id, obj.name, attr.iconid));
        					}
        				}
        			}
        		}
        		break;
        	}
        	case MENU_CATEGORY: {
        		// Categories use one title in both states, but the filter flag differs: usemove
        		// while moving and usestay otherwise.
        		setTitle(conf.labelEntry);
        		if (mTrackService.isMoving()) {
	    			for (PPCategory obj : mTrackService.getCategoryMap().values()) {
	    				if (obj.usemove) {
	        				mItemList.add(new Item(obj.code, obj.name, obj.iconid));
	    				}
	    			}
        		}
        		else {
	    			for (PPCategory obj : mTrackService.getCategoryMap().values()) {
	    				if (obj.usestay) {
	        				mItemList.add(new Item(obj.code, obj.name, obj.iconid));
	    				}
	    			}
        		}
        		break;
        	}
        	case MENU_FACATTR: {
        		// Attribute items come from the app bean's map rather than the track service, use
        		// a fixed title resource, and are not filtered by movement.
        		setTitle(R.string.iconmenu_title_facattr);
    			for (PPFacilityAttr obj : mAppBean.getFacAttrMap().values()) {
    				mItemList.add(new Item(obj.code, obj.name, obj.iconid));
    			}
        		break;
        	}
        	}
        }
        
        setContentView(R.layout.iconmenu);
        
        // ページ内のアイコン配置を配置する
        LayoutInflater inflater = getLayoutInflater();
        // This template row is inflated only to count the icon slots in one row. It is never added
        // to the screen.
        LinearLayout wk = (LinearLayout)inflater.inflate(R.layout.iconmenu_row, null);
        // Rounds the page size down to whole rows. With 4 slots per row, 10 / 4 = 2 rows, times 4
        // gives 8 icons per page.
        mCountPerPage = (MAX_ICON_PER_PAGE / wk.getChildCount());
        mCountPerPage *= wk.getChildCount();

        // アイコンを配置する(行数とアイコンの数は再度取得)
        // 1ページ当たりの上限に達した場合は新しいページに生成
        mPagerAdapter = new MyPagerAdapter();
        LinkedList<ViewGroup> list = new LinkedList<ViewGroup>();
        LinearLayout page = null;
        LinearLayout row = null;
        int idxinrow = 0;
        int countinrow = 0;
        for (int totalidx = 0; totalidx < mItemList.size(); ++totalidx) {
        
        	// ページが1ページ分跨いだら新しいページを生成し、リストに登録
        	if ((totalidx % mCountPerPage) == 0) {
        		page = (LinearLayout)inflater.inflate(R.layout.iconmenu_table, null);
        		list.add(page);
        	}
        	
        	// 現在の行で配置すべきアイコンがもう存在しない場合、新たな行を生成し登録
        	// 再度アイコン配置カウントは0にし、1行のアイコン数を取得しなおす
        	if (idxinrow >= countinrow) {
        		row = (LinearLayout)inflater.inflate(R.layout.iconmenu_row, null);
        		// The slot count is read again from each freshly inflated row, and idxinrow
        		// restarts at 0.
        		countinrow = row.getChildCount();
        		idxinrow = 0;
        		page.addView(row);
        	}

        	// Each slot is a LinearLayout whose child 0 is the ImageButton and child 1 the label.
        	// Only filled slots are made visible; unused slots in the last row keep the visibility
        	// the layout gives them.
        	LinearLayout layout = (LinearLayout)row.getChildAt(idxinrow);
            ImageButton btn = ((ImageButton)layout.getChildAt(0));
            btn.setVisibility(View.VISIBLE);
            // The button id is the item's index in mItemList; the click listener maps it back to
            // the item.
            btn.setId(totalidx);
            btn.setImageResource(mItemList.get(totalidx).iconid);
            btn.setOnClickListener(mClickListener);
            
            TextView txt = ((TextView)layout.getChildAt(1));
            txt.setText(mItemList.get(totalidx).name);
            
            ++idxinrow;
        }
        
        // The page list must be set before setAdapter, since getCount reads mViewList.
        mPagerAdapter.setViewGroupList(list);
        
        mPager = (ViewPager) findViewById(R.id.iconmenu_pager);
        mPager.setAdapter(mPagerAdapter);
        mCurPage = 0;
        mPager.setCurrentItem(mCurPage);
        
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			// Swipes and the prev/next buttons both end here, which keeps mCurPage and the arrows
			// in sync.
			public void onPageSelected(int position) { 
				mCurPage = position;
				updateWidgets();
			}
		});
        
        mBtnPrev = (Button)findViewById(R.id.iconmenu_btn_prev);
        mBtnNext = (Button)findViewById(R.id.iconmenu_btn_next);
        
        updateWidgets();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppBean.d("IconMenu#onDestroy()");
	}

	/*
	 * 前のページへ
	 */
	public void onClick_Prev(View v)
	{
		// mCurPage is not changed here; it is updated when the pager calls onPageSelected.
		mPager.setCurrentItem(mCurPage - 1);
	}

	/*
	 * 次のページへ
	 */
	public void onClick_Next(View v)
	{
		mPager.setCurrentItem(mCurPage + 1);
	}
	
	/*
	 * 戻る（終了）
	 */
	public void onClick_Back(View v) 
	{
		finish();
	}

	/*
	 * 前・次ボタンの表示制御
	 */
    private void updateWidgets()
    {
    	// Both arrows are hidden when there are zero or one pages. With 3 pages: page 0 shows only
    	// next, page 1 shows both, page 2 shows only prev.
    	int prevvisibility = View.INVISIBLE;
    	int nextvisibility = View.INVISIBLE;
    	
    	if (mPagerAdapter.getCount() > 1) {
	    	if (mCurPage > 0) {
	    		prevvisibility = View.VISIBLE;
	    	}
	    	if (mCurPage < (mPagerAdapter.getCount() - 1)) {
	    		nextvisibility = View.VISIBLE;
	    	}
    	}
    	
    	mBtnPrev.setVisibility(prevvisibility);
    	mBtnNext.setVisibility(nextvisibility);
    }
    
	/*
	 * アイコンがクリックされた時のアクション
	 */
	private View.OnClickListener mClickListener = 
    	new View.OnClickListener() {
    			
    		public void onClick(View v) 
    		{
    			Intent intent = new Intent();
    			// The tapped button's id indexes mItemList, and the item's code is returned as a
    			// string under KEY_ICONMENU_RESULT.
    			intent.putExtra(AppBean.KEY_ICONMENU_RESULT, String.valueOf(mItemList.get(v.getId()).code));
    			setResult(RESULT_OK, intent);
    			finish();
    		}
    	};
    	
    /*
     * メニューアイテムのクラス
     */
    class Item {
		String code;
		String name;
		int iconid;

		Item(String code, String name, int iconid) {
			this.code = code;
			this.name = name;
			this.iconid = iconid;
		}
	}
    
    /*
     * ViewPager用アダプタのクラス
     */
    private class MyPagerAdapter extends PagerAdapter
    {
    	/**
    	 * Holds pages built in advance by onCreate; the adapter never inflates views itself.
    	 */
    	LinkedList<ViewGroup> mViewList = null;
    	
		void setViewGroupList(LinkedList<ViewGroup> list)
		{
			mViewList = list;
		}

		@Override
		public int getCount() 
		{
			return mViewList.size();
		}

		@Override
		public View instantiateItem(View container, int position) 
		{
            // The prebuilt page is attached and returned as its own key. The same object is
            // reattached when the page is shown again after destroyItem has removed it.
            View v = mViewList.get(position);
            ((ViewPager) container).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object view) 
		{
			((ViewPager) container).removeView((View)view);
		}

		@Override
		public boolean isViewFromObject(View view, Object layout) 
		{
			ViewGroup vg = (ViewGroup)layout;
			// The key object is the page view itself, so a reference comparison is enough.
			return (view == vg);
		}

		@Override
		public void finishUpdate(View view) 
		{
			
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
			
		}

		@Override
		public Parcelable saveState() 
		{
			// No adapter state is saved, and restoreState does nothing, so the adapter keeps
			// nothing across a state restore.
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
			
		}
    }

}
