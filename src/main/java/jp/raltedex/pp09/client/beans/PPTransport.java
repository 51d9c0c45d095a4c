/*
 * Keeps a map of transport types keyed by code in step with a server list and saves it in
 * SharedPreferences. parse reads a count, then a code, name, icon file name, location interval and
 * sensor frequency for each entry; it updates or adds entries in place and drops codes the stream
 * no longer lists. The usage count is never read from the stream, so it survives updates and
 * changes only through countup and the preferences round trip.
 */
package jp.raltedex.pp09.client.beans;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;

import jp.raltedex.pp09.client.AppBean;
import jp.raltedex.util.NetTool;

/**
 * 交通機関
 */
public class PPTransport {
	/**
	 * Scratch set shared by all parse calls; parse is synchronized on the class so calls do not
	 * mix their contents.
	 */
	public static HashSet<String> cRemoveCodeSet = new HashSet<String>();
	
	/** コード */
	public String code;
	/** 名称 */
	public String name;
	/** アイコンリソースID */
	public int iconid;
	/** 位置情報取得間隔(ミリ秒) */
	public long locduration;
	/** 加速度センサデータ取得頻度 */
	public int accfreq;
	/** 使用回数 */
	public int count;
	
	
	public PPTransport()
	{
		super();
		this.count = 0;
	}
	
	
	public String toString() {
		return this.name;
	}
	
	
	/**
	 * コレクションの構築
	 * @param read
	 * @param col
	 * @throws IOException
	 */
	public synchronized static void parse(DataInputStream read, LinkedHashMap<String,PPTransport> col) throws IOException
	{
		cRemoveCodeSet.clear();
		for(PPTransport obj: col.values()) {
			cRemoveCodeSet.add(obj.code);
		}
		
		// 件数取得
		int count = read.readShort();
		
		// 読み込み
		PPTransport obj;
		for(int i = 0; i < count; ++i) {
			String code = NetTool.readString(read);
			String name = NetTool.readString(read);
			String iconfile = NetTool.readString(read);
			// The stream carries seconds as a short; e.g. 30 becomes 30000 ms.
			long locduration = read.readShort() * 1000L;
			int accfreq = read.readShort();
			
			obj = col.get(code);
			if (obj == null) {
				obj = new PPTransport();
				obj.code = code;
				
				col.put(obj.code, obj);
			}
			
			obj.name = name;
			// The icon file name from the stream becomes a local resource id here, so only the id
			// is stored and saved.
			obj.iconid = AppBean.convIconfilenameToResId(iconfile);
			obj.locduration = locduration;
			obj.accfreq = accfreq;
			
			cRemoveCodeSet.remove(code);
		}
		
		// 既に無いエントリ
		for(String code: cRemoveCodeSet) {
			col.remove(code);
		}
	}
	
	
	/**
	 * コレクション保存
	 * @param ed
	 * @param col
	 */
	public static void savePreference(SharedPreferences.Editor ed, LinkedHashMap<String,PPTransport> col)
	{
		// Entries are written in map order under suffixes 0 to size-1, and loadPreference reads
		// them back in the same order; the editor is not committed here.
		ed.putInt("PPTransport.size", col.size());
		int idx = 0;
		for (PPTransport obj: col.values()) {
			ed.putString("PPTransport.code."+idx, obj.code);
			ed.putString("PPTransport.name."+idx, obj.name);
			ed.putInt("PPTransport.iconid."+idx, obj.iconid);
			ed.putLong("PPTransport.locduration."+idx, obj.locduration);
			ed.putInt("PPTransport.accfreq."+idx, obj.accfreq);
			ed.putInt("PPTransport.count."+idx, obj.count);
			idx++;
		}
	}
	
	/**
	 * コレクションを復元
	 * @param prefs
	 * @return
	 */
	public static LinkedHashMap<String,PPTransport> loadPreference(SharedPreferences prefs)
	{
		PPTransport obj = null;
		LinkedHashMap<String,PPTransport> col = new LinkedHashMap<String,PPTransport>();
		
		int count = prefs.getInt("PPTransport.size", col.size());
		for(int i = 0; i < count; ++i) {
			obj = new PPTransport();
			obj.code = prefs.getString("PPTransport.code."+i, obj.code);
			obj.name = prefs.getString("PPTransport.name."+i, obj.name);
			obj.iconid = prefs.getInt("PPTransport.iconid."+i, obj.iconid);
			obj.locduration = prefs.getLong("PPTransport.locduration."+i, obj.locduration);
			obj.accfreq = prefs.getInt("PPTransport.accfreq."+i, obj.accfreq);
			obj.count = prefs.getInt("PPTransport.count."+i, obj.count);
			
			col.put(obj.code, obj);
		}
		
		return col;
	}

	/**
	 * カウントアップ
	 */
	public void countup() {
		// Stops at Integer.MAX_VALUE instead of wrapping to a negative count.
		if (this.count < Integer.MAX_VALUE) {
			this.count++;
		}
	}
}
