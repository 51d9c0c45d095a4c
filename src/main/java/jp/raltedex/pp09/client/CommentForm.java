/*
 * Collects a comment category, an optional memo and an optional camera photo, and hands them back
 * through the shared AppBean instead of the result Intent. onCreate picks a starting category,
 * stores it, then draws the preview and the category row. Choosing a category goes through
 * IconMenu, and onActivityResult stores the pick. The camera button records a file Uri, which is
 * kept across recreation in the saved-state bundle and, on success, registered in MediaStore and
 * stored in AppBean. Ok stores the memo and returns RESULT_OK; Back and the pattern button clear
 * the stored image Uri, and each of these exits sets the active form index back to the main form.
 */
package jp.raltedex.pp09.client;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import jp.raltedex.pp09.client.beans.OpePtn;
import jp.raltedex.pp09.client.beans.PPCategory;
import jp.raltedex.pp09.client.beans.PPConfig;
import jp.raltedex.ui.SimpleItemView;
import jp.raltedex.util.AndroTool;
import jp.raltedex.util.FileTool;
import jp.raltedex.util.ImageTool;

/**
 * コメント入力フォーム
 *
 */
public class CommentForm extends Activity {
	/** Handler for thread event */
	private Handler mHandler = new Handler();

	/** AppBean */
	private AppBean mAppBean = null;

	/** TrackService */
	private TrackService mTrackService = null;

	/** Uri of the captured image */
	private Uri mImageUri = null;

	/** コメント種別 */
	private SimpleItemView mItemCat = null;

	/** メモ */
	private EditText mEditMemo = null;

	/** メモ */
	private ViewGroup mPnlMemo = null;
	
	/**
	 * キャプチャ画像のプレビュー
	 */
	private ImageView mImgPreview = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		AppBean.d("CommentForm#onCreate()");
		super.onCreate(icicle);
		// The capture target chosen in onClick_Camera is restored here because the activity can be
		// recreated while the camera app is in front; without it onActivityResult would read a
		// null mImageUri.
		if (icicle!=null) {
			mImageUri = icicle.getParcelable("key.imageuri");
		}

		// 初期化
		mAppBean = (AppBean)getApplication();
		// Canceled
		setResult(RESULT_CANCELED);
		// 既定値でセット
		mTrackService = mAppBean.getTrackService();

		// View
		setContentView(R.layout.commentform);

		// ウィジェット取得
		TextView lblcat  = (TextView)findViewById(R.id.cmtfrm_lbl_category);
		mItemCat  = (SimpleItemView)findViewById(R.id.cmtfrm_category);
		mPnlMemo  = (ViewGroup)findViewById(R.id.cmtfrm_pnl_memo);
		mEditMemo = (EditText)findViewById(R.id.cmtfrm_edit_memo);
		mImgPreview = (ImageView)findViewById(R.id.cmtfrm_img_preview);
		Button btnok = (Button)findViewById(R.id.cmtfrm_btn_ok);

		// SOFT_INPUT_STATE_HIDDEN
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// 各種ボタン表示切替
		boolean usecamera = false;
		// 設定取得
		PPConfig conf = mTrackService.getPPConfig();
		// Without a config the camera button stays hidden and the category label is cleared.
		if (conf!=null) {
			if (conf.useCamera) {
					
					usecamera=true;
			}
			lblcat.setText(getString(R.string.cmtfrm_lbl_category,conf.labelEntry));
		} else {
			lblcat.setText(null);
		}

		if (!usecamera) {
			((Button)findViewById(R.id.cmtfrm_btn_camera)).setVisibility(View.GONE);
		}

