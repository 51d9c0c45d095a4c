/*
 * Keeps a map of facilities keyed by id in step with server data and stores it in
 * SharedPreferences. parse merges streamed records into an existing LinkedHashMap: it updates
 * known entries in place, adds new ones and removes any id the stream no longer lists.
 * savePreference and loadPreference write and read that map as numbered key groups. count is a
 * local tally that the stream never sets, so it survives merges and grows only through countup.
 */
package jp.raltedex.pp09.client.beans;

import android.content.SharedPreferences;

import com.google.android.maps.GeoPoint;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;

import jp.raltedex.util.NetTool;

public class PPFacility
{

	public static final int MAX_BYTES_NAME = 30;
	public static final String ID_UNDEFINED = "99999";
	
    public String id;
    public String name;
    public String attrcode;
    public GeoPoint geopos;
    public boolean usedep;
    public boolean usechg;
    public int count = 0;
        
    @Override
    public String toString()
    {
    	return name;
    }

    /**
     * An entry counts as undefined only when its id equals ID_UNDEFINED exactly.
     */
    public boolean isUndefined()
    {
    	return ID_UNDEFINED.equals(id);
    }
    
    /**
     * Scratch set for parse holding the ids not yet seen in the current stream; parse is
     * synchronized on the class so two merges cannot share it at once.
     */
    public static HashSet<String> cRemoveCodeSet = new HashSet<String>();
    
	public static synchronized void parse(DataInputStream dis, LinkedHashMap<String, PPFacility> map) throws IOException
	{
        // 削除コードの準備
        cRemoveCodeSet.clear();
        for (PPFacility obj : map.values()) {
	        cRemoveCodeSet.add(obj.id);
        }
        
        // A count of zero or less skips the loop, so every existing entry ends up removed.
        int count = dis.readShort();
        for (int i = 0; i < count; i++) {
			// Ids arrive as ints and are keyed by their decimal string, so 42 becomes "42".
			String id = String.valueOf(dis.readInt());
			String name = NetTool.readString(dis);
			String attrcode = NetTool.readString(dis);
			GeoPoint geopos = null;
			if (dis.readBoolean()) {
				int lat6e = dis.readInt();
				int lon6e = dis.readInt();
				geopos = new GeoPoint(lat6e, lon6e);
			}
			boolean usedep = dis.readBoolean();
			boolean usechg = dis.readBoolean();
			// Existing objects are updated in place, so they keep their count and their position
			// in the map's insertion order; new ids are appended at the end.
			PPFacility obj = map.get(id);
			if (obj == null) {
				obj = new PPFacility();
				obj.id = id;
				map.put(obj.id, obj);
			}
			obj.name = name;
			obj.attrcode = attrcode;
			obj.geopos = geopos;
			obj.usedep = usedep;
			obj.usechg = usechg;
			cRemoveCodeSet.remove(id);
        }

        // 不要となったデータを削除
		for (String id : cRemoveCodeSet) {
			map.remove(id);
        }
	}

	public static void savePreference(SharedPreferences.Editor editor, LinkedHashMap<String, PPFacility> map)
	{
		// Entries are numbered 0 to size-1 in map order. Keys left by an earlier, larger save are
		// not cleared, but they are ignored because loading stops at size.
		editor.putInt("PPUserFacility.size", map.size());
		int idx = 0;				
		for (PPFacility obj : map.values()) {
			editor.putString("PPUserFacility.id."+idx, obj.id);
			editor.putString("PPUserFacility.name."+idx, obj.name);
			editor.putString("PPUserFacility.attrcode."+idx, obj.attrcode);
			editor.putBoolean("PPUserFacility.geopos."+idx, obj.geopos != null);
			if (obj.geopos != null) {
				editor.putInt("PPUserFacility.geopos.lat."+idx, obj.geopos.getLatitudeE6());
				editor.putInt("PPUserFacility.geopos.lon."+idx, obj.geopos.getLongitudeE6());
			}
			editor.putBoolean("PPUserFacility.usedep."+idx, obj.usedep);
			editor.putBoolean("PPUserFacility.usechg."+idx, obj.usechg);
			editor.putInt("PPUserFacility.count."+idx, obj.count);
			idx++;
		}
	}
	
	public static LinkedHashMap<String, PPFacility> loadPreference(SharedPreferences prefs)
	{
		LinkedHashMap<String, PPFacility> map = new LinkedHashMap<String, PPFacility>();
		
		int count = prefs.getInt("PPUserFacility.size", map.size());
		for (int idx = 0; idx < count; idx++) {
			PPFacility obj = new PPFacility();
			obj.id = prefs.getString("PPUserFacility.id."+idx, obj.id);
			obj.name = prefs.getString("PPUserFacility.name."+idx, obj.name);
			obj.attrcode = prefs.getString("PPUserFacility.attrcode."+idx, obj.attrcode);
			boolean existpos = prefs.getBoolean("PPUserFacility.geopos."+idx, false);
			if (existpos) {
				// These fixed numbers are used only if the position flag is stored but a
				// coordinate key is missing.
				int lat6e = prefs.getInt("PPUserFacility.geopos.lat."+idx, 35024057);
				int lon6e = prefs.getInt("PPUserFacility.geopos.lon."+idx, 135762112);
				obj.geopos = new GeoPoint(lat6e, lon6e);
			}
			obj.usedep = prefs.getBoolean("PPUserFacility.usedep."+idx, obj.usedep);
			obj.usechg = prefs.getBoolean("PPUserFacility.usechg."+idx, obj.usechg);
			obj.count = prefs.getInt("PPUserFacility.count."+idx, obj.count);
			map.put(obj.id, obj);
		}
		
		return map;
	}
	
	/**
	 * Copies the fields one by one; the GeoPoint reference is shared with src, not duplicated.
	 */
	public static PPFacility copy(PPFacility src)
	{
		PPFacility obj = new PPFacility();
		obj.id = src.id;
		obj.name = src.name;
		obj.attrcode = src.attrcode;
		obj.geopos = src.geopos;
		obj.usedep = src.usedep;
		obj.usechg = src.usechg;
		obj.count = src.count;
		return obj;
	}

	public void countup()
	{
        // Stops at Integer.MAX_VALUE so the tally never wraps to a negative value.
        if (count < Integer.MAX_VALUE) {
        	count++;
        }
	}

}
