/*
 * Stand-in for the phone's NFC tag connection: connecting a tag technology marks it connected on
 * its Tag, as Android's NFC service does, so that Ndef's reads and writes reach the tag (NfcTag).
 * Named in robolectric.properties.
 */
package phone;

import android.nfc.Tag;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class NfcTagTechnology extends ShadowBasicTagTechnology {
	@RealObject
	private Object mReal;

	@Implementation
	@Override
	protected void connect() throws IOException {
		super.connect();
		Tag tag = ReflectionHelpers.getField(mReal, "mTag");
		tag.setConnectedTechnology(ReflectionHelpers.<Integer>getField(mReal, "mSelectedTechnology"));
	}

	@Implementation
	@Override
	protected void close() {
		super.close();
		((Tag) ReflectionHelpers.getField(mReal, "mTag")).setTechnologyDisconnected();
	}
}