		// コメント種別リスト取得
		PPCategory lastcat = null;
		// The chosen category must be a key of this map; if the map is null or empty, lastcat
		// stays null and the Ok button is disabled below.
		HashMap<String, PPCategory> catmap = mTrackService.getCategoryMapWithAction();
		// コメント種別が１つもない場合は種別を決定しない
		if (catmap!=null && catmap.size()>0) {
			// 保存してある種別コード
			lastcat = mAppBean.getStoreCat();
			// A stored category is tried first and dropped if its code is no longer in the map.
			if (lastcat!=null) {
				if (!catmap.containsKey(lastcat.code)) {
					// なければ無視
					lastcat = null;
				}
			}
			// デフォルトがあればそれを種別とする
			if (lastcat==null) {
				// Second choice is the service's last category, under the same membership check.
				lastcat = mTrackService.getLastCategory();
				if (lastcat!=null) {
					if (!catmap.containsKey(lastcat.code)) {
						// なければ無視
						lastcat = null;
					}
				}
			}

			if (lastcat==null) {
				// Last resort is the first value the HashMap iterator yields; HashMap order is
				// unspecified, so which category this is may differ between runs.
				lastcat = catmap.values().iterator().next();
				if (lastcat!=null) {
					if (!catmap.containsKey(lastcat.code)) {
						// なければ無視
						lastcat = null;
					}
				}
			}
		}
		// Reached only when no category could be chosen; Back still closes the form, and
		// onClick_RegPtn skips registration because the stored category is null.
		if (lastcat==null) {
			// コメント種別がゼロの場合はコメント登録しない
			btnok.setEnabled(false);
		}

		// 決定された種別をストア
		mAppBean.setStoreCat(lastcat);

		// プレビューをセット
		setPreviewBmp();

		// 選択種別表示の種別アイコン、メモ表示を更新
		updateCategory();

