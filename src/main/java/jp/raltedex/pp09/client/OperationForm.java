/*
 * Collects the operation details for a tracking step: transport, activity, destination facility,
 * destination position and a comment, either before departure or as a change while moving. Every
 * choice lives in AppBean rather than in this activity, so it outlives the form and is shared with
 * other screens. onCreate takes the panels to show from PPConfig and fills in a starting choice
 * for each one. The IconMenu and LocatePointMap screens return new picks through onActivityResult,
 * and the update* methods redraw the items from AppBean. Every exit resets the form index to 0.
 */
package jp.raltedex.pp09.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.util.HashMap;

import jp.raltedex.geo.ParcerableGeoPoint;
import jp.raltedex.pp09.client.beans.OpePtn;
import jp.raltedex.pp09.client.beans.PPActive;
import jp.raltedex.pp09.client.beans.PPConfig;
import jp.raltedex.pp09.client.beans.PPFacility;
import jp.raltedex.pp09.client.beans.PPFacilityAttr;
import jp.raltedex.pp09.client.beans.PPTransport;
import jp.raltedex.ui.SimpleItemView;
import jp.raltedex.util.AndroTool;

public class OperationForm extends Activity {
	
	/**
	 * Passed to AndroTool.asyncToast so the confirmation toast in onClick_RegPtn is posted through
	 * this handler.
	 */
	private Handler mHandler = new Handler();
	private AppBean mAppBean = null;
	private TrackService mTrackService = null;
	
	private SimpleItemView mItemTrans = null;
	private SimpleItemView mItemAct = null;
	private SimpleItemView mItemFac = null;
	private TextView mTxtLat = null;
	private TextView mTxtLon = null;
	private EditText mEditCmt = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		
		AppBean.d("OperationForm#onCreate()");
		
		super.onCreate(icicle);
		
		mAppBean = (AppBean)getApplication();
		// Cancelled is the default result, so leaving by Back or by the early finish() when no
		// config exists reports RESULT_CANCELED; only onClick_Ok replaces it.
		setResult(RESULT_CANCELED);
		
		mTrackService = mAppBean.getTrackService();
		
		setContentView(R.layout.operationform);
		
		LinearLayout pantrans = (LinearLayout)findViewById(R.id.opefrm_panel_trans);
		LinearLayout panact = (LinearLayout)findViewById(R.id.opefrm_panel_act);
		LinearLayout panfac = (LinearLayout)findViewById(R.id.opefrm_panel_fac);
		LinearLayout pangeopos = (LinearLayout)findViewById(R.id.opefrm_panel_destpos);
		LinearLayout pancmt = (LinearLayout)findViewById(R.id.opefrm_panel_cmt);
		TextView lbltrans = (TextView)findViewById(R.id.opefrm_lbl_trans);
		TextView lblact = (TextView)findViewById(R.id.opefrm_lbl_act);
		TextView lblfac = (TextView)findViewById(R.id.opefrm_lbl_fac);
		mItemTrans = (SimpleItemView)findViewById(R.id.opefrm_item_trans);
		mItemAct = (SimpleItemView)findViewById(R.id.opefrm_item_act);
		mItemFac = (SimpleItemView)findViewById(R.id.opefrm_item_fac);
		Button btngeopos = (Button)findViewById(R.id.opefrm_btn_destpos);
		mTxtLat = (TextView)findViewById(R.id.opefrm_txt_lat);
		mTxtLon = (TextView)findViewById(R.id.opefrm_txt_lon);
		TextView lblcmt = (TextView)findViewById(R.id.opefrm_lbl_cmt);
		mEditCmt = (EditText)findViewById(R.id.opefrm_edit_cmt);
		
		// Keeps the soft keyboard hidden on open, even when the comment field is visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		boolean usetrans = false;
		boolean useact = false;
		boolean usefac = false;
		boolean usedestpos = false;
		boolean usecmt = false;
		
