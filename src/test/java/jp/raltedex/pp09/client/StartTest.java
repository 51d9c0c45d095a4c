/*
 * Launches the app on the test phone from two starting states and checks where it lands. Without
 * an account it must open RegUserMenu with the reset button disabled, show the no-user message
 * both as the latest toast and as the status, and Fixture.crashReachesTheSystem must hold; with
 * location turned off no activity stays open and the first intent sent outside the app asks for
 * the location source settings.
 */
package jp.raltedex.pp09.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class StartTest {
	@Test
	public void freshInstallGoesToTheAccountMenu() {
		Phone phone = Phone.get();
		phone.launch();
		assertTrue(phone.activity() instanceof RegUserMenu);
		assertFalse(phone.view(R.id.regusermenu_btn_reset).isEnabled());
		String nouser = phone.app.getString(R.string.trackservice_postres_err_nouser);
		assertEquals(nouser, ShadowToast.getTextOfLatestToast());
		assertEquals(nouser, Fixture.status(phone));
		assertTrue(Fixture.crashReachesTheSystem(phone));
	}

	@Test
	public void withLocationOffMainAsksForTheLocationSettings() {
		Phone phone = Phone.get();
		phone.setLocationEnabled(false);
		phone.launch();
		assertNull(phone.activity());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, phone.outside.get(0).getAction());
		assertEquals(phone.app.getString(R.string.main_alert_nolocation), ShadowToast.getTextOfLatestToast());
	}
}
