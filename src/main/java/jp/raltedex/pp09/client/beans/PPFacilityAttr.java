/*
 * Holds the attribute codes used to classify facilities, each with a display name and an icon
 * resource id, and syncs them the same way as the facility map. parse merges server records into a
 * LinkedHashMap keyed by code and drops codes that are no longer sent. The preference methods
 * store the map as numbered keys.
 */
package jp.raltedex.pp09.client.beans;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;

import jp.raltedex.pp09.client.AppBean;
import jp.raltedex.util.NetTool;

public class PPFacilityAttr {

    public String code;
    public String name;
    public int iconid;
        
    @Override
    public String toString() 
    {
    	return name;
    }
    
    /**
     * Codes still unmatched during the current parse; guarded by this class's own lock and kept
     * separate from the facility class's set.
     */
    public static HashSet<String> cRemoveCodeSet = new HashSet<String>();
    
    public static synchronized void parse(DataInputStream dis, LinkedHashMap<String, PPFacilityAttr> map) throws IOException
    {
        // 削除コードの準備
        cRemoveCodeSet.clear();
        for (PPFacilityAttr obj : map.values()) {
	        cRemoveCodeSet.add(obj.code);
        }
        
        int count = dis.readShort();
        for (int i = 0; i < count; i++) {
			String code = NetTool.readString(dis);
			String name = NetTool.readString(dis);
			// The icon arrives as a file name and is turned into an int id by
			// AppBean.convIconfilenameToResId; only that id is kept and persisted, never the name.
			String iconfile = NetTool.readString(dis);
			// Known codes are updated in place and keep their map position; new codes are
			// appended.
			PPFacilityAttr obj = map.get(code);
			if (obj == null) {
				obj = new PPFacilityAttr();
				obj.code = code;
				map.put(obj.code, obj);
			}
			obj.name = name;
			obj.iconid = AppBean.convIconfilenameToResId(iconfile);
	        cRemoveCodeSet.remove(code);
        }

        // 不要となったデータを削除
		for (String code : cRemoveCodeSet) {
			map.remove(code);
        }
	}
    
	public static void savePreference(SharedPreferences.Editor editor, LinkedHashMap<String, PPFacilityAttr> map)
	{
		editor.putInt("PPFacilityAttr.size", map.size());
		int idx = 0;				
		for (PPFacilityAttr obj : map.values()) {
			editor.putString("PPFacilityAttr.code."+idx, obj.code);
			editor.putString("PPFacilityAttr.name."+idx, obj.name);
			editor.putInt("PPFacilityAttr.iconid."+idx, obj.iconid);
			idx++;
		}
	}
	
	public static LinkedHashMap<String, PPFacilityAttr> loadPreference(SharedPreferences prefs)
	{
		LinkedHashMap<String, PPFacilityAttr> map = new LinkedHashMap<String, PPFacilityAttr>();
		
		// With no stored size the count defaults to 0, and an empty map is returned.
		int count = prefs.getInt("PPFacilityAttr.size", map.size());
		for (int idx = 0; idx < count; idx++) {
			PPFacilityAttr obj = new PPFacilityAttr();
			obj.code = prefs.getString("PPFacilityAttr.code."+idx, obj.code);
			obj.name = prefs.getString("PPFacilityAttr.name."+idx, obj.name);
			obj.iconid = prefs.getInt("PPFacilityAttr.iconid."+idx, obj.iconid);
			map.put(obj.code, obj);
		}
		
		return map;
	}
}