		PPConfig conf = mTrackService.getPPConfig();
		if (conf != null) {
			
			// In change mode only transport, activity and facility can be enabled; destination
			// position and comment keep their false flags, so their panels are hidden and their
			// labels are never set.
			if (mTrackService.isMoving()) {
				
				setTitle(R.string.opefrm_title_chg);
				
				if (conf.useTransChg) usetrans = true;
				if (conf.useActChg) useact = true;
				if (conf.useDestChg) usefac = true;
				
				lbltrans.setText(getString(R.string.opefrm_lbl_trans, conf.labelTransChg));
				lblact.setText(getString(R.string.opefrm_lbl_act, conf.labelActChg));
				lblfac.setText(getString(R.string.opefrm_lbl_fac, conf.labelDestChg));
				
			} else {
				
				setTitle(R.string.opefrm_title_dep);
				
				if (conf.useTransDep) usetrans = true;
				if (conf.useActDep) useact = true;
				if (conf.useDestDep) usefac = true;
				if (conf.useDestPos) usedestpos = true;
				if (conf.useCmtDep) usecmt = true;
				
				lbltrans.setText(getString(R.string.opefrm_lbl_trans, conf.labelTransDep));
				lblact.setText(getString(R.string.opefrm_lbl_act, conf.labelActDep));
				lblfac.setText(getString(R.string.opefrm_lbl_fac, conf.labelDestDep));
				btngeopos.setText(conf.labelDestPos);
				lblcmt.setText(getString(R.string.opefrm_lbl_cmt, conf.labelCmtDep));
				
			}
			
			// trans
			if (usetrans) {
				// Picks a starting transport in this order: the one stored in AppBean if its code
				// is still in the map, then the service's last transport, then the first value the
				// HashMap yields (in no defined order). The final check drops a last transport
				// whose code is no longer in the map. A null or empty map leaves null.
				PPTransport lasttrans = null;
				HashMap<String, PPTransport> transmap = mTrackService.getTransportMap();
				if (transmap != null && transmap.size() > 0) {
					lasttrans = mAppBean.getStoreTrans();
					if (lasttrans != null && transmap.containsKey(lasttrans.code) == false) {
						lasttrans = null;
					}
					
					if (lasttrans == null) {
						lasttrans = mTrackService.getLastTransport();
					}
					if (lasttrans == null) {
						lasttrans = transmap.values().iterator().next();
					}
					if (lasttrans != null && transmap.containsKey(lasttrans.code) == false) {
						lasttrans = null;
					}
				}
				// Written back even when null, so a stale choice from an earlier form is cleared;
				// a null choice also makes the click listener below do nothing.
				mAppBean.setStoreTrans(lasttrans);
				
				mItemTrans.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAppBean.getStoreTrans() != null) {
							Intent i = new Intent(OperationForm.this, IconMenu.class);
							i.putExtra(AppBean.KEY_ICONMENU_MODE, IconMenu.MENU_TRANSPORT);
							// Mode 0 asks IconMenu for a transport; request code 21 routes its
							// answer to the matching case in onActivityResult.
							startActivityForResult(i, AppBean.REQUEST_ACTIVITY_ICONMENU_TRANS);
						}
					}
				});
				
			} else {
				mAppBean.setStoreTrans(null);
				pantrans.setVisibility(View.GONE);
			}
			
			// act
			if (useact) {
				// Same fallback chain as for transport, checked against the map that getActiveMap
				// returns; mode 1 and request code 22 pair up below.
				PPActive lastact = null;
				HashMap<String, PPActive> actmap = mTrackService.getActiveMap();
				if (actmap != null && actmap.size() > 0) {
					lastact = mAppBean.getStoreAct();
					if (lastact != null && actmap.containsKey(lastact.code) == false) {
						lastact = null;
					}
					
					if (lastact == null) {
						lastact = mTrackService.getLastActive();
					}
					if (lastact == null) {
						lastact = actmap.values().iterator().next();
					}
					if (lastact != null && actmap.containsKey(lastact.code) == false) {
						lastact = null;
					}
				}
				mAppBean.setStoreAct(lastact);
				
				mItemAct.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAppBean.getStoreAct() != null) {
							Intent i = new Intent(OperationForm.this, IconMenu.class);
							i.putExtra(AppBean.KEY_ICONMENU_MODE, IconMenu.MENU_ACTIVITY);
							startActivityForResult(i, AppBean.REQUEST_ACTIVITY_ICONMENU_ACT);
						}
					}
				});
				
			} else {
				mAppBean.setStoreAct(null);
				panact.setVisibility(View.GONE);
			}
			
			// fac
			if (usefac) {
				PPFacility lastfac = null;
				// Candidate facilities depend on the mode: those with usechg while moving and
				// those with usedep before departure, keyed by id.
				HashMap<String, PPFacility> facmap = new HashMap<String, PPFacility>();
				
				if (mTrackService.isMoving()) {
					for (PPFacility fac : mTrackService.getFacilityMap().values()) {
						if (fac.usechg) {
							facmap.put(fac.id, fac);
						}
					}
					
				} else {
					for (PPFacility fac : mTrackService.getFacilityMap().values()) {
						if (fac.usedep) {
							facmap.put(fac.id, fac);
						}
					}
				}
				
				if (facmap != null && facmap.size() > 0) {
					lastfac = mAppBean.getStoreFac();
					if (lastfac != null && facmap.containsKey(lastfac.id) == false) {
						lastfac = null;
					}
					
					// Unlike transport and activity, each fallback step is checked against the
					// filtered map at once, so a last facility outside the current mode's set is
					// skipped.
					if (lastfac == null) {
						lastfac = mTrackService.getLastFacility();
						if (lastfac != null && facmap.containsKey(lastfac.id) == false) {
							lastfac = null;
						}
					}
					if (lastfac == null) {
						lastfac = facmap.values().iterator().next();
						if (lastfac != null && facmap.containsKey(lastfac.id) == false) {
							lastfac = null;
						}
					}
				}
				mAppBean.setStoreFac(lastfac);
				
				mItemFac.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAppBean.getStoreFac() != null) {
							Intent i = new Intent(OperationForm.this, IconMenu.class);
							i.putExtra(AppBean.KEY_ICONMENU_MODE, IconMenu.MENU_FACILITY);
							startActivityForResult(i, AppBean.REQUEST_ACTIVITY_ICONMENU_FAC);
						}
					}
				});
				
			} else {
				mAppBean.setStoreFac(null);
				panfac.setVisibility(View.GONE);
			}
			
			// dest pos
			if (usedestpos == false) {
				mAppBean.setStoreDestPos(null);
				pangeopos.setVisibility(View.GONE);
			}
			
			// comment
			if (usecmt == false) {
				pancmt.setVisibility(View.GONE);
			}
			
			// view
			updateTrans();
			updateAct();
			updateFac();
			updateDestPos();
			
		} else {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Form index 1 marks this form as the active one; onClick_Ok, onClick_Back and
		// onClick_RegPtn set it back to 0.
		mAppBean.setFormIdx(AppBean.FORM_IDX_OPERATION);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mEditCmt != null) {
			// Runs on every resume, so the comment is restored after returning from IconMenu or
			// LocatePointMap.
			mEditCmt.setText(mAppBean.getStoreCmt());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		String memo = null;
		if (mEditCmt != null) {
			memo = mEditCmt.getText().toString();
			// Blank text is stored as null, so an empty field counts as no comment.
			if (memo != null && memo.length() == 0) memo = null;
		}
		mAppBean.setStoreCmt(memo);
	}
	
	@Override
	public void onBackPressed() {
		// The hardware Back key takes the same path as the on-screen back button, which also
		// clears the stored image URI.
		onClick_Back(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppBean.d("OperationForm#onDestroy()");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
			case AppBean.REQUEST_ACTIVITY_ICONMENU_TRANS:
				if (resultCode == RESULT_OK) {
					// The returned code is looked up in the current map; a code that is not there
					// is ignored, and the previous choice stays.
					String transcd = data.getStringExtra(AppBean.KEY_ICONMENU_RESULT);
					if (transcd != null) {
						AppBean.d("OperationForm#onActivityResult() REQUEST_ACTIVITY_ICONMENU: " + transcd);
						PPTransport trans = mTrackService.getTransportMap().get(transcd);
						if (trans != null) {
							mAppBean.setStoreTrans(trans);
							updateTrans();
						}
					}
				}
				break;
				
			case AppBean.REQUEST_ACTIVITY_ICONMENU_ACT:
				if (resultCode == RESULT_OK) {
					String actcd = data.getStringExtra(AppBean.KEY_ICONMENU_RESULT);
					if (actcd != null) {
						AppBean.d("OperationForm#onActivityResult() REQUEST_ACTIVITY_ICONMENU: " + actcd);
						PPActive act = mTrackService.getActiveMap().get(actcd);
						if (act != null) {
							mAppBean.setStoreAct(act);
							updateAct();
						}
					}
				}
				break;
				
			case AppBean.REQUEST_ACTIVITY_ICONMENU_FAC:
				if (resultCode == RESULT_OK) {
					String facid = data.getStringExtra(AppBean.KEY_ICONMENU_RESULT);
					if (facid != null) {
						AppBean.d("OperationForm#onActivityResult() REQUEST_ACTIVITY_ICONMENU: " + facid);
						PPFacility fac = mTrackService.getFacilityMap().get(facid);
						if (fac != null) {
							PPFacility old = mAppBean.getStoreFac();
							// Choosing a different facility, or one when none was set, clears the
							// custom destination position, which belonged to the old choice;
							// choosing the same facility again keeps it.
							if (old == null || facid.equals(old.id) == false) {
								mAppBean.setStoreDestPos(null);
								updateDestPos();
							}
							mAppBean.setStoreFac(fac);
							updateFac();
						}
					}
				}
				break;
				
			case AppBean.REQUEST_ACTIVITY_GEOPOS:
				if (resultCode == RESULT_OK) {
					AppBean.d("OperationForm#onActivityResult() REQUEST_ACTIVITY_GEOPOS");
					// A position picked on the map replaces the destination and sets the facility
					// to the entry stored under a fixed id; if the map has no such key, the
					// facility becomes null and shows as empty.
					ParcerableGeoPoint geo = (ParcerableGeoPoint)data.getParcelableExtra(AppBean.KEY_LOCATEPOINT_GEOPOS);
					mAppBean.setStoreDestPos(geo);
					updateDestPos();
					
					mAppBean.setStoreFac(mTrackService.getFacilityMap().get("99999"));
					updateFac();
				}
				break;
				
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
				
		}
	}
	
	public void onClick_Ok(View v) {
		
		// The result intent carries no extras; the chosen values stay in AppBean.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);

		finish();
	}
	
	public void onClick_Back(View v) {
		
		mAppBean.setImageUri(null);
		mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
		
		finish();
	}
	
	public void onClick_RegPtn(View v) {
		
		if (mTrackService != null) {
			// Stores the current choices as a pattern, typed 2 while moving and 1 before
			// departure, then leaves like Back, so the result stays cancelled.
			OpePtn ptn = OpePtn.getInstance(this,
					mTrackService.isMoving() ? OpePtn.OPE_CHG : OpePtn.OPE_DEP,
					mAppBean.getStoreTrans(), mAppBean.getStoreAct(), mAppBean.getStoreFac(), null, null);
			mTrackService.addOpePattern(ptn);
			AndroTool.asyncToast(mHandler, this, R.string.opefrm_txt_regptn_done, Toast.LENGTH_SHORT);
		}
		
		mAppBean.setImageUri(null);
		mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
		
		finish();
	}
	
	public void onClick_DestPos(View v) {
		
		// Centres the map on the first position available: the stored destination, the selected
		// facility's geopos, the service's average location, and last the config default.
		GeoPoint geo = mAppBean.getStoreDestPos();
		if (geo == null) {
			PPFacility fac = mAppBean.getStoreFac();
			if (fac != null) {
				geo = fac.geopos;
			}
		}
		if (geo == null) {
			geo = mTrackService.getAvgLoc();
		}
		if (geo == null) {
			PPConfig conf = mTrackService.getPPConfig();
			// Converts the default from degrees to the integer microdegrees GeoPoint uses, e.g.
			// 35.681 becomes 35681000.
			geo = new GeoPoint((int)(conf.defaultLat * 1000000.0), (int)(conf.defaultLon * 1000000.0));
		}
		
		Intent intent = new Intent(OperationForm.this, LocatePointMap.class);
		intent.putExtra(AppBean.KEY_LOCATEPOINT_GEOPOS, new ParcerableGeoPoint(geo));
		startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_GEOPOS);
	}
	
	private void updateTrans() {
		PPTransport obj = mAppBean.getStoreTrans();
		if (obj != null) {
			mItemTrans.setIcon(obj.iconid);
			mItemTrans.setText(obj.name);
			
		} else {
			// An icon of -1 and null text empty the item when nothing is chosen.
			mItemTrans.setIcon(-1);
			mItemTrans.setText(null);
		}
	}
	
	private void updateAct() {
		PPActive obj = mAppBean.getStoreAct();
		if (obj != null) {
			mItemAct.setIcon(obj.iconid);
			mItemAct.setText(obj.name);
			
		} else {
			mItemAct.setIcon(-1);
			mItemAct.setText(null);
		}
	}
	
	private void updateFac() {
		PPFacility obj = mAppBean.getStoreFac();
		if (obj != null) {
			// The facility icon comes from its attribute's entry, found by attrcode, with the
			// undefined icon when the attribute is unknown.
			PPFacilityAttr attr = mTrackService.getFacilityAttrMap().get(obj.attrcode);
			if (attr != null) {
				mItemFac.setIcon(attr.iconid);
			} else {
				mItemFac.setIcon(R.drawable.icon_undefined);
			}
			mItemFac.setText(obj.name);
			
		} else {
			mItemFac.setIcon(-1);
			mItemFac.setText(null);
		}
	}
	
	private void updateDestPos() {
		GeoPoint geopos = mAppBean.getStoreDestPos();
		if (geopos != null) {
			// Microdegrees back to degrees, e.g. 35681000 becomes 35.681; with no position both
			// lines show "---".
			double lat = geopos.getLatitudeE6() / 1000000.0;
			double lon = geopos.getLongitudeE6() / 1000000.0;
			mTxtLat.setText(getString(R.string.opefrm_txt_lat, String.valueOf(lat)));
			mTxtLon.setText(getString(R.string.opefrm_txt_lon, String.valueOf(lon)));
			
		} else {
			mTxtLat.setText(getString(R.string.opefrm_txt_lat, "---"));
			mTxtLon.setText(getString(R.string.opefrm_txt_lon, "---"));
		}
	}
}
