/*
 * Keeps a code-keyed map of activities in step with a list read from a stream, and persists it to
 * shared preferences under indexed keys. parse updates the names and icons of listed codes,
 * appends new codes and drops codes the list no longer contains. Each kept entry's local selection
 * count survives both parse and the save/load round trip.
 */
package jp.raltedex.pp09.client.beans;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import jp.raltedex.pp09.client.AppBean;
import jp.raltedex.pp09.client.R;
import jp.raltedex.util.NetTool;

public class PPActive {
	public String code;
	public String name;
	public int iconid;
	public int count = 0;
	
	@Override
	public String toString() { 
		return name;
	}
	private static final HashMap<String, Integer> MAP_ICON = new HashMap<String, Integer>();
	/**
	 * Scratch set shared by all calls to parse; parse is synchronized so two parses cannot
	 * interleave on it.
	 */
	public static HashSet<String> cRemoveCodeSet = new HashSet<String>();
	
	static {
		MAP_ICON.put("null", R.drawable.icon_undefined);
	}
	
	public static synchronized void parse(DataInputStream dis, LinkedHashMap<String, PPActive> map) throws IOException {

		// entries not present in the received list are removed from the map
		cRemoveCodeSet.clear();
		for (PPActive obj : map.values()) {
			cRemoveCodeSet.add(obj.code);
		}
		// The entry count is a signed short, followed for each entry by code, name and icon file
		// name strings.
		int count = dis.readShort();
		for (int i = 0; i < count; i++) {
			String code = NetTool.readString(dis);
			String name = NetTool.readString(dis);
			String iconfile = NetTool.readString(dis);
			PPActive obj = map.get(code);
			// A code already in the map keeps its object, position and count; only a new code is
			// appended, with count 0.
			if (obj == null) {
				obj = new PPActive();
				obj.code = code;
				map.put(obj.code, obj);
			}
			obj.name = name;
			obj.iconid = AppBean.convIconfilenameToResId(iconfile);
			cRemoveCodeSet.remove(code);
		}
		// Codes still in the set were absent from the received list.
		for (String code : cRemoveCodeSet) {
			map.remove(code);
		}
	}

	public static void savePreference(SharedPreferences.Editor editor, LinkedHashMap<String, PPActive> map) {
		editor.putInt("PPActive.size", map.size());
		int idx = 0;
		for (PPActive obj : map.values()) {
			editor.putString("PPActive.code." + idx, obj.code);
			editor.putString("PPActive.name." + idx, obj.name);
			editor.putInt("PPActive.iconid." + idx, obj.iconid);
			editor.putInt("PPActive.count." + idx, obj.count);
			idx++;
		}
	}
	
	public static LinkedHashMap<String, PPActive> loadPreference(SharedPreferences prefs) {
		LinkedHashMap<String, PPActive> map = new LinkedHashMap<String, PPActive>();
		final int count = prefs.getInt("PPActive.size", map.size());
		for (int idx = 0; idx < count; idx++) {
			PPActive obj = new PPActive();
			obj.code = prefs.getString("PPActive.code." + idx, obj.code);
			obj.name = prefs.getString("PPActive.name." + idx, obj.name);
			obj.iconid = prefs.getInt("PPActive.iconid." + idx, obj.iconid);
			obj.count = prefs.getInt("PPActive.count." + idx, obj.count);
			map.put(obj.code, obj);
		}
		return map;
	}
	
	/**
	 * Increments the selection count, capped at Integer.MAX_VALUE.
	 */
	public void countup() {
		if (count < Integer.MAX_VALUE)
			count++;
	}
}
