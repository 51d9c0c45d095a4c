/*
 * Shows registered facilities and saved destination points as balloon markers on a map, and lets
 * the user browse, register, edit and delete them. onCreate builds the map and overlay, then
 * resetList turns the application's facility map and the track service's destination data into two
 * MarkerInfo lists, and resetMarkers copies them into the overlay. The overlay's item index is the
 * position in its own list, so taps, focus and delete buttons all map back through that list.
 * Editing runs through EditFacilityForm under request code 62; a successful return rebuilds both
 * lists and markers, and may delete the destination that was converted.
 */
package jp.raltedex.pp09.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import jp.raltedex.geo.ParcerableGeoPoint;
import jp.raltedex.map.BaseMapView;
import jp.raltedex.map.balloon.BalloonItem;
import jp.raltedex.map.balloon.BalloonItemizedOverlay;
import jp.raltedex.pp09.client.beans.DestData;
import jp.raltedex.pp09.client.beans.PPActive;
import jp.raltedex.pp09.client.beans.PPFacility;
import jp.raltedex.pp09.client.beans.PPTransport;
import jp.raltedex.ui.CrossLineView;
import jp.raltedex.util.AndroTool;

/**
 * A single mCurDlg field holds the list dialog currently open, so at most one list dialog is
 * tracked at a time.
 */
public class FacilityMap extends MapActivity {

    // 参照
    private AppBean        mAppBean         = null; // アプリケーションBeanへの参照
    private TrackService   mTrackService    = null; // サービスクラスへの参照

    // ビュー
	private BaseMapView     mMapView         = null; // GoogleMap表示部品
    private CrossLineView   mCrossLine       = null; // 中心を表す十字線
    private SharedPreferences mSharePrefs    = null;
    private int               mMapZoomLevel  = 15;

    private MyBalloonOverlay mBalloonOverlay = null; // ふきだし情報のオーバーレイ

    // ダイアログ
    private Dialog          mCurDlg          = null;

    // 地理情報リスト
    private LinkedList<MarkerInfo> mFacInfoList = new LinkedList<MarkerInfo>(); // 施設リスト
    private LinkedList<MarkerInfo> mDestInfoList = new LinkedList<MarkerInfo>(); // 自動更新目的地リスト
    /**
     * Marker last sent to the editor; null means a brand-new registration, so onActivityResult
     * deletes nothing.
     */
    private MarkerInfo             mTargetInfo = null;  // 対象地点情報

