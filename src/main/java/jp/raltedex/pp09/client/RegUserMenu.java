/*
 * Menu activity that opens RegUserForm in new (0), login (1) or reset (2) mode, always with
 * request code 12. A successful form result, including its "key.reguser.update" extra, is passed
 * on to this activity's caller before the menu closes. Reset is disabled until a login id has been
 * saved.
 */
package jp.raltedex.pp09.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.raltedex.pp09.client.beans.PPUser;

/**
 * @brief	ユーザ登録メニュー
 */
public class RegUserMenu extends Activity
{
	@Override
	protected void onCreate(Bundle icicle)
	{
		AppBean.d("RegUserMenu()");
		super.onCreate(icicle);
		// Backing out of the menu, or any unsuccessful form, leaves the caller with
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.regusermenu);
		SharedPreferences prefs = ((AppBean)getApplication()).getOptionPreferences();
		PPUser ppUser = PPUser.loadPreference(prefs);
		// Without a saved login id, there is no account to reset.
		if (ppUser.loginId == null)
		{
			Button btnReset = (Button)findViewById(R.id.regusermenu_btn_reset);
			btnReset.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Only RESULT_OK closes the menu and forwards the form's intent unchanged; a cancelled
			// form returns the user to this menu.
			case AppBean.REQUEST_ACTIVITY_REGUSER_FORM:
				if (resultCode == RESULT_OK)
				{
					setResult(RESULT_OK, data);
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	public void onClick_New(View v)
	{
		// フォーム: 新規
		Intent intent = new Intent(this, RegUserForm.class);
		intent.putExtra(AppBean.KEY_REGUSER_MODE, 0);
		startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_REGUSER_FORM);
	}

	public void onClick_Login(View v)
	{
		// フォーム: ログイン
		Intent intent = new Intent(this, RegUserForm.class);
		intent.putExtra(AppBean.KEY_REGUSER_MODE, 1);
		startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_REGUSER_FORM);
	}

	public void onClick_Reset(View v)
	{
		// フォーム: パスワード再設定
		Intent intent = new Intent(this, RegUserForm.class);
		intent.putExtra(AppBean.KEY_REGUSER_MODE, 2);
		startActivityForResult(intent, AppBean.REQUEST_ACTIVITY_REGUSER_FORM);
	}

	public void onClick_Back(View v)
	{
		finish();
	}
}
