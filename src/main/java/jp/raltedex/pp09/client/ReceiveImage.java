/*
 * Takes a shared image URI from EXTRA_STREAM, stores it in AppBean with form index 2 and opens
 * Main. It always finishes at once and does nothing else when no URI is attached.
 */
package jp.raltedex.pp09.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ReceiveImage extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri uri = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri != null) {
			
			AppBean appbean = (AppBean)getApplication();
			appbean.setImageUri(uri);
			appbean.setFormIdx(AppBean.FORM_IDX_COMMENT);
			
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
		}

		finish();

	}
}
