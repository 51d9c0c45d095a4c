/*
 * The main screen of the tracking client. It checks that location is enabled, starts and binds
 * TrackService, and once the service is bound it runs innerOnResume. innerOnResume attaches to the
 * service, handles a pending intent once (a notification action, or a browsable URI that encodes a
 * departure, change, arrival or stamp), and reopens whichever sub-form the AppBean form index
 * names. Sub-forms are started for a result and pass their input back through AppBean store
 * fields, which onActivityResult forwards to TrackService.setOperation or setEntry. While the main
 * form shows, a Timer refreshes the widgets every 10 seconds, and an ACTION_CONN_OK broadcast also
 * refreshes them.
 */
package jp.raltedex.pp09.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.util.Timer;
import java.util.TimerTask;

import jp.raltedex.geo.ParcerableGeoPoint;
import jp.raltedex.pp09.client.beans.DestData;
import jp.raltedex.pp09.client.beans.OpeData;
import jp.raltedex.pp09.client.beans.OpePtn;
import jp.raltedex.pp09.client.beans.PPActive;
import jp.raltedex.pp09.client.beans.PPCategory;
import jp.raltedex.pp09.client.beans.PPConfig;
import jp.raltedex.pp09.client.beans.PPFacility;
import jp.raltedex.pp09.client.beans.PPFacilityAttr;
import jp.raltedex.pp09.client.beans.PPMessage;
import jp.raltedex.pp09.client.beans.PPTransport;
import jp.raltedex.pp09.client.beans.PPUser;
import jp.raltedex.util.AndroTool;

/**
 * Holds the bound TrackService only between onServiceConnected and onServiceDisconnected. Every
 * method that uses it checks it for null first, so actions taken before binding finishes are
 * skipped.
 */
public class Main extends Activity {

	/**
	 * Period between widget refreshes, in milliseconds, while the main form is visible.
	 */
	private static final long REFRESH_TICK_DURATION = 10000; // 10秒

	/**
	 * Created on the UI thread when the activity is constructed; asyncToast uses it to post toasts
	 * back to that thread.
	 */
	private volatile Handler mHandler = new Handler();
	private AppBean mAppBean = null;
	private TrackService mTrackService = null;
	/**
	 * Stays null when checkGps fails in onCreate, so onDestroy knows there is nothing to unbind.
	 */
	private ServiceConnection mServiceConnection = null;
	/**
	 * Likewise null when onCreate finished early, which makes onDestroy skip unregisterReceiver.
	 */
	private BroadcastReceiver mBroadcastReceiver = null;

	/**
	 * Non-null only while the main form is shown. innerOnResume creates it and onPause cancels it.
	 */
	private Timer mTickTimer = null;

	private TextView mTxtSurveyNm;
	private TextView mTxtTrans;
	private ImageView mImgTrans;
	private TextView mTxtDest;
	private TextView mTxtInfo;
	private TextView mTxtMsg;
	private ImageButton mBtnDep;
	private ImageButton mBtnArr;
	private ImageButton mBtnCmt;
	private ImageButton mBtnMap;

