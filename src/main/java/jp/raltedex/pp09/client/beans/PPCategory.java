/*
 * Keeps a code-keyed map of categories in step with a list read from a stream, and persists it to
 * shared preferences under indexed keys. Besides name and icon, each category carries three flags
 * read from the stream. parse updates listed codes in place, appends new ones and removes codes
 * missing from the list, so kept codes retain their local selection count.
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

public class PPCategory {
	public String code;
	public String name;
	public boolean usemove;
	public boolean usestay;
	public boolean usecomment;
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
	
	public static synchronized void parse(DataInputStream dis, LinkedHashMap<String, PPCategory> map) throws IOException {

		// entries not present in the received list are removed from the map
		cRemoveCodeSet.clear();
		for (PPCategory obj : map.values()) {
			cRemoveCodeSet.add(obj.code);
		}
		// Each entry holds code, name and icon file name strings, then the usemove, usestay and
		// usecomment booleans, read in exactly that order.
		int count = dis.readShort();
		for (int i = 0; i < count; i++) {
			String code = NetTool.readString(dis);
			String name = NetTool.readString(dis);
			String iconfile = NetTool.readString(dis);
			boolean usemove = dis.readBoolean();
			boolean usestay = dis.readBoolean();
			boolean usecomment = dis.readBoolean();
			PPCategory obj = map.get(code);
			// Existing codes keep their object, map position and count; a new code is appended
			// with count 0.
			if (obj == null) {
				obj = new PPCategory();
				obj.code = code;
				map.put(obj.code, obj);
			}
			obj.name = name;
			obj.iconid = AppBean.convIconfilenameToResId(iconfile);
			obj.usemove = usemove;
			obj.usestay = usestay;
			obj.usecomment = usecomment;
			cRemoveCodeSet.remove(code);
		}
		// Codes still in the set were absent from the received list.
		for (String code : cRemoveCodeSet) {
			map.remove(code);
		}
	}

	public static void savePreference(SharedPreferences.Editor editor, LinkedHashMap<String, PPCategory> map) {
		editor.putInt("PPCategory.size", map.size());
		int idx = 0;
		for (PPCategory obj : map.values()) {
			editor.putString("PPCategory.code." + idx, obj.code);
			editor.putString("PPCategory.name." + idx, obj.name);
			editor.putInt("PPCategory.iconid." + idx, obj.iconid);
			editor.putBoolean("PPCategory.usemove." + idx, obj.usemove);
			editor.putBoolean("PPCategory.usestay." + idx, obj.usestay);
			editor.putBoolean("PPCategory.usecomment." + idx, obj.usecomment);
			editor.putInt("PPCategory.count." + idx, obj.count);
			idx++;
		}
	}
	
	public static LinkedHashMap<String, PPCategory> loadPreference(SharedPreferences prefs) {
		LinkedHashMap<String, PPCategory> map = new LinkedHashMap<String, PPCategory>();
		// Keys run from index 0 to size-1 as written by savePreference; with no saved size the map
		// comes back empty.
		final int count = prefs.getInt("PPCategory.size", map.size());
		for (int idx = 0; idx < count; idx++) {
			PPCategory obj = new PPCategory();
			obj.code = prefs.getString("PPCategory.code." + idx, obj.code);
			obj.name = prefs.getString("PPCategory.name." + idx, obj.name);
			obj.iconid = prefs.getInt("PPCategory.iconid." + idx, obj.iconid);
			obj.usemove = prefs.getBoolean("PPCategory.usemove." + idx, obj.usemove);
			obj.usestay = prefs.getBoolean("PPCategory.usestay." + idx, obj.usestay);
			obj.usecomment = prefs.getBoolean("PPCategory.usecomment." + idx, obj.usecomment);
			obj.count = prefs.getInt("PPCategory.count." + idx, obj.count);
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
