/*
 * Keeps a map of messages keyed by id in step with a server list and saves it in
 * SharedPreferences. parse reads a count, then an id, start and end times and text for each entry;
 * it updates or adds entries in place, drops ids the stream no longer lists and reports whether
 * anything new or changed arrived. savePreference and loadPreference write and read the same map
 * under indexed keys.
 */
package jp.raltedex.pp09.client.beans;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;

import jp.raltedex.util.NetTool;

/**
 * メッセージ
 */
public class PPMessage {
	/**
	 * Scratch set of ids still to be removed during parse; it is static and shared by all calls,
	 * so parse is synchronized on the class.
	 */
	public static HashSet<String> cRemoveCodeSet = new HashSet<String>();
	
	/** ID */
	public String id;
	/** 開始UNIX(ミリ秒) */
	public long startMsec;
	/** 終了UNIX(ミリ秒) */
	public long endMsec;
	/** メッセージ */
	public String msg;
	
	/**
	 * parse sets this true only when it creates the entry, and later updates leave it unchanged;
	 * loadPreference also falls back to true.
	 */
	public boolean unread = true;
	
	public PPMessage()
	{
		super();
	}
	
	
	public String toString() {
		return this.msg;
	}
	
	
	/**
	 * コレクションの構築
	 * @param read
	 * @param col
	 * @return 新着メッセージがあったら true
	 * @throws IOException
	 */
	public synchronized static boolean parse(DataInputStream read, LinkedHashMap<String,PPMessage> col) throws IOException
	{
		boolean newmsg = false;
		cRemoveCodeSet.clear();
		for(PPMessage obj: col.values()) {
			cRemoveCodeSet.add(obj.id);
		}
		
		// 件数取得
		int count = read.readShort();
		
		// 読み込み
		PPMessage msg;
		for(int i = 0; i < count; ++i) {
			String id = String.valueOf(read.readInt());
			long startMsec = read.readLong();
			long endMsec = read.readLong();
			String str = NetTool.readString(read);
			msg = col.get(id);
			if (msg == null) {
				msg = new PPMessage();
				msg.id = id;
				msg.unread = true;
				
				col.put(id, msg);
				newmsg = true;
			}
			else if (!newmsg && str != null && (!str.equals(msg.msg) || startMsec != msg.startMsec || endMsec != msg.endMsec)) {
				newmsg = true;
			}
			msg.startMsec = startMsec;
			msg.endMsec = endMsec;
			msg.msg = str;
			
			cRemoveCodeSet.remove(id);
		}
		
		// 既に無いエントリ
		for(String id: cRemoveCodeSet) {
			// Ids left in the set were not in the stream, e.g. map {1,2} with stream {2,3} ends as
			// {2,3}.
			col.remove(id);
		}
		
		return newmsg;
	}
	
	
	/**
	 * コレクション保存
	 * @param ed
	 * @param col
	 */
	public static void savePreference(SharedPreferences.Editor ed, LinkedHashMap<String,PPMessage> col)
	{
		ed.putInt("PPMessage.size", col.size());
		int idx = 0;
		for (PPMessage obj: col.values()) {
			ed.putString("PPMessage.id."+idx, obj.id);
			ed.putLong("PPMessage.startMsec."+idx, obj.startMsec);
			ed.putLong("PPMessage.endMsec."+idx, obj.endMsec);
			ed.putString("PPMessage.msg."+idx, obj.msg);
			ed.putBoolean("PPMessage.unread."+idx, obj.unread);
			idx++;
		}
	}
	
	/**
	 * コレクションを復元
	 * @param prefs
	 * @return
	 */
	public static LinkedHashMap<String,PPMessage> loadPreference(SharedPreferences prefs)
	{
		PPMessage obj = null;
		LinkedHashMap<String,PPMessage> col = new LinkedHashMap<String,PPMessage>();
		
		// The default is the new map's size, which is 0, so with nothing saved an empty map comes
		// back.
		int count = prefs.getInt("PPMessage.size", col.size());
		for(int i = 0; i < count; ++i) {
			obj = new PPMessage();
			obj.id = prefs.getString("PPMessage.id."+i, obj.id);
			obj.startMsec = prefs.getLong("PPMessage.startMsec."+i, obj.startMsec);
			obj.endMsec = prefs.getLong("PPMessage.endMsec."+i, obj.endMsec);
			obj.msg = prefs.getString("PPMessage.msg."+i, obj.msg);
			obj.unread = prefs.getBoolean("PPMessage.unread."+i, obj.unread);
			
			col.put(obj.id, obj);
		}
		
		return col;
	}
}
