/*
 * Wraps WifiManager, ConnectivityManager and Settings.System calls for finding, building and
 * saving Wi-Fi access point configurations. Lookups compare SSIDs after passing them through
 * StringTool.trimQuoteString, and createWifiConf stores the SSID through StringTool.quoteString. A
 * typical flow finds a ScanResult by SSID or by regex, builds a WifiConfiguration from it with
 * createWifiConf, which asks getUsablePriority for a free priority, and then passes it to
 * addNetwork to add or update it and save. The remaining methods read or write the static IP
 * settings and test the connection and Wi-Fi manager state; every member is static and the class
 * has no fields.
 */
package jp.raltedex.util;

import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wi-Fi関連のツール
 */
public final class WifiTool {

    /**
     * ネットワーク接続中の時だけ、指定したSSIDと現在Wi-Fi接続しているSSIDが同じであるか否か返す。
     * SSIDの比較は大文字小文字を区別しない。
     * 
     * @param connmgr 接続マネージャー 
     * @param wifi 無線マネージャー
     * @param ssid 接続チェック対象のSSID
     * @return {@code true}なら接続済み、{@code false}なら未接続 
     */
    public static boolean isWifiConnected(ConnectivityManager connmgr, WifiManager wifi, String ssid) {

        // This stays false unless a connected active network exists and the current Wi-Fi SSID
        // matches ignoring case; ssid must not be null because equalsIgnoreCase is called on it.
        boolean ret = false;

        NetworkInfo netinfo = connmgr.getActiveNetworkInfo();

        // getActiveNetworkInfo can return null when no network is active, so null is checked
        // before isConnected.
        if (netinfo != null && netinfo.isConnected()) {
            WifiInfo wifiinfo = wifi.getConnectionInfo();
            if (wifiinfo != null) {
                if (ssid.equalsIgnoreCase(StringTool.trimQuoteString(wifiinfo.getSSID()))) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * 設定済みAPのSSIDが存在するか調べ、存在するならその設定を返す。
     * 
     * @param wifi 無線マネージャー
     * @param ssid 検索するSSID
     * @return 最初に検索見つかったSSIDに対応する設定。見つからなければnull。
     */
    public static WifiConfiguration getWifiConf(WifiManager wifi, String ssid) {

        WifiConfiguration ret = null;

        List<WifiConfiguration> list = wifi.getConfiguredNetworks();

        // A null configured list is treated like an empty one, so the method returns null.
        if (list != null) {

            for (WifiConfiguration conf : list) {
                String trimedssid = StringTool.trimQuoteString(conf.SSID);
                // The search stops at the first match in list order, so a later configuration with
                // the same SSID is never returned.
                if (ssid.equalsIgnoreCase(trimedssid)) {
                    ret = conf;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * 次に使える優先度を返す。
     * 
     * @param wifi 無線マネージャー
     * @return 使える優先度。使える優先度が見つからなければ0
     */
    public static int getUsablePriority(WifiManager wifi) {

        int ret = 0;

        // A set of every priority already used by a configured network, so each candidate is
        // tested in constant time.
        HashSet<Integer> set = new HashSet<Integer>();

        List<WifiConfiguration> list = wifi.getConfiguredNetworks();

        if (list != null) {
            for (WifiConfiguration conf : list) {
                set.add(conf.priority);
            }
        }

        // The result is the smallest unused value from 0 to 99998; for example, used priorities
        // {0, 1, 3} give 2. If every value is taken, ret stays 0.
        for (int idx = 0; idx < 99999; ++idx) {
            if (!set.contains(idx)) {
                ret = idx;
                break;
            }
        }

        return ret;
    }

    /**
     * 指定したSSIDのアクセスポイントを取得する。
     * 
     * @param wifi 無線マネージャー
     * @param ssid 取得したいAPのSSID
     * @return 最初に見つかったアクセスポイント。見つからなければnull。 
     */
    public static ScanResult getScanResult(WifiManager wifi, String ssid) {

        ScanResult ret = null;

        String targetssid = StringTool.trimQuoteString(ssid);

        List<ScanResult> scanlist = wifi.getScanResults();
        if (scanlist != null) {

            for (ScanResult result : scanlist) {

                String resultssid = StringTool.trimQuoteString(result.SSID);

                // Unlike the other lookups, this comparison is case-sensitive, so a target of
                // "MyAP" does not find "myap".
                if (resultssid.equals(targetssid)) {
                    ret = result;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * 指定したSSIDと正規表現マッチするアクセスポイントのリストを作成して返す。
     * 
     * @param wifi 無線マネージャー
     * @param ssidptn SSIDを絞り込むための正規表現
     * @return アクセスポイントのリスト（新規作成）
     */
    public static List<ScanResult> getScanResultList_Pattern(WifiManager wifi, String ssidptn) {

        // A new list is always returned; it is empty when there are no scan results or no SSID
        // matches, and it is never null.
        LinkedList<ScanResult> retlist = new LinkedList<ScanResult>();

        List<ScanResult> scanlist = wifi.getScanResults();
        if (scanlist != null) {
            // The pattern is compiled once per call and only when scan results exist; an invalid
            // pattern makes Pattern.compile throw PatternSyntaxException.
            Pattern ptn = Pattern.compile(ssidptn);
            for (ScanResult result : scanlist) {

                String resultssid = StringTool.trimQuoteString(result.SSID);
                Matcher match = ptn.matcher(resultssid);

                // find() accepts a match anywhere in the trimmed SSID, so "abc" selects "xabcx";
                // anchor the pattern with ^ and $ to require the whole name.
                if (match.find()) {
                    retlist.add(result);
                }
            }
        }

        return retlist;
    }

    /**
     * WiFi設定を入力値に応じて作成して返す
     * 
     * @param wifi 無線マネージャー
     * @param ssid　SSID
     * @param macaddr MACアドレス
     * @param capability "WEP", "WPA", "WPA2" を含む文字列。いずれも含まなければnullを返す
     * @param passkey 共通鍵
     * @param hidden {@code true}ならssidブロードキャスト無効（不可視）
     * @return WiFi設定。作成できなければnull
     */
    public static WifiConfiguration createWifiConf(WifiManager wifi, String ssid, String macaddr,
            String capability, String passkey, boolean hidden) {

        WifiConfiguration conf = new WifiConfiguration();

        // A networkId of -1 makes addNetwork call wifi.addNetwork rather than updateNetwork.
        conf.networkId = -1;

        conf.SSID = StringTool.quoteString(ssid);
        conf.BSSID = macaddr;

        // The priority comes from a fresh scan of the configured networks, so it differs from
        // every priority in use at the time of this call.
        conf.priority = getUsablePriority(wifi);

        conf.status = WifiConfiguration.Status.ENABLED;
        conf.hiddenSSID = hidden;
        // WEP is tested first, so a capability string that contains both "WEP" and "WPA" builds a
        // WEP configuration; capability must not be null.
        if (capability.indexOf("WEP") != -1) {
            conf.allowedKeyManagement.set(KeyMgmt.NONE);
            conf.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
            conf.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
            conf.allowedGroupCiphers.set(GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(GroupCipher.WEP104);
            // Only key slot 0 holds the quoted passkey, and wepTxKeyIndex 0 selects that slot.
            conf.wepKeys = new String[] {
                StringTool.quoteString(passkey), null, null, null
            };
            conf.wepTxKeyIndex = 0;
        } else if (capability.indexOf("WPA") != -1 || capability.indexOf("WPA2") != -1) {
            conf.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
            conf.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            if (capability.indexOf("WPA2") != -1) {
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            }
            conf.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
            conf.allowedGroupCiphers.set(GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(GroupCipher.CCMP);
            conf.preSharedKey = StringTool.quoteString(passkey);
        } else {
            // A capability string with none of the keywords, such as "[ESS]", yields null.
            conf = null;
        }

        return conf;
    }

    /**
     * WiFi設定を作成して返す。
     * 作成できなければnull。
     * 
     * @param wifi 無線マネージャー
     * @param result スキャンで見つかったアクセスポイント
     * @param passkey 共通鍵
     * @return WiFi設定。作成できなければnull
     */
    public static WifiConfiguration createWifiConf(WifiManager wifi, ScanResult result,
            String passkey) {

        WifiConfiguration conf = null;

        if (result != null) {
            // Hidden is fixed at false, and the scan's capabilities string chooses the security
            // branch; a null result returns null without calling the manager.
            conf = createWifiConf(wifi, result.SSID, result.BSSID, result.capabilities, passkey,
                    false);
        }

        return conf;
    }

    /**
     * Wi-Fi設定し、ステータスをセーブする。
     * 
     * @param wifi 無線マネージャー
     * @param conf Wi-Fi設定
     * @return {@code true}なら成功、{@code false}なら失敗
     */
    public static boolean addNetwork(WifiManager wifi, WifiConfiguration conf) {

        boolean ret = false;
        int newnetworkid = -1;

        if (conf != null) {
            // A negative id means the configuration is new, so it is added; otherwise the existing
            // entry is updated.
            if (conf.networkId < 0) {
                newnetworkid = wifi.addNetwork(conf);
            } else {
                newnetworkid = wifi.updateNetwork(conf);
            }
            // A negative id from the manager means failure; nothing is saved and false is
            // returned. On success, the id is written back so a second call with the same conf
            // updates rather than adds again.
            if (newnetworkid >= 0) {
                conf.networkId = newnetworkid;
                ret = wifi.saveConfiguration();
            }
        }

        return ret;
    }

    /**
     * 静的IPアドレスを使うか否かを返す
     * 
     * @param cr コンテントリゾルバ
     * @return {@code true}なら静的IP使用、{@code false}ならDHCP
     */
    public static boolean isUseStaticIP(ContentResolver cr) {

        boolean ret = false;
        try {
            // Any nonzero stored value counts as static IP, and zero counts as DHCP.
            if (Settings.System.getInt(cr, Settings.System.WIFI_USE_STATIC_IP) != 0) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (Settings.SettingNotFoundException snfe) {
            Log.e(null, "Exception: ", snfe);
        }

        return ret;
    }

    /**
     * 静的IPアドレスの使用設定 
     * 
     * @param cr コンテントリゾルバ
     * @param use {@code true}なら静的IP使用
     */
    public static void setUseStaticIP(ContentResolver cr, boolean use) {
        // The value is stored as 1 or 0, which matches the nonzero test in isUseStaticIP.
        Settings.System.putInt(cr, Settings.System.WIFI_USE_STATIC_IP, use ? 1 : 0);
    }

    /**
     * 静的IPアドレス設定値
     *  
     * @param cr コンテントリゾルバ
     * @param ip 割り振られるIPアドレス
     * @param mask サブネットマスク
     * @param gateway 割り振られるゲートウェイ
     * @param dns1 割り振られるDNS1
     * @param dns2 割り振られるDNS2
     */
    public static void setStaticIP(ContentResolver cr, String ip, String mask, String gateway,
            String dns1, String dns2) {

        // Each string is written as given, and no format check is done here; the five keys are
        // written one after another, not as a single batch.
        Settings.System.putString(cr, Settings.System.WIFI_STATIC_IP, ip);
        Settings.System.putString(cr, Settings.System.WIFI_STATIC_NETMASK, mask);
        Settings.System.putString(cr, Settings.System.WIFI_STATIC_GATEWAY, gateway);
        Settings.System.putString(cr, Settings.System.WIFI_STATIC_DNS1, dns1);
        Settings.System.putString(cr, Settings.System.WIFI_STATIC_DNS2, dns2);
    }

    /**
     * WiFiマネージャの状態が「有効化中」「有効」いずれかの状態であるか判定する。
     * 
     * @param mgr WiFiマネージャ
     * @return {@code true}状態リストの「有効化中」「有効」いずれかの状態、
     *         {@code false}それ以外の状態
     */
    public static boolean isWifiEnablingOrEnabled(WifiManager mgr) {

        boolean ret = false;

        // Only ENABLING and ENABLED give true; DISABLING, DISABLED, UNKNOWN and any other value
        // fall through to break and leave false.
        switch (mgr.getWifiState()) {
        case WifiManager.WIFI_STATE_ENABLING:
        case WifiManager.WIFI_STATE_ENABLED:
            ret = true;
            break;
        case WifiManager.WIFI_STATE_DISABLING:
        case WifiManager.WIFI_STATE_DISABLED:
            // through 
        case WifiManager.WIFI_STATE_UNKNOWN:
            // through 
        default:
            break;
        }

        return ret;
    }
}