		// 種別選択
		mItemCat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no stored category the picker is not opened.
				if (mAppBean.getStoreCat()!=null) {
					// アイコンメニュー(コメント種別選択)
					Intent iconmenu = new Intent(CommentForm.this, IconMenu.class);
					iconmenu.putExtra(AppBean.KEY_ICONMENU_MODE, IconMenu.MENU_CATEGORY);
					startActivityForResult(iconmenu, AppBean.REQUEST_ACTIVITY_ICONMENU_CAT);
				}
			}
		});
	}

	/**
	 * アクティビティ Started
	 */
	@Override
	protected void onStart() {
		// Marks this form as active in AppBean; onClick_Ok, onClick_RegPtn and onClick_Back set it
		// back to FORM_IDX_MAIN.
		super.onStart();
		// Active form index
		mAppBean.setFormIdx(AppBean.FORM_IDX_COMMENT);
	}

	/**
	 * アクティビティ onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * アクティビティ onPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the read in onCreate so a pending capture target survives recreation.
		outState.putParcelable("key.imageuri", mImageUri);
	}

	/**
	 * アクティビティ onBackPress
	 */
	@Override
	public void onBackPressed() {
		// Sends the back key through the same cleanup as the Back button.
		onClick_Back(null);
	}

	/**
	 * アクティビティ Destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppBean.d("CommentForm#onDestroy()");
	}

	/**
	 * 関連するActivityが終了すると呼ばれる。<br>
	 * 
     * @param requestCode	requestCode パラメータ
     * @param resultCode	ステータス番号
     * @param data			Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case AppBean.REQUEST_ACTIVITY_CAMERA:
			// The camera wrote to the file named by mImageUri through EXTRA_OUTPUT, so data is not
			// read; the file is registered with MediaStore and the returned content Uri becomes
			// the AppBean image Uri that setPreviewBmp reads.
			if (resultCode==RESULT_OK) {
				// Camera
				AppBean.d("CommentForm#onActivityResult() REQUEST_ACTIVITY_CAMERA");
				ContentValues values = new ContentValues();  
				values.put(MediaStore.Images.Media.TITLE, mImageUri.getLastPathSegment());
				values.put(MediaStore.Images.Media.DISPLAY_NAME, mImageUri.getLastPathSegment());
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.Media.DATA, mImageUri.getPath());
				values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
				mAppBean.setImageUri(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
				setPreviewBmp();
			}
			break;
		case AppBean.REQUEST_ACTIVITY_ICONMENU_CAT:
			if (resultCode==RESULT_OK) {
				// IconMenu returns a category code, which is looked up in the full category map
				// rather than the action map used in onCreate; an unknown code leaves the current
				// choice unchanged.
				String catid = data.getStringExtra(AppBean.KEY_ICONMENU_RESULT);
				if (catid!=null) {
					AppBean.d("CommentForm#onActivityResult() REQUEST_ACTIVITY_ICONMENU: "+catid);
					PPCategory cat = mTrackService.getCategoryMap().get(catid);
					if (cat!=null) {
						mAppBean.setStoreCat(cat);
						updateCategory();
					}
				}
			}
			break;
		default:
			super.onActivityResult(requestCode,resultCode,data);
			break;
		}
	}

	/**
	 * Done ボタンClicked
	 * 
	 * @param view Button
	 */
	public void onClick_Ok(View view) {
		// 識別子文字列を保存
		String memo = null;
		// The memo is read only while its panel is visible, which updateCategory ties to the
		// category's usecomment flag; otherwise null is stored, replacing any earlier memo.
		if (mPnlMemo.getVisibility()==View.VISIBLE) {
			memo = AndroTool.getTextFromEdit(mEditMemo);
		}
		mAppBean.setStoreMemo(memo);

		// The result Intent has no extras; the caller reads category and memo from AppBean.
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		// Inactive form idx
		mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
		// 画面を閉じる
		finish();
	}

	/**
	 * カメラ ボタンClicked
	 * 
	 * @param view Button
	 */
	public void onClick_Camera(View view) {
		// アプリ用カメラフォルダ取得
		String filepath = FileTool.getExternalDir_Camera();
		// If the camera folder path is null or the folder cannot be created, the click does
		// nothing.
		if (filepath!=null) {
			// フォルダ作成
			if (FileTool.makeDir(filepath)) {
				// Capture intent
				Intent cap_intent = new Intent();
				// The file name is the folder path, a fixed prefix and a timestamp to the second;
				// for example, a capture at 14:05:09 gets a name ending in _140509.jpg after the
				// date part.
				cap_intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				// ファイル名
				String filename = new StringBuilder(filepath).append("TFPP09_")
						.append(AndroTool.formatdate(System.currentTimeMillis(), "yyyyMMdd_HHmmss"))
						.append(".jpg").toString();
				// URIを保存
				mImageUri = Uri.fromFile(new File(filename));

				// 保存先を指定
				cap_intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				// Start activity
				startActivityForResult(cap_intent, AppBean.REQUEST_ACTIVITY_CAMERA);
			}
		}
	}

	/**
	 * 登録、AutoReport ボタンClicked
	 * 
	 * @param view Button
	 */
	public void onClick_RegPtn(View view) {
		// Registers a stamp operation pattern built only from the stored category, not the memo or
		// the photo; the image Uri is cleared whether or not a pattern was added.
		if (mTrackService!=null && mAppBean.getStoreCat()!=null) {
			// 運用パターン
			OpePtn ptn = OpePtn.getInstance(this, OpePtn.OPE_STAMP, null, null, null, mAppBean.getStoreCat(), null);

			mTrackService.addOpePattern(ptn);

			// Message
			AndroTool.asyncToast(mHandler, this, R.string.cmtfrm_txt_regptn_done, Toast.LENGTH_SHORT);
		}
		// 写真URI庫内を解放
		mAppBean.setImageUri(null);

		// Inactive form idx
		mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
		// 画面を閉じる
		finish();
	}

	/**
	 * Back ボタンClicked
	 * 
	 * @param view Button
	 */
	public void onClick_Back(View view) {
		// 写真URI庫内を解放
		mAppBean.setImageUri(null);
		// Inactive form idx
		mAppBean.setFormIdx(AppBean.FORM_IDX_MAIN);
		// 画面を閉じる
		finish();
	}

	/**
	 * プレビュー画像セット
	 */
	private void setPreviewBmp() {
		// Asks ImageTool for a 240 by 240 bitmap; if reading fails, the stored Uri is cleared so
		// later calls skip it.
		if (mAppBean.getImageUri()!=null) {
			try {
				Bitmap bmp = ImageTool.getBitmap(getContentResolver(), mAppBean.getImageUri(), 240, 240);
				mImgPreview.setImageBitmap(bmp);
			} catch (IOException ioe) {
				// 写真URI庫内を解放
				mAppBean.setImageUri(null);
				AppBean.e("CommentForm#setPreviewBmp()",ioe);
			}
		}
	}

	/**
	 * mItemCatに対してコメント種別を反映
	 */
	private void updateCategory() {
		// A null category shows icon -1 and no text and hides the memo panel.
		PPCategory cat = mAppBean.getStoreCat();
		boolean usecomment = false;
		if (cat!=null) {
			mItemCat.setIcon(cat.iconid);
			mItemCat.setText(cat.name);
			usecomment = cat.usecomment;
		} else {
			mItemCat.setIcon(-1);
			mItemCat.setText(null);
		}
		// Visibility
		mPnlMemo.setVisibility(usecomment? View.VISIBLE : View.GONE);
	}

}
