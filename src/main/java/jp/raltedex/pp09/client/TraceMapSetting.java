/*
 * Shows the five TraceMap.* list settings that TraceMap reads, with each one's current choice as
 * its summary. onCreate inflates the screen and finds each ListPreference by key. onResume sets
 * the summaries and installs one shared change listener, and onPause removes the listener, sets
 * RESULT_OK and finishes the screen, so any pause returns to TraceMap.
 */
package jp.raltedex.pp09.client;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * 設定画面です。
 */
public class TraceMapSetting extends PreferenceActivity {

	ListPreference mPrefMapMode = null;
	ListPreference mPrefMaxTime = null;
	ListPreference mPrefMaxCount = null;
	ListPreference mPrefMinDist = null;
	ListPreference mPrefMaxAccuracy = null;

	/** ListPreference の表示の設定 */
	private void setListPreferenceSummary(ListPreference pref, String value) {
		// Finds the value among the entry values and shows the entry label at the same index. If
		// the value is "100" and it sits at index 1, entry 1 becomes the summary, and a value not
		// in the list gives an empty summary.
		CharSequence[] values = pref.getEntryValues();

		// 値と文字列の対を取得する
		int idx = -1;
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				idx = i;
				break;
			}
		}
		if (idx < 0) {
			// 値が定義されていない
			pref.setSummary("");
		} else {
			pref.setSummary(pref.getEntries()[idx]);
		}
	}

	Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			// ListPreferenceの設定
			if (pref instanceof ListPreference) {
				ListPreference listpref = (ListPreference) pref;
				// The summary is refreshed only when the value really changes. Returning true lets
				// the preference store the new value.
				if (!newValue.equals(listpref.getValue())) {
					setListPreferenceSummary(listpref, newValue.toString());
				}
			}
			return true;
		}
	};

	/** 初期化 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// 設定をリソースから読み込む
		addPreferencesFromResource(R.layout.tracemapsetting);

		// 各項目の取得
		PreferenceScreen root = getPreferenceScreen();
		mPrefMapMode = (ListPreference) root.findPreference("TraceMap.mMapMode");
		mPrefMaxTime = (ListPreference) root.findPreference("TraceMap.mMapMaxTrackTime");
		mPrefMaxCount = (ListPreference) root.findPreference("TraceMap.mMapMaxTrackCount");
		mPrefMinDist = (ListPreference) root.findPreference("TraceMap.mMapMinTrackDist");
		mPrefMaxAccuracy = (ListPreference) root.findPreference("TraceMap.mMapMaxTrackAccuracy");
	}

	/** 再生 */
	@Override
	protected void onResume() {
		super.onResume();

		// 表示の設定
		mPrefMapMode.setSummary(mPrefMapMode.getEntry());
		mPrefMaxTime.setSummary(mPrefMaxTime.getEntry());
		mPrefMaxCount.setSummary(mPrefMaxCount.getEntry());
		mPrefMinDist.setSummary(mPrefMinDist.getEntry());
		mPrefMaxAccuracy.setSummary(mPrefMaxAccuracy.getEntry());

		// リスナの設定
		mPrefMapMode.setOnPreferenceChangeListener(mChangeListener);
		mPrefMaxTime.setOnPreferenceChangeListener(mChangeListener);
		mPrefMaxCount.setOnPreferenceChangeListener(mChangeListener);
		mPrefMinDist.setOnPreferenceChangeListener(mChangeListener);
		mPrefMaxAccuracy.setOnPreferenceChangeListener(mChangeListener);
	}

	/** アクティビティの終了状態 */
	@Override
	protected void onPause() {
		super.onPause();

		// リスナの解除
		mPrefMapMode.setOnPreferenceChangeListener(null);
		mPrefMaxTime.setOnPreferenceChangeListener(null);
		mPrefMaxCount.setOnPreferenceChangeListener(null);
		mPrefMinDist.setOnPreferenceChangeListener(null);
		mPrefMaxAccuracy.setOnPreferenceChangeListener(null);

		// 戻り値の設定
		setResult(RESULT_OK);

		// Finishing on every pause closes the screen each time it leaves the foreground.
		finish();
	}

}