    @Override
	protected void onCreate(Bundle icicle) {
		AppBean.d("FacilityMap#onCreate()");
        super.onCreate(icicle);

        // フィールド初期化
        mAppBean = (AppBean) getApplication();
        // Starts as canceled so leaving by any path other than fireBack reports RESULT_CANCELED to
        // the caller.
        setResult(RESULT_CANCELED);
        mTrackService = mAppBean.getTrackService();
        mSharePrefs = mAppBean.getDefaultPreferences();
        // The saved zoom replaces the default of 15; onPause writes it back only when the user
        // changed it.
        mMapZoomLevel = AppBean.loadMapZoom(mSharePrefs);

        // レイアウト生成
        setContentView(R.layout.facmap);

        // Overlay初期化
        mMapView = (BaseMapView) findViewById(R.id.facmap_map);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setLocationFollow(false);
        // The map opens centred on the track service's average location, the same point fireCurPos
        // animates to.
        mMapView.getController().setCenter(mTrackService.getAvgLoc());
        mMapView.getController().setZoom(mMapZoomLevel);

        // 中心を表す十字線
        mCrossLine = (CrossLineView) findViewById(R.id.facmap_crossline);
        mCrossLine.setDensity(getWindowManager().getDefaultDisplay());

        // ふきだし情報Overlay
        Drawable[] markers = new Drawable[] {
                getResources().getDrawable(R.drawable.balloon_b31),
                getResources().getDrawable(R.drawable.balloon_r31),
                getResources().getDrawable(R.drawable.balloon_g31),
                getResources().getDrawable(R.drawable.balloon_hg31),
        };
        // The drawable order must match the MarkerInfo TYPE constants (0 to 3), because createItem
        // picks mMarkers[info.type].
        mBalloonOverlay = new MyBalloonOverlay(markers, mMapView);
        mMapView.getOverlays().add(mBalloonOverlay);

        // resetList must run before resetMarkers, which only copies the lists resetList has just
        // filled.
        resetList();
        resetMarkers();

        // 目的地位置が渡された場合は新規登録
        ParcerableGeoPoint geopos = getIntent().getParcelableExtra(AppBean.KEY_FACMAP_GEOPOS);
        // When a destination position is passed in, the map is centred on it first, because
        // fireAddNew takes the new facility's position from the map centre.
        if (geopos != null) {
            mMapView.getController().setCenter(geopos);
            fireAddNew();
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (mTrackService != null) {
            // The service is attached only while the activity is in the foreground and detached
            // again in onPause.
            mTrackService.attachActivity(true, false, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mTrackService != null) {
            mTrackService.detachActivity();
        }
        // Example: the zoom loaded as 15 and the user zoomed to 17, so 17 is stored; when it is
        // still 15, no write is made.
        if (mMapZoomLevel != mMapView.getZoomLevel()) {
            mMapZoomLevel = mMapView.getZoomLevel();
            AppBean.saveMapZoom(mSharePrefs, mMapView.getZoomLevel());
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case AppBean.REQUEST_ACTIVITY_EDITFACILITY:
            if (resultCode == RESULT_OK) {
                // A destination marker opened in the editor and saved is removed from the
                // destination data; its id is the record's recmsec, so it parses back as a long.
                if (mTargetInfo != null && mTargetInfo.type == MarkerInfo.TYPE_DEST_POS) {
                    mTrackService.deleteDestData(Long.parseLong(mTargetInfo.id));
                }
                // Both lists and the overlay are rebuilt on any OK result, since the editor may
                // have added or changed a facility in the shared facility map.
                resetList();
                resetMarkers();
            }
            break;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.facmap, menu);
        return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The list menu items are enabled only when their list has at least one entry, so an empty
        // list dialog is never opened from the menu.
        if (super.onPrepareOptionsMenu(menu)) {
            if (mFacInfoList != null && mFacInfoList.size() > 0) {
                menu.findItem(R.id.facmap_menuitem_faclist).setEnabled(true);
            } else {
                menu.findItem(R.id.facmap_menuitem_faclist).setEnabled(false);
            }
            if (mDestInfoList != null && mDestInfoList.size() > 0) {
                menu.findItem(R.id.facmap_menuitem_destlist).setEnabled(true);
            } else {
                menu.findItem(R.id.facmap_menuitem_destlist).setEnabled(false);
            }
            return true;
        }
        return false;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only unrecognised items fall through to the superclass; every handled item reports true.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.facmap_menuitem_new:
		    fireAddNew();
			break;
		case R.id.facmap_menuitem_curpos:
		    fireCurPos();
			break;
		case R.id.facmap_menuitem_faclist:
		    fireListFac();
			break;
		case R.id.facmap_menuitem_destlist:
		    fireListDest();
			break;
		case R.id.facmap_menuitem_back:
		    fireBack();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
	    // The back key goes through fireBack, so it returns RESULT_OK and resets the form index
	    // like the menu and button.
	    fireBack();
	}

	public void onClick_CurPos(View btn) {
	    fireCurPos();
	}

	public void onClick_AddNew(View btn) {
        fireAddNew();
	}

    public void onClick_Back(View btn) {
        fireBack();
    }

    /**
     * 現ダイアログを破棄して、指定のダイアログを保持＆表示する。
     * @param dlg 新規ダイアログ
     */
    private void showCurrentDialog(Dialog dlg) {
        // Dismissing first keeps an earlier dialog from staying on screen once mCurDlg no longer
        // points to it.
        dismissCurrentDialog();
        mCurDlg = dlg;
        mCurDlg.show();
    }

    /**
     * 現ダイアログを破棄する。
     */
    private void dismissCurrentDialog() {
        if (mCurDlg != null) {
            if (mCurDlg.isShowing()) {
                mCurDlg.dismiss();
            }
            // The reference is cleared even when the dialog was already hidden, so a later call
            // does nothing.
            mCurDlg = null;
        }
    }

    /** 地点登録画面を起動する。 */
    private void fireAddNew() {
        AppBean.d("FacilityMap#fireAddNew()");

        // A blank facility at the current map centre, usable for both departure and change, is
        // handed to the editor through AppBean.
        PPFacility fac = new PPFacility();
        fac.id = null;
        fac.name = null;
        fac.geopos = mMapView.getMapCenter();
        fac.attrcode = null;
        fac.usedep = true;
        fac.usechg = true;
        mAppBean.setEditFac(fac);

        // Clearing the target makes a successful save of a new point skip the destination deletion
        // in onActivityResult.
        mTargetInfo = null;

        Intent intent = new Intent(FacilityMap.this, EditFacilityForm.class);
        startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_EDITFACILITY);
    }

    /**
     * 地点登録画面を起動する。
     * @param info 地点情報
     */
    private void fireEditFac(MarkerInfo info) {
        mTargetInfo = info;
        AppBean.d("FacilityMap#fireEditFac()");

        PPFacility fac = null;
        // Only ordinary facilities and destination points are editable; a system facility leaves
        // fac null, so no editor opens.
        switch (info.type) {
        case MarkerInfo.TYPE_FAC_DEPOK:
        case MarkerInfo.TYPE_FAC_DEPNG:
            if (mAppBean.getFacMap() != null) {
                PPFacility srcfac = mAppBean.getFacMap().get(info.id);
                if (srcfac != null) {
                    // The editor receives a copy made with PPFacility.copy rather than the stored
                    // facility object itself.
                    fac = PPFacility.copy(srcfac);
                }
            }
            break;
        case MarkerInfo.TYPE_DEST_POS:
            // A destination point becomes a new, unnamed facility at the same position; saving it
            // then deletes the destination in onActivityResult.
            fac = new PPFacility();
            fac.id = null;
            fac.name = null;
            fac.geopos = info.geopos;
            fac.attrcode = null;
            fac.usedep = true;
            fac.usechg = true;
            break;
        case MarkerInfo.TYPE_SYS_FAC:
        default:
            break;
        }

        if (fac != null) {
            mAppBean.setEditFac(fac);

            mTargetInfo = info;

            Intent intent = new Intent(FacilityMap.this, EditFacilityForm.class);
            startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_EDITFACILITY);
        }
    }