	/**
	 * A cancelled Timer cannot schedule again, so the field is nulled to let innerOnResume build a
	 * fresh one on the next resume.
	 */
	private void stopTickTimer() {
		if (mTickTimer != null) {
			mTickTimer.cancel();
			mTickTimer = null;
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		AppBean.d("Main#onNewIntent()");

		super.onNewIntent(intent);
		// Replacing the stored intent lets innerOnResume read the new one through getIntent, and
		// the flag makes it handled exactly once on the next resume.
		setIntent(intent);
		mResolveIntent = true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		AppBean.d("Main#onCreate()");

		super.onCreate(savedInstanceState);
		// The Application object is the shared AppBean that carries form state and results between
		// this activity and its sub-forms.
		mAppBean = (AppBean) getApplication();

		setContentView(R.layout.main);

		mTxtSurveyNm = (TextView) findViewById(R.id.main_txt_surveyname);
		mTxtTrans = (TextView) findViewById(R.id.main_txt_trans);
		mTxtDest = (TextView) findViewById(R.id.main_txt_dest);
		mTxtInfo = (TextView) findViewById(R.id.main_txt_info);
		mTxtMsg = (TextView) findViewById(R.id.main_txt_message);
		mImgTrans = (ImageView) findViewById(R.id.main_img_trans);
		mBtnDep = (ImageButton) findViewById(R.id.main_btn_departure);
		mBtnArr = (ImageButton) findViewById(R.id.main_btn_arrival);
		mBtnCmt = (ImageButton) findViewById(R.id.main_btn_comment);
		mBtnMap = (ImageButton) findViewById(R.id.main_btn_map);

		// Long-pressing the transport image offers to open the web page only when the service is
		// bound and an account is set; otherwise nothing is shown.
		mImgTrans.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mTrackService != null && mTrackService.isSetAccount()) {
					AndroTool.showAlertDialog(Main.this,
							R.string.app_name,
							R.string.main_txt_webconfirm,
							android.R.string.ok,
							android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Main.this.fireMyPage();
								}
							},
							null);
				}
				// The long press is consumed even when no dialog appears.
				return true;
			}
		});

		// When location is off, checkGps has already opened the settings screen, so the activity
		// finishes without registering the receiver or starting the service.
		if (checkGps() == false) {
			finish();

		} else {
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					AppBean.d("BroadcastReceiver#onReceive() ");
					String action = intent.getAction();
					if (action.equals(AppBean.ACTION_CONN_OK)) {
						updateWidgets();
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(AppBean.ACTION_CONN_OK);
			registerReceiver(mBroadcastReceiver, filter);

			// Service接続
			mServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(final ComponentName name) {
					mTrackService = null;
				}

				@Override
				public void onServiceConnected(final ComponentName name,
						final IBinder service) {
					mTrackService = ((TrackService.TrackServiceBinder) service)
							.getService();
					AppBean.d("Main.mServiceConnection#onServiceConnected()");
					// onResume usually runs before the binding completes, and innerOnResume does
					// nothing while mTrackService is null, so the first real resume work happens
					// here.
					innerOnResume();
				}
			};
			// Starting the service before binding keeps it alive after onDestroy unbinds; the exit
			// menu item is where it is stopped.
			Intent service = new Intent(this, TrackService.class);
			startService(service);
			bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStart() {
		AppBean.d("Main#onStart()");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		AppBean.d("Main#onRestart()");
		super.onRestart();
	}

	/**
	 * Starts true so the launch intent is handled on the first resume. onNewIntent sets it again.
	 */
	private boolean mResolveIntent = true;

	/**
	 * Runs on every resume and again once the service connects; both paths need location enabled
	 * and a bound service.
	 */
	private void innerOnResume() {
		if (checkGps() && mTrackService != null) {
			mTrackService.attachActivity(false, false, false);

			if (mResolveIntent) {
				// Cleared before handling, so a later resume cannot repeat an operation from the
				// same intent.
				mResolveIntent = false;

				/*
				 * 外部からの起動
				 */
				Intent intent = this.getIntent();
				if (intent != null && intent.getAction() != null) {
					AppBean.d("Main#innerOnResume() " + intent.getAction());
					if (intent.getAction().equals(
							AppBean.ACTION_MAIN_REGUSERMENU)) {
						mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
						fireAccount();

					} else if (intent.getAction().equals(
							AppBean.ACTION_MAIN_NEWMESSAGE)) {
						mAppBean.setFormIdx(AppBean.FORM_IDX_MESSAGE);

					} else if (intent.getAction().equals(Intent.ACTION_VIEW)
							&& intent.hasCategory(Intent.CATEGORY_BROWSABLE)
							&& intent.getData() != null
							&& mTrackService != null) {
						// The URI path selects the operation. The trs, act and fac query codes are
						// looked up in the service maps, and a missing or unknown code leaves that
						// value null.
						Uri uri = intent.getData();
						String path = uri.getPath();
						if (OpePtn.PATH_DEP.equalsIgnoreCase(path)
								|| OpePtn.PATH_CHG.equalsIgnoreCase(path)) {
							String param_trscd = uri.getQueryParameter(OpePtn.PARAM_TRS);
							PPTransport trans = null;
							if (param_trscd != null) {
								trans = mTrackService
										.getTransportMap().get(param_trscd);
							}
							String param_actcd = uri.getQueryParameter(OpePtn.PARAM_ACT);
							PPActive act = null;
							if (param_actcd != null) {
								act = mTrackService.getActiveMap()
										.get(param_actcd);
							}
							String param_facid = uri.getQueryParameter(OpePtn.PARAM_FAC);
							PPFacility fac = null;
							if (param_facid != null) {
								fac = mTrackService
										.getFacilityMap().get(param_facid);
							}
							// A departure URI applies only when not moving and a change URI only
							// when moving; a mismatched one is ignored. The facility is passed
							// only if its usedep or usechg flag allows it.
							if (OpePtn.PATH_DEP.equalsIgnoreCase(path)) {
								if (!mTrackService.isMoving()) {
									mTrackService.setOperation(
											OpeData.POSST_DEPARTURE, trans, act,
											(fac == null || !fac.usedep) ? null
													: fac, null, null);
									mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
								}
							} else {
								if (mTrackService.isMoving()) {
									mTrackService.setOperation(
											OpeData.POSST_CHANGE, trans, act,
											(fac == null || !fac.usechg) ? null
													: fac, null, null);
									mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
								}
							}
						} else if (OpePtn.PATH_ARR.equalsIgnoreCase(path)) {
							// An arrival URI is ignored unless a trip is in progress.
							if (mTrackService.isMoving()) {
								mTrackService.setOperation(
										OpeData.POSST_ARRIVAL, null, null,
										null, null, null);
								mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
							}
						} else if (OpePtn.PATH_STAMP.equalsIgnoreCase(path)) {
							// A stamp records an entry with the optional category and comment,
							// timed at the moment the URI is handled.
							String param_catcd = uri.getQueryParameter(OpePtn.PARAM_CAT);
							PPCategory cat = null;
							if (param_catcd != null) {
								cat = mTrackService
										.getCategoryMap().get(param_catcd);
							}
							String comment = uri.getQueryParameter(OpePtn.PARAM_CMT);
							mTrackService.setEntry(cat, comment, null,
									System.currentTimeMillis());
							mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
						}
					}
				}
			}

			// Restores the form named by the AppBean index. The main form starts the tick timer
			// with no initial delay and refreshes at once; the other indices reopen their
			// sub-form.
			switch (mAppBean.getFormIdx()) {
			case AppBean.FORM_IDX_MAIN:
				// innerOnResume can run twice per resume (from onResume and from
				// onServiceConnected), and this check prevents a second timer.
				if (mTickTimer == null) {
					mTickTimer = new Timer();
					mTickTimer.schedule(new TickTask(), 0,
							REFRESH_TICK_DURATION);
				}
				updateWidgets();
				break;
			case AppBean.FORM_IDX_OPERATION:
				fireDeparture();
				break;
			case AppBean.FORM_IDX_COMMENT:
				fireComment();
				break;
			case AppBean.FORM_IDX_TRACEMAP:
				fireMap();
				break;
			case AppBean.FORM_IDX_FACILITYMAP:
				fireFacility(null);
				break;
			case AppBean.FORM_IDX_MESSAGE:
				fireMessage();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		innerOnResume();
	}

	@Override
	protected void onPause() {
		AppBean.d("Main#onPause()");

		super.onPause();
		// Detaches from the service and stops the timer so that no refresh ticks run while the
		// screen is hidden.
		if (mTrackService != null) {
			mTrackService.detachActivity();
		}
		stopTickTimer();
	}

	@Override
	protected void onStop() {
		AppBean.d("Main#onStop()");

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		AppBean.d("Main#onDestroy()");

		// Both are skipped when onCreate finished early, because they were never registered or
		// bound.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean result = true;

		// The whole menu is suppressed until the service is bound.
		if (super.onPrepareOptionsMenu(menu) == false
				|| mTrackService == null) {
			result = false;
		} else {

			boolean enable_mypage = false; // マイページ
			boolean enable_message = false; // 情報
			boolean enable_facility = false; // 施設登録
			boolean enable_opeptn = false; // パターン操作

			if (mTrackService.isSetAccount()) {
				enable_mypage = true;
				enable_message = true;
				PPConfig conf = mTrackService.getPPConfig();
				// Facility registration is offered only when the configuration allows a
				// destination on departure or on change.
				if (conf != null && (conf.useDestDep || conf.useDestChg)) {
					enable_facility = true;
				}
				enable_opeptn = true;
			}

			// マイページ
			menu.findItem(R.id.main_menuitem_mypage).setEnabled(
					enable_mypage);

			// 情報
			menu.findItem(R.id.main_menuitem_message).setEnabled(
					enable_message);

			// 施設登録
			if (enable_facility) {
				MenuItem item_facility = menu
						.findItem(R.id.main_menuitem_facility);
				item_facility.setTitle(R.string.main_menuitem_facility);
				item_facility.setEnabled(enable_facility);

			} else {
				MenuItem item_facility = menu
						.findItem(R.id.main_menuitem_facility);
				// When disabled, the facility item keeps its slot but shows a blank title.
				item_facility.setTitle(" ");
				item_facility.setEnabled(enable_facility);
			}

			menu.findItem(R.id.main_menuitem_opeptn).setEnabled(
					enable_opeptn);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.main_menuitem_mypage:
			this.fireMyPage();
			break;
		case R.id.main_menuitem_message:
			this.fireMessage();
			break;
		case R.id.main_menuitem_facility:
			this.fireFacility(null);
			break;
		case R.id.main_menuitem_opeptn:
			this.fireOpePattern();
			break;
		case R.id.main_menuitem_account:
			this.fireAccount();
			break;
		case R.id.main_menuitem_about:
			this.fireAbout();
			break;
		// Exit stops the started service and finishes; onDestroy then unbinds.
		case R.id.main_menuitem_exit:
			// 終了(Serviceを停止してFormを終了させる)
			Intent service = new Intent(this, TrackService.class);
			stopService(service);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case AppBean.REQUEST_ACTIVITY_REGUSER_MENU:
			if (resultCode == RESULT_OK && mTrackService != null) {
				// The extra tells resetUser whether the account details were changed; a missing
				// extra counts as false.
				boolean reset_flg = data.getBooleanExtra(
						AppBean.KEY_REGUSER_UPDATED, false);
				mTrackService.resetUser(reset_flg);
			}
			break;
		case AppBean.REQUEST_ACTIVITY_OPERATION:
			if (resultCode == RESULT_OK && mTrackService != null) {
				// Reads the operation chosen in the form from the AppBean store fields. The
				// destination point is cleared at once so it cannot be reused by a later
				// operation.
				PPTransport trans = mAppBean.getStoreTrans();
				PPActive act = mAppBean.getStoreAct();
				PPFacility fac = mAppBean.getStoreFac();
				GeoPoint geopos = mAppBean.getStoreDestPos();
				mAppBean.setStoreDestPos(null);
				short posst = OpeData.POSST_DEPARTURE;
				// If a trip is already in progress the result is a change, not a departure, and
				// the destination point is dropped. For example, moving=true gives POSST_CHANGE
				// with geopos null.
				if (mTrackService.isMoving()) {
					posst = OpeData.POSST_CHANGE;
					geopos = null;
				}
				String comment = mAppBean.getStoreCmt();
				// An empty comment is sent as null, the same as no comment.
				if (comment != null && comment.length() == 0) {
					comment = null;
				}
				mTrackService.setOperation(posst, trans, act, fac, comment,
						geopos);
				mAppBean.setStoreCmt(null);
			}
			break;
		case AppBean.REQUEST_ACTIVITY_COMMENT:
			if (resultCode == RESULT_OK) {
				if (mTrackService != null) {
					mTrackService.setEntry(mAppBean.getStoreCat(),
							mAppBean.getStoreMemo(),
							mAppBean.getImageUri(),
							mAppBean.getStoreRecMsec());
				}
				// The image, memo and record time are reset after the entry is stored; -1 marks
				// the record time as unset.
				mAppBean.setImageUri(null);
				mAppBean.setStoreMemo(null);
				mAppBean.setStoreRecMsec(-1); // リセット
			}
			break;
		// The trace map result needs no handling.
		case AppBean.REQUEST_ACTIVITY_TRACEMAP:
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/***************************************************************************
	 * メインボタン
	 ***************************************************************************/

	public void onClick_Departure(final View view) {
		this.fireDeparture();
	}

	public void onClick_Arrival(final View v) {
		this.fireArrival();
	}

	public void onClick_Comment(final View v) {
		// The timestamp is taken when the button is pressed, not when the form returns, and
		// becomes the entry time in onActivityResult.
		mAppBean.setStoreRecMsec(System.currentTimeMillis()); // 現在時刻を記録
		this.fireComment();
	}

	public void onClick_Map(final View v) {
		this.fireMap();
	}

	private void fireDeparture() {
		AppBean.d("Main#fireDeparture()");
		if (mTrackService != null) {
			// Hands the bound service to AppBean before the operation form is launched.
			mAppBean.setTrackService(mTrackService);
			Intent intent = new Intent(this, OperationForm.class);
			startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_OPERATION);
		}
	}

	private void fireArrival() {
		AppBean.d("Main#fireArrival()");
		// The departure data is read before the arrival is recorded, so the dialog below still
		// describes the finished trip.
		if (mTrackService != null && mTrackService.isMoving()) {
			long depmsec = mTrackService.getDepDateMsec();
			PPTransport deptrs = mTrackService.getDepTransport();
			PPActive depact = mTrackService.getDepActive();
			PPFacility depfac = mTrackService.getDepFacility();

			/*
			 * 到着報告
			 */
			final GeoPoint curpos = mTrackService.getAvgLoc();
			mTrackService.setOperation(OpeData.POSST_ARRIVAL, null, null,
					null, null, null);
			updateWidgets();

			/*
			 * 施設登録の確認
			 */
			if (mTrackService.getPPConfig().useDestDep && depfac != null
					&& depfac.isUndefined() && curpos != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.main_arrdlg_title)
						.setMessage(R.string.main_arrdlg_message)
						.setCancelable(true)
						.setPositiveButton(R.string.main_arrdlg_btn_regfac,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										fireFacility(curpos);
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										dialog.cancel();
									}
								});

				// A destination whose recmsec equals this trip's departure time is already saved,
				// so the button that saves the position is left off and the same trip cannot be
				// registered twice.
				boolean existdest = false;
				for (DestData dat : mTrackService.getDestDataList()) {
					if (depmsec == dat.recmsec) {
						existdest = true;
						break;
					}
				}

				if (!existdest) {
					// Built now and captured as final so the button listener stores exactly this
					// trip's data.
					final DestData dest = DestData.getInstance(depmsec, deptrs,
							depact, depfac, curpos);
					builder.setNeutralButton(
							R.string.main_arrdlg_btn_regpos,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									mTrackService.addDestData(dest);
									AndroTool.asyncToast(mHandler,
											Main.this,
											R.string.main_arrdlg_msg_regpos,
											Toast.LENGTH_SHORT);
								}
							});
				}
				builder.create().show();
			}
		}
	}

	private void fireComment() {
		AppBean.d("Main#fireComment()");
		if (mTrackService != null) {
			mAppBean.setTrackService(mTrackService);
			Intent intent = new Intent(this, CommentForm.class);
			startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_COMMENT);
		}
	}

	private void fireMap() {
		mAppBean.setFormIdx(AppBean.FORM_IDX_TRACEMAP);
		Intent intent = new Intent(this, TraceMap.class);
		startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_TRACEMAP);
	}

	private void fireMessage() {
		if (mTrackService != null) {
			// Cancels the new-message notification. The form index is set to message and then
			// straight back to main, so the next resume shows the main form; no activity is
			// launched here.
			mTrackService.cancelNewMsgNotification();
			mAppBean.setFormIdx(AppBean.FORM_IDX_MESSAGE);
			mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN); // すぐに元に戻す
		}
	}

	private OpePtnDialog mDlgOpePtn = null;

	/**
	 * Lists the saved operation patterns. A tap asks to redo one, and a long press opens a context
	 * menu to redo, delete, add a home shortcut or write the pattern to NFC.
	 */
	class OpePtnDialog extends Dialog {

		/**
		 * Set on a tap or a long press. mPosition is set only on a long press and gives the list
		 * index that delete removes.
		 */
		private OpePtn mCurOpePtn = null;
		private int mPosition = -1;

		public OpePtnDialog(final Context context) {
			super(context);
		}

		/**
		 * Rebuilds the adapter from the service list after a deletion.
		 */
		private void updateList() {
			ListView list = (ListView) findViewById(R.id.main_opeptndlg_list);
			list.setAdapter(new ArrayAdapter<OpePtn>(Main.this,
					R.layout.opeptn_row, mTrackService.getOpePtnList()));
		}

		@Override
		protected void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setTitle(R.string.main_menuitem_opeptn);
			this.setCancelable(true);

			setContentView(R.layout.opeptndlg);

			// Cancelボタン
			Button btncancel = ((Button) findViewById(R.id.main_opeptndlg_btn));
			btncancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel();
				}
			});

			// List
			ListView list = (ListView) findViewById(R.id.main_opeptndlg_list);
			// The long-click listener returns false, so the event goes on to the context menu,
			// which is built after mCurOpePtn and mPosition are set.
			list.setOnCreateContextMenuListener(this);
			list.setAdapter(new ArrayAdapter<OpePtn>(Main.this,
					R.layout.opeptn_row, mTrackService.getOpePtnList()));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					mCurOpePtn = (OpePtn) parent.getItemAtPosition(position);
					if (mCurOpePtn != null) {
						fireOpePattern_Redo(mCurOpePtn);
					}
				}
			});
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					mCurOpePtn = (OpePtn) parent.getItemAtPosition(position);
					mPosition = position;
					return false;
				}
			});
		}

		public void onClick_Cancel(final View v) {
			this.cancel();
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu,
				final View v, final ContextMenu.ContextMenuInfo menuInfo) {
			Main.this.getMenuInflater().inflate(R.menu.main_opeptn, menu);
			menu.setHeaderTitle(R.string.main_opeptn_title);
			// Arrival patterns cannot be deleted, and NFC writing is disabled on devices without
			// the NFC feature.
			if (mCurOpePtn.type == OpePtn.OPE_ARR) {
				menu.findItem(R.id.main_opeptn_menuitem_delete).setEnabled(
						false);
			}
			if (mAppBean.isFeatureNfc() == false) {
				menu.findItem(R.id.main_opeptn_menuitem_writenfc).setEnabled(
						false);
			}

			super.onCreateContextMenu(menu, v, menuInfo);
		}

		@Override
		public boolean onMenuItemSelected(final int featureId,
				final MenuItem item) {
			boolean result = true;
			switch (item.getItemId()) {
			case R.id.main_opeptn_menuitem_redo:
				if (mCurOpePtn != null) {
					fireOpePattern_Redo(mCurOpePtn);
				}
				break;
			case R.id.main_opeptn_menuitem_delete:
				if (mCurOpePtn != null) {
					fireOpePattern_Delete(mCurOpePtn, mPosition);
				}
				break;
			case R.id.main_opeptn_menuitem_homeshortcut:
				if (mCurOpePtn != null) {
					fireOpePattern_HomeShortCut(mCurOpePtn);
				}
				break;
			case R.id.main_opeptn_menuitem_writenfc:
				if (mCurOpePtn != null) {
					fireOpePattern_WriteNfc(mCurOpePtn);
				}
				break;
			default:
				result = super.onMenuItemSelected(featureId, item);
				break;
			}
			return result;
		}

		private void fireOpePattern_Delete(final OpePtn ptnobj,
				final int position) {
			// Removes by the position captured at the long press; the pattern object is not used
			// to find the entry.
			mTrackService.removeOpePattern(position);
			updateList();
		}

		private void fireOpePattern_HomeShortCut(final OpePtn ptnobj) {
			final String scheme = "tfexecapp";
			final String auth = "launcher.sample.example";

			// The pattern value is appended right after the authority, so it supplies the path and
			// query of a browsable VIEW URI of the kind innerOnResume interprets.
			Uri uri = Uri.parse(scheme + "://" + auth + ptnobj.value);
			Intent scintent = new Intent(Intent.ACTION_VIEW, uri);
			scintent.addCategory(Intent.CATEGORY_BROWSABLE);

			Intent shortcutIntent = new Intent();
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, scintent);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ptnobj.title);
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
					.fromContext(Main.this, R.drawable.icon);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			// The launcher broadcast adds a home-screen shortcut that fires the pattern URI,
			// labelled with the pattern title.
			shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			Main.this.sendBroadcast(shortcutIntent);
		}

		private void fireOpePattern_WriteNfc(final OpePtn ptnobj) {
			// Title and value travel as extras to the NFC writing activity.
			Intent intent = new Intent(Main.this, WritePtn.class);
			intent.putExtra(AppBean.KEY_WRITEPTN_TITLE, ptnobj.title);
			intent.putExtra(AppBean.KEY_WRITEPTN_VALUE, ptnobj.value);
			AppBean.d("fireOpePattern_WriteNfc() :" + ptnobj.value);
			Main.this.startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_WRITEPTN);
		}
	}

	/**
	 * Asks for confirmation with the pattern title, then fires the pattern as a browsable VIEW
	 * intent and closes the pattern dialog if it is open. Cancelling does nothing.
	 */
	private void fireOpePattern_Redo(final OpePtn ptnobj) {
		String stryes = getString(android.R.string.yes);
		String strno = getString(android.R.string.no);

		AndroTool.showAlertDialog(Main.this,
				getString(R.string.main_opeptn_title_redo), ptnobj.title,
				stryes, strno,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						final String scheme = "tfexecapp";
						final String auth = "launcher.sample.example";
						Uri uri = Uri.parse(scheme + "://" + auth + ptnobj.value);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						mAppBean.writeLog("Main#fireOpePtn_Redo(): "
								+ uri.toString());
						startActivity(intent);
						if (mDlgOpePtn != null) {
							mDlgOpePtn.dismiss();
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
					}
				}
		);
	}

	private void fireOpePattern() {
		// The dialog opens only when the service is bound and has a pattern list.
		if (mTrackService != null && mTrackService.getOpePtnList() != null) {
			mDlgOpePtn = new OpePtnDialog(this);
			mDlgOpePtn.setOwnerActivity(this);
			mDlgOpePtn.show();
		}
	}

	private void fireAccount() {
		Intent intent = new Intent(this, RegUserMenu.class);
		this.startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_REGUSER_MENU);
	}

	/**
	 * Needs a user, a configuration and a non-blank page URL; otherwise it returns silently.
	 */
	private void fireMyPage() {
		if (mTrackService != null) {
			PPUser user = mTrackService.getPPUser();
			PPConfig conf = mTrackService.getPPConfig();
			if (user == null
					|| conf == null
					|| conf.myPageUrl == null
					|| conf.myPageUrl.trim().length() == 0) {
				return;
			}

			String seed = String.valueOf(System.currentTimeMillis());
			// The current time serves as the seed, and the token is derived from it and the
			// device's Android id.
			String authtoken = user.calcAuthToken(mAppBean.getAndroidId(), seed);

			// The parameters are appended directly to the trimmed URL, so a configured URL ending
			// in "?" becomes "...?l=<loginId>&s=<millis>&t=<token>".
			String url = conf.myPageUrl.trim();
			url += "l=" + user.loginId;
			url += "&s=" + seed;
			url += "&t=" + authtoken;

			AppBean.d("Main#MyPage() url: " + conf.myPageUrl.trim());

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// The browser is started as a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		}
	}

	private void fireFacility(final GeoPoint geopos) {
		if (mTrackService != null) {
			// Marks the facility map as the current form and shares the service and its facility
			// maps through AppBean. When a position is given, it is passed as a parcelable extra.
			mAppBean.setFormIdx(AppBean.FORM_IDX_FACILITYMAP);
			mAppBean.setTrackService(mTrackService);
			mAppBean.setFacMap(mTrackService.getFacilityMap());
			mAppBean.setFacAttrMap(mTrackService.getFacilityAttrMap());
			Intent intent = new Intent(this, FacilityMap.class);
			if (geopos != null) {
				intent.putExtra(AppBean.KEY_FACMAP_GEOPOS,
						new ParcerableGeoPoint(geopos));
			}
			startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_FACILITYMAP);
		}
	}

	private void fireAbout() {
		// These placeholders are shown when no service is bound.
		String ver = "-.-.-";
		int numLoc = 0;
		int numAcc = 0;
		int numOpe = 0;
		int numEntry = 0;
		int numDest = 0;
		if (mTrackService != null) {
			ver = mTrackService.getPackageInfo().versionName;
			numLoc = mTrackService.getLocCount();
			numAcc = mTrackService.getAccCount();
			numOpe = mTrackService.getOpeCount();
			numEntry = mTrackService.getEntryCount();
			numDest = mTrackService.getDestCount();
		}

		String title = getString(R.string.dlgabt_txt_title,
				getString(R.string.app_name), ver);
		String message = getString(R.string.dlgabt_txt_message, numLoc, numAcc,
				numOpe, numEntry, numDest);

		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();

		dlg.setOwnerActivity(this);
		dlg.show();
	}

	/***************************************************************************
	 * メソッド
	 ***************************************************************************/
	private boolean checkGps() {
		// When location is disabled, shows a toast, opens the location settings and returns false;
		// the callers then do nothing or finish.
		boolean result = true;
		if (!AndroTool.checkLocationEnable(getContentResolver(), true, true)) {
			AndroTool.asyncToast(mHandler, this, R.string.main_alert_nolocation,
					Toast.LENGTH_LONG);
			Intent intent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
			result = false;
		}
		return result;
	}

	/**
	 * Collects the state from the service first and then updates every view. An unbound service
	 * leaves the texts empty and the buttons disabled.
	 */
	private void updateWidgets() {
		AppBean.d("Main#updateWidgets()");

		String surveyname = null;
		boolean moving = false;
		PPTransport lasttrans = null;
		PPFacility depdestfac = null;
		PPFacilityAttr lastdepdestfacattr = null;
		String strinfo = null;
		String strmsg = null;
		boolean usecomment = false;

		if (mTrackService != null) {
			PPConfig conf = mTrackService.getPPConfig();
			if (conf != null && conf.surveyName != null) {
				surveyname = conf.surveyName;
			}

			if (mTrackService.isMoving()) {
				moving = true;
				lasttrans = mTrackService.getLastTransport();
				depdestfac = mTrackService.getDepFacility();
				// Elapsed minutes, rounded so that just over half a minute counts up: 30,000 ms
				// gives 59,999/60,000 = 0, and 30,001 ms gives 1.
				long msec = (System.currentTimeMillis()
						- mTrackService.getDepDateMsec() + 30000 - 1) / 60000;
				strinfo = getString(R.string.main_txt_info, msec);
				// While moving, the departure button turns into a change button and arrival is
				// enabled.
				mBtnDep.setImageResource(R.drawable.main_btn_change);
				mBtnArr.setEnabled(true);
			} else {
				mBtnDep.setImageResource(R.drawable.main_btn_departure);
				mBtnArr.setEnabled(false);
			}

			PPFacility lastdepdestfac = mTrackService.getLastDepFacility();
			if (lastdepdestfac != null) {
				lastdepdestfacattr = mTrackService.getFacilityAttrMap().get(
						lastdepdestfac.attrcode);
			}

			usecomment = conf.useEntry;

			// Without an account, departure, arrival, comment and map are all disabled, whatever
			// the configuration says.
			if (mTrackService.isSetAccount()) {
				mBtnDep.setEnabled(true);
				mBtnMap.setEnabled(true);
			} else {
				mBtnDep.setEnabled(false);
				mBtnArr.setEnabled(false);

				usecomment = false;
				mBtnMap.setEnabled(false);
			}

			/*
			 * Message (最大3件)
			 */
			int count = 0;
			StringBuilder sb = new StringBuilder();
			for (PPMessage obj : mTrackService.getMessageMap().values()) {
				sb.append(obj.msg).append("\n");
				count++;
				if (count >= 3) {
					break;
				}
			}
			if (count > 0) {
				strmsg = sb.toString();
			}
		} else {
			// Unbound: the departure button is blanked and every action button is disabled.
			mBtnDep.setImageBitmap(null);
			mBtnDep.setEnabled(false);
			mBtnArr.setEnabled(false);
			mBtnMap.setEnabled(false);
		}

		if (usecomment) {
			mBtnCmt.setImageResource(R.drawable.main_btn_comment);
		} else {
			mBtnCmt.setImageBitmap(null);
		}
		mBtnCmt.setEnabled(usecomment);

		mTxtSurveyNm.setText(surveyname);
		// While moving, shows the last transport's icon and name. Otherwise it shows the icon of
		// the last departure facility's attribute, or the stay icon when there is none.
		if (moving) {
			if (lasttrans != null) {
				mImgTrans.setImageResource(lasttrans.iconid);
				mTxtTrans.setText(lasttrans.name);
			} else {
				mImgTrans.setImageResource(-1);
				mTxtTrans.setText(null);
			}
		} else {
			if (lastdepdestfacattr != null) {
				mImgTrans.setImageResource(lastdepdestfacattr.iconid);
			} else {
				mImgTrans.setImageResource(R.drawable.icon_stay);
			}
			mTxtTrans.setText(null);
		}

		if (depdestfac != null) {
			mTxtDest.setText(depdestfac.name);
		} else {
			mTxtDest.setText(null);
		}

		mTxtInfo.setText(strinfo);
		mTxtMsg.setText(strmsg);
	}

	/**
	 * Runs on the Timer's background thread and posts the refresh to the UI thread, because views
	 * may only be touched there.
	 */
	private class TickTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateWidgets();
				}
			});
		}
	}

}
