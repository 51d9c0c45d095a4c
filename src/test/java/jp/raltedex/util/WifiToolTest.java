/*
 * Runs WifiTool against the shadowed WifiManager and ConnectivityManager with two scan results, a
 * WPA2 one named Home and a WEP one named CafeNet-2. The first test finds Home by its quoted SSID,
 * builds and adds its configuration, then sees it as the connected network. The second checks WEP
 * and open configurations, duplicate adds, the usable priority, SSID pattern matches, Wi-Fi states
 * and the static-IP setting.
 */
package jp.raltedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import phone.Phone;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class WifiToolTest {
	private final WifiManager mWifi = Phone.get().app.getSystemService(WifiManager.class);
	/**
	 * The arguments are SSID, BSSID, capabilities, frequency and signal level; getScanResult and
	 * createWifiConf depend on the SSID and capabilities.
	 */
	private final ScanResult mHome = ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", 2412, -40);
	private final ScanResult mCafe = ShadowScanResult.newInstance("CafeNet-2", "66:11:22:33:44:55", "[WEP]", 2437, -60);

	@Test
	public void scannedAccessPointIsConfiguredAndSeenConnected() {
		shadowOf(mWifi).setScanResults(Arrays.asList(mHome, mCafe));
		// Lookup by the quoted SSID returns the very ScanResult object; the same name unquoted and
		// lower-case finds nothing.
		ScanResult found = WifiTool.getScanResult(mWifi, "\"Home\"");
		assertSame(mHome, found);
		WifiConfiguration conf = WifiTool.createWifiConf(mWifi, found, "secret");
		assertTrue(WifiTool.addNetwork(mWifi, conf));
		assertTrue(conf.networkId >= 0);
		// The pre-shared key is wrapped in quotes, and RSN is allowed because the capabilities
		// name WPA2.
		assertEquals("\"secret\"", conf.preSharedKey);
		assertTrue(conf.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
		// getWifiConf finds "\"Home\"" from "HOME", so that lookup ignores both quotes and case.
		assertEquals("\"Home\"", WifiTool.getWifiConf(mWifi, "HOME").SSID);

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(mWifi).setConnectionInfo(info);
		ConnectivityManager cm = Phone.get().app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The connected SSID "Home" matches "home", so the comparison ignores case; another
		// network's name gives false.
		assertTrue(WifiTool.isWifiConnected(cm, mWifi, "home"));
		assertFalse(WifiTool.isWifiConnected(cm, mWifi, "CafeNet-2"));
	}

	@Test
	public void securityPriorityPatternsAndStates() {
		WifiConfiguration wep = WifiTool.createWifiConf(mWifi, mCafe, "key");
		// The WEP key is quoted into key slot 0, and key management is NONE.
		assertEquals("\"key\"", wep.wepKeys[0]);
		assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		// An open network without a key gives null, as does a null scan result.
		assertNull(WifiTool.createWifiConf(mWifi, "Open", null, "[ESS]", "", false));
		assertNull(WifiTool.createWifiConf(mWifi, (ScanResult) null, "key"));

		WifiTool.addNetwork(mWifi, wep);
		assertEquals(1, WifiTool.getUsablePriority(mWifi));
		// Adding the same configuration a second time must still report success.
		assertTrue(WifiTool.addNetwork(mWifi, wep));

		shadowOf(mWifi).setScanResults(Arrays.asList(mHome, mCafe));
		// The pattern is a regular expression matched against each SSID, so "^Cafe" selects only
		// CafeNet-2.
		assertEquals(Arrays.asList(mCafe), WifiTool.getScanResultList_Pattern(mWifi, "^Cafe"));
		assertNull(WifiTool.getScanResult(mWifi, "home"));

		shadowOf(mWifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
		assertTrue(WifiTool.isWifiEnablingOrEnabled(mWifi));
		shadowOf(mWifi).setWifiState(WifiManager.WIFI_STATE_DISABLING);
		// ENABLING counts as on, while DISABLING counts as off.
		assertFalse(WifiTool.isWifiEnablingOrEnabled(mWifi));

		ContentResolver cr = Phone.get().app.getContentResolver();
		assertFalse(WifiTool.isUseStaticIP(cr));
		WifiTool.setUseStaticIP(cr, true);
		// The static-IP setting starts off and reads back true after setUseStaticIP.
		assertTrue(WifiTool.isUseStaticIP(cr));
	}
}