    /** 施設リストを表示する。 */
    private void fireListFac() {
        if (mTrackService != null) {
            // Any open balloon is closed before the list is shown.
            mBalloonOverlay.hideBalloon();
            // データ設定
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.facmap_menuitem_faclist)
                .setAdapter(new ArrayAdapter<MarkerInfo>(this, android.R.layout.simple_list_item_1, mFacInfoList), null)
                .setNegativeButton(R.string.facmap_btn_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            AlertDialog dlg = builder.create();
            // リストの特殊設定
            ListView list = dlg.getListView();
            list.setFastScrollEnabled(true);
            // リストクリックイベントを設定
            list.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap closes the dialog and opens that point's balloon on the map through
                    // the overlay's id search.
                    MarkerInfo info = (MarkerInfo) parent.getItemAtPosition(position);
                    if (info != null && info.id != null) {
                        dismissCurrentDialog();
                        mBalloonOverlay.setFocus(info.id);
                    }
                }
            });
            // リストロングクリックイベントを設定
            list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press centres the map on the point and goes straight to its editor,
                    // skipping the balloon.
                    MarkerInfo info = (MarkerInfo) parent.getItemAtPosition(position);
                    if (info != null) {
                        mMapView.getController().setCenter(info.geopos);
                        dismissCurrentDialog();
                        fireEditFac(info);
                        return true;
                    }
                    return false;
                }
            });
            // ダイアログをセットして表示。
            dlg.setOwnerActivity(FacilityMap.this);
            showCurrentDialog(dlg);
        }
    }

    /** 自動更新目的地リストを表示する。 */
    private void fireListDest() {
        // Same dialog as fireListFac, but backed by the destination list, so tap and long press
        // act on destination markers.
        if (mTrackService != null) {
            mBalloonOverlay.hideBalloon();
            // データ設定
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.facmap_menuitem_destlist)
                .setAdapter(new ArrayAdapter<MarkerInfo>(this, android.R.layout.simple_list_item_1, mDestInfoList), null)
                .setNegativeButton(R.string.facmap_btn_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            AlertDialog dlg = builder.create();
            // リストの特殊設定
            ListView list = dlg.getListView();
            list.setFastScrollEnabled(true);
            // リストクリックイベントを設定
            list.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MarkerInfo info = (MarkerInfo) parent.getItemAtPosition(position);
                    if (info != null && info.id != null) {
                        dismissCurrentDialog();
                        mBalloonOverlay.setFocus(info.id);
                    }
                }
            });
            // リストロングクリックイベントを設定
            list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    MarkerInfo info = (MarkerInfo) parent.getItemAtPosition(position);
                    if (info != null) {
                        mMapView.getController().setCenter(info.geopos);
                        dismissCurrentDialog();
                        fireEditFac(info);
                        return true;
                    }
                    return false;
                }
            });
            // ダイアログをセットして表示。
            dlg.setOwnerActivity(FacilityMap.this);
            showCurrentDialog(dlg);
        }
    }

    /** 現在位置まで移動 */
    private void fireCurPos() {
        if (mTrackService != null) {
            // The map is animated to the service's average location and any open balloon is
            // closed.
            mMapView.animateTo(mTrackService.getAvgLoc());
            mBalloonOverlay.hideBalloon();
        }
    }

    /** 画面を終了する */
    private void fireBack() {
        setResult(RESULT_OK);
        // The form index is reset to 0 before finishing, together with the OK result.
        mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
        finish();
    }

    private void fireDel(MarkerInfo info) {
        if (mTrackService != null) {
            // Lists and markers are rebuilt only when the service reports the destination record
            // as deleted.
            if (mTrackService.deleteDestData(Long.parseLong(info.id))) {
                resetList();
                resetMarkers();
            }
        }
    }

    /** 施設リストを構築する */
    private void resetList() {
        // Lists are rebuilt only when both the service and the facility map exist; otherwise the
        // previous contents stay.
        LinkedHashMap<String, PPFacility> facmap = mAppBean.getFacMap();
        if (mTrackService != null && facmap != null) {
            String lat, lon;
            String ok, ng;

            mFacInfoList.clear();
            ok = getString(R.string.facmap_txt_fac_desc_ok);
            ng = getString(R.string.facmap_txt_fac_desc_ng);

            for (PPFacility fac : facmap.values()) {
                // Facilities without a position are left out of the list and the map.
                if (fac.geopos != null) {
                    MarkerInfo info = new MarkerInfo();
                    info.id = fac.id;
                    info.geopos = fac.geopos;
                    info.name = fac.name;
                    // E6 coordinates are divided by 1E6 for display; for example 35681236 becomes
                    // 35.681236.
                    lat = String.valueOf(fac.geopos.getLatitudeE6() / 1E6);
                    lon = String.valueOf(fac.geopos.getLongitudeE6() / 1E6);
                    // The id must parse as an int; ids of 90000 or more are shown as system
                    // facilities, whatever their usedep and usechg flags are.
                    if (Integer.parseInt(info.id) >= 90000) { // 90000以上はシステム施設
                        info.type = MarkerInfo.TYPE_SYS_FAC;
                        info.desc = getString(R.string.facmap_txt_sysfac, lat, lon);
                    } else if (fac.usedep) {
                        info.type = MarkerInfo.TYPE_FAC_DEPOK;
                        // The description puts the ok or ng text for departure use first and for
                        // change use second.
                        info.desc = getString(R.string.facmap_txt_fac_desc, lat, lon, ok, fac.usechg ? ok : ng);
                    } else {
                        info.type = MarkerInfo.TYPE_FAC_DEPNG;
                        info.desc =getString(R.string.facmap_txt_fac_desc, lat, lon, ng, fac.usechg ? ok : ng);
                    }
                    mFacInfoList.add(info);
                }
            }

            mDestInfoList.clear();
            LinkedHashMap<String, PPTransport> transmap = mTrackService.getTransportMap();
            LinkedHashMap<String, PPActive> actmap = mTrackService.getActiveMap();
            for (DestData dat : mTrackService.getDestDataList()) {
                MarkerInfo info = new MarkerInfo();
                // The record's recmsec doubles as the marker id and as the key used by
                // deleteDestData.
                info.id = String.valueOf(dat.recmsec);
                info.geopos = dat.destpos;
                info.type = MarkerInfo.TYPE_DEST_POS;
                info.name = getString(R.string.facmap_txt_destpos_name, AndroTool.formatdate(dat.recmsec, 0));
                // A missing or unknown transport or activity code is shown as "---" instead of a
                // name.
                String transname = (dat.transcd != null && transmap.containsKey(dat.transcd)) ?
                        transmap.get(dat.transcd).name : "---";
                String actname = (dat.actcd != null && actmap.containsKey(dat.actcd)) ?
                        actmap.get(dat.actcd).name : "---";
                info.desc = getString(R.string.facmap_txt_destpos_desc,
                        info.geopos.getLatitudeE6() / 1E6,
                        info.geopos.getLongitudeE6() / 1E6,
                        transname, actname);
                mDestInfoList.add(info);
            }
        }
    }

    /** マーカーを再構築する */
    private void resetMarkers() {
        // The overlay's list is rebuilt in order, facilities first and destinations after; every
        // index the overlay passes back refers to this order.
        mBalloonOverlay.mInfoList.clear();
        for (MarkerInfo info : mFacInfoList) {
            mBalloonOverlay.mInfoList.add(info);
        }
        for (MarkerInfo info : mDestInfoList) {
            mBalloonOverlay.mInfoList.add(info);
        }
        // populate must follow any change to mInfoList, or the overlay keeps items built from the
        // old list.
        mBalloonOverlay.updateMarkers();
        mMapView.invalidate();
    }

    /** マーカーや地点リストの内部で使用する構造体 */
    static class MarkerInfo {
        /**
         * These values double as indexes into the marker drawable array and as the edit and delete
         * rules used by fireEditFac and createItem.
         */
        static final int TYPE_FAC_DEPOK = 0;
        static final int TYPE_FAC_DEPNG = 1;
        static final int TYPE_SYS_FAC   = 2;
        static final int TYPE_DEST_POS  = 3;

        String id;
        GeoPoint geopos;
        String name;
        String desc;
        int type;
        @Override
        public String toString() {
            return name;
        }
    }

    /** GoogleMapのふきだし表示部品 */
    private class MyBalloonOverlay extends BalloonItemizedOverlay<BalloonItem> {
        private ArrayList<MarkerInfo> mInfoList = new ArrayList<MarkerInfo>();
        private Drawable[] mMarkers;

        public MyBalloonOverlay(Drawable[] markers, MapView mapView) {
            // The first drawable is the overlay's default marker; each item then gets its own
            // marker in createItem.
            super(markers[0], mapView);
            mMarkers = markers;
            for (Drawable mark : markers) {
                // Every marker is anchored at its bottom centre, so the point sits under the tip
                // of the drawable.
                boundCenterBottom(mark);
            }
        }

        @Override
        protected BalloonItem createItem(int i) {
            MarkerInfo info = mInfoList.get(i);
            // 目的地の場合は左ボタンに削除を表示
            String s = (info.type == MarkerInfo.TYPE_DEST_POS) ? getString(R.string.facmap_btn_del) : null;
            BalloonItem item = new BalloonItem(info.geopos, info.name, info.desc, s, null);
            item.setMarker(mMarkers[info.type]);
            return item;
        }

        @Override
        public int size() {
            return mInfoList.size();
        }

        public void updateMarkers() {
            populate();
        }

        /**
         * The first entry whose id matches gets the tap; no match, or a null id, changes nothing.
         */
        public void setFocus(String id) {
            if (id != null) {
                int idx = 0;
                for (MarkerInfo info : mInfoList) {
                    if (id.equals(info.id)) {
                        onTap(idx);
                        return;
                    }
                    idx++;
                }
            }
        }

        /** ふきだし左ボタンを押した場合は確認の上で目的地を削除 */
        @Override
        protected boolean onClick_Button1(final int index, final BalloonItem item) {
            // The item is taken from the list by index before the confirmation, so the callback
            // deletes that record even if the list is rebuilt meanwhile.
            final MarkerInfo info = mInfoList.get(index);
            AndroTool.showAlertDialog(FacilityMap.this,
                    R.string.facmap_deldlg_title,
                    R.string.facmap_deldlg_msg,
                    android.R.string.yes,
                    android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The balloon is hidden on both confirm and cancel, which also brings
                            // back the cross line through onBalloonHide.
                            MyBalloonOverlay.this.hideBalloon();
                            fireDel(info);
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            MyBalloonOverlay.this.hideBalloon();
                        }
                    });
            return true;
        }

        /** 中心十字線は非表示 */
        @Override
        protected boolean onBalloonShow(final int index, final BalloonItem item) {
            if (mCrossLine != null) {
                // The centre cross line is hidden while a balloon is open and shown again in
                // onBalloonHide.
                mCrossLine.setVisibility(View.GONE);
            }
            return true;
        }

        /** 中心十字線は表示 */
        @Override
        protected boolean onBalloonHide() {
            if (mCrossLine != null) {
                mCrossLine.setVisibility(View.VISIBLE);
            }
            return true;
        }

        /** ふきだしクリックで地点編集 */
        @Override
        protected boolean onBalloonTap(int index, BalloonItem item) {
            // The balloon is closed first, then the editor is opened for the tapped item; system
            // facilities close without opening it.
            hideBalloon();
            MarkerInfo info = mInfoList.get(index);
            if (info != null) {
                fireEditFac(info);
            }
            return false;
        }
    }
}
