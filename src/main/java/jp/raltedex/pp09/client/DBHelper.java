/*
 * Stores and reads back location, acceleration, operation, entry, track and destination records in
 * a local SQLite database with one table per record kind, each keyed by an INTEGER PRIMARY KEY
 * column. Callers build the helper, call openConnection before any insert, select, count or
 * delete, and call closeConnection when done; mDb is the one shared handle for all of them. Select
 * methods read rows in ascending key order into a list, stop early when the task is cancelled, and
 * report whether rows were left over past the limit. Acceleration samples are packed up to 30 per
 * row as a binary blob, and track reads drop points lying too close to the last point kept. The
 * nested open helper creates any missing table and, on upgrade from a version below 5, drops every
 * table first.
 */
package jp.raltedex.pp09.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;

import jp.raltedex.pp09.client.beans.AccData;
import jp.raltedex.pp09.client.beans.DestData;
import jp.raltedex.pp09.client.beans.EntryData;
import jp.raltedex.pp09.client.beans.LocData;
import jp.raltedex.pp09.client.beans.OpeData;
import jp.raltedex.pp09.client.beans.RawLocData;
import jp.raltedex.pp09.client.beans.TrackData;
import jp.raltedex.sys.CancellableTimerTask;
import jp.raltedex.util.StreamTool;

/**
 * SQLiteデータベース操作
 * 操作対象および保持可能数(MAX_~系)をここに記述する
 *
 */
public class DBHelper
{
	// テーブル名
	private static final String TABLE_LOCDATA		= "t_locdata";
	private static final String TABLE_ACCDATA		= "t_accdata";
	private static final String TABLE_OPEDATA		= "t_opedata";
	private static final String TABLE_ENTRYDATA		= "t_entrydata";
	private static final String TABLE_TRACKDATA		= "t_trackdata";
	private static final String TABLE_DESTDATA		= "t_destdata";
	

	// カラム配列
	private static final String[] COLUMNS_LOCDATA = {
		"recmsec",
		"lat",
		"lon",
		"alt",
		"accuracy",
		"param",
	};
	/**
	 * "counts" holds how many samples are packed into the "datas" blob of that row, and "recmsec"
	 * is the recmsec of the last sample in that block.
	 */
	private static final String[] COLUMNS_ACCDATA = {
		"recmsec",
		"counts",
		"datas",
	};
	/**
	 * destpos_late6 and destpos_lone6 hold the GeoPoint latitude and longitude as integer
	 * microdegrees (E6 values).
	 */
	private static final String[] COLUMNS_OPEDATA = {
		"recmsec",
		"posst",
		"transcd",
		"actcd",
		"facid",
		"destpos_late6",
		"destpos_lone6",
		"comment",
	};
	private static final String[] COLUMNS_ENTRYDATA = {
		"recmsec",
		"catcd",
		"comment",
		"filename",
	};
	/**
	 * The "recmsec" column of this table stores TrackData.id, not a time value; see
	 * insertTrackData.
	 */
	private static final String[] COLUMNS_TRACKDATA = {
		"recmsec",
		"late6",
		"lone6",
		"accuracy",
	};
	private static final String[] COLUMNS_DESTDATA = {
		"recmsec",
		"transcd",
		"actcd",
		"facid",
		"destpos_late6",
		"destpos_lone6",
	};

	
	// 1レコードにまとめるAccDataの最大数
	private static final int MAX_ACC_PER_RECORD	= 30;
	
	
	/**
	 * コンストラクタ
	 * @param ctx
	 */
	public DBHelper(final Context ctx)
	{
		// Only the helper is built here; no database is opened until openConnection is called.
		mOpenHelper = new DBOpenHelper(ctx);
	}
	
	
	/**
	 * データベースへのコネクションを開く
	 */
	public void openConnection()
	{
		// Repeated calls reuse the same handle, and the first call may run onCreate or onUpgrade
		// of the open helper.
		if (mDb == null)
			mDb = mOpenHelper.getWritableDatabase();
	}
	
	
	/**
	 * データベースへのコネクションを閉じる
	 */
	public void closeConnection()
	{
		if (mDb != null)
		{
			mDb.close();
			// Resetting to null lets isOpen report false and lets openConnection open a fresh
			// handle later.
			mDb = null;
		}
	}
	
	
	/**
	 * データベースへのコネクションが開いているかどうかを返す
	 */
	public boolean isOpen()
	{
		// Returns false both before the first open and when the handle has been closed.
		return mDb != null ? mDb.isOpen() : false;
	}
	
	
	// *******************************************************************
	// TABLE : LOCDATA
	// *******************************************************************
	/**
	 * LocData追加
	 * @param dat
	 */
	public void insertLocData(final LocData dat)
	{
		// ContentValues作成
		ContentValues values = new ContentValues();
		// recmsec is the primary key, so a second record with the same value makes insert fail and
		// return -1, which is only logged.
		values.put(COLUMNS_LOCDATA[0], dat.recmsec);
		// With no locdata only the key is stored and the other columns stay NULL; selectLocData
		// treats a NULL lat as "no locdata".
		if (dat.locdata != null)
		{
			values.put(COLUMNS_LOCDATA[1], dat.locdata.lat);
			values.put(COLUMNS_LOCDATA[2], dat.locdata.lon);
			values.put(COLUMNS_LOCDATA[3], dat.locdata.alt);
			values.put(COLUMNS_LOCDATA[4], dat.locdata.accuracy);
			// Packs the low byte of each field into one int, e.g. fmode 2, ignition 1, gpsmode 3
			// gives (2<<16)+(1<<8)+3 = 131331; higher bits of each field are dropped.
			int locparam =
					((dat.locdata.fmode & 0xff) << 16) +
					((dat.locdata.ignition & 0xff) << 8) +
					((dat.locdata.gpsmode & 0xff));
			values.put(COLUMNS_LOCDATA[5], locparam);
		}
                
		// 実行
		long ret = mDb.insert(TABLE_LOCDATA, null, values);
		AppBean.d("DBHelper#insertLocData() " + ret);
	}
	
	
	/**
	 * LocData全件数取得
	 */
	public int selectLocDataCount()
	{
		// Counts by querying every row and column of the table and taking the cursor's row count.
		Cursor c = mDb.query(TABLE_LOCDATA, null, null, null, null, null, null);
		int count = c.getCount();
		AppBean.d("DBHelper#selectLocDataCount() " + count);
		c.close();
		return count;
	}
	
	
	/**
	 * LocData指定件数取得
	 * @param task			処理状況
	 * @param list			データが詰まったリスト
	 * @param maxcount		最大件数
	 * @return boolean		取得件数がmaxcountを超えた: true
	 */
	public boolean selectLocData(
		final CancellableTimerTask task, final LinkedList<LocData> list, final int maxcount)
	{
		// Stays false when the DB is closed, when the table holds no more than maxrec rows, or
		// when the loop is cancelled first.
		boolean overmax = false;
		
		// A closed DB leaves the list unchanged and returns false.
		if (!isOpen())
		{
			AppBean.d("DBhelper#selectLocData() DB closed");
		}
		else
		{
			AppBean.d("DBhelper#selectLocData() start: " + maxcount);
			
			// 件数取得
			final int maxrec = (maxcount <= 0) ? Integer.MAX_VALUE-1 : maxcount;
			// Rows come oldest key first, with LIMIT maxrec + 1 so one extra row shows that more
			// data exists; e.g. maxcount 100 gives LIMIT 101, and a 101st row makes idx reach 100
			// and sets overmax.
			Cursor c = mDb.query(TABLE_LOCDATA, COLUMNS_LOCDATA, null, null, null, null, COLUMNS_LOCDATA[0],
								(maxrec > 0) ? String.valueOf(maxrec + 1) : null);
			try
			{
				// データ生成
				final int numrow = c.getCount();
				c.moveToFirst();
				// Cancellation is checked before each row; rows already appended stay in the list.
				for (int idx = 0; idx < numrow && !task.isCancelled(); idx++)
				{
					// 最大件数チェック
					if (idx >= maxrec)
					{
						overmax = true;
						break;
					}
					
					// データ作成
					LocData dat = new LocData();
					dat.recmsec = c.getLong(0);
					// A NULL lat marks a record saved without locdata, so locdata stays null.
					if (!c.isNull(1))
					{
						dat.locdata = new RawLocData();
						dat.locdata.lat = c.getDouble(1);
						dat.locdata.lon = c.getDouble(2);
						dat.locdata.alt = c.getDouble(3);
						dat.locdata.accuracy = c.getFloat(4);
						int param = c.getInt(5);
						// Reverses the packing in insertLocData: bits 16-23, 8-15 and 0-7 give
						// fmode, ignition and gpsmode.
						dat.locdata.fmode = (short)((param >> 16) & 0xFF);
						dat.locdata.ignition = (short)((param >> 8) & 0xFF);
						dat.locdata.gpsmode = (short)((param) & 0xFF);
					}
					list.add(dat);
		
					c.moveToNext();
				}
			}
			finally
			{
				// The cursor is closed even when reading a column throws.
				c.close();
			}
			// Cancellation is only logged; the partial list and the overmax flag are still handed
			// back.
			if (task.isCancelled())
			{
				AppBean.d("DBhelper#selectLocData() canceled");
			}
			else
			{
				AppBean.d("DBhelper#selectLocData() size: " + list.size());
			}
		}
		
		return overmax;
	}
	
	
	/**
	 * LocData指定レコード削除
	 * @param recmsec		指定レコード
	 */
	public void deleteLocData(final long recmsec)
	{
		// 削除
		int count = mDb.delete(TABLE_LOCDATA, 
				COLUMNS_LOCDATA[0] +" <= "+ String.valueOf(recmsec), null);
		// The condition above removes every row whose key is less than or equal to recmsec, not
		// just the one equal to it; count is the number of rows removed.
		if (count > 0)
		{
			AppBean.d("DBHelper#deleteLocData() " + recmsec + " " + count);
		}
	}
	
	
	// *******************************************************************
	// TABLE : ACCDATA
	// *******************************************************************
	/**
	 * AccData追加
	 * MAX_ACC_PER_RECORD 単位でグループ化し、格納する
	 * @param datas			保存データ
	 * @throws IOException
	 */
	public void insertAccDatas(final AccData[] datas)
		throws IOException
	{
		// Totals the samples in blocks whose insert succeeded; it is only used for the log.
		long count = 0;
		
		// A null or empty array writes nothing.
		if ((datas != null) && (datas.length > 0))
		{
			// グループ化
			final int dataperrec =
					(datas.length > MAX_ACC_PER_RECORD) ? MAX_ACC_PER_RECORD : datas.length;
			// 18 bytes per sample is only the starting buffer size; the stream grows if writeTo
			// writes more.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(dataperrec * 18);
			DataOutputStream dos = new DataOutputStream(bytes);
			try
			{
				// データ展開
				long lastrecmsec = -1;
				// One ContentValues is reused for every block; each put replaces the previous
				// block's values under the same keys.
				ContentValues values = new ContentValues();
				// idx never exceeds dataperrec, at most 30, so a short is enough.
				short idx = 0;
				for (AccData dat : datas)
				{
					// Each block is keyed by the recmsec of its last sample; e.g. 65 samples
					// become blocks of 30, 30 and 5 keyed by the recmsec of samples 30, 60 and 65.
					// Two blocks ending on the same recmsec collide on the primary key.
					lastrecmsec = dat.recmsec;
					dat.writeTo(dos);
					
					// グループ化された数単位でコミット
					idx++;
					if (idx >= dataperrec)
					{
						// Flush before toByteArray so every byte written by writeTo is in the
						// buffer.
						dos.flush();
						values.put(COLUMNS_ACCDATA[0], lastrecmsec);
						values.put(COLUMNS_ACCDATA[1], idx);
						values.put(COLUMNS_ACCDATA[2], bytes.toByteArray());
						
						// Reset after the copy so the next block starts empty; the array already
						// put into values is a separate copy.
						bytes.reset();
						// A failed insert returns -1; its samples are not counted and are not
						// retried.
						if (mDb.insert(TABLE_ACCDATA, null, values) != -1)
							count += idx;
						idx = 0;
					}
				}
				
				// 余ったものをコミット
				if (idx > 0)
				{
					// Writes the last, shorter block, e.g. the 5 samples left from 65.
					dos.flush();
					values.put(COLUMNS_ACCDATA[0], lastrecmsec);
					values.put(COLUMNS_ACCDATA[1], idx);
					values.put(COLUMNS_ACCDATA[2], bytes.toByteArray());
					
					bytes.reset();
					if (mDb.insert(TABLE_ACCDATA, null, values) != -1)
						count += idx;
				}
			}
			finally
			{
				// インスタンス破棄
				StreamTool.silentClose(dos);
			}
		}

		AppBean.d("DBHelper#insertAccDatas() count: " + count);
	}
	
	
	/**
	 * AccData全件数取得
	 */
	public int selectAccDataCount()
	{
		int count = 0;
		
		// Sums the per-row sample counts, so the result is the number of samples, not of rows.
		String sql = "select sum(" + COLUMNS_ACCDATA[1] + ") from " + TABLE_ACCDATA + ";";
		Cursor c = mDb.rawQuery(sql, null);
		// The aggregate query yields a single row, so the loop reads one value.
		c.moveToFirst();
		for (int idx = 0; idx < c.getCount(); idx++)
		{
			count += c.getInt(0);
		}
		c.close();
		
		return count;
	}
	
	
	/**
	 * AccData指定件数取得
	 * @param task			処理状況
	 * @param list			データが詰まったリスト
	 * @param maxcount		最大件数
	 * @return boolean		取得件数がmaxcountを超えた: true
	 * @throws IOException
	 */
	public boolean selectAccData(
		final CancellableTimerTask task, final LinkedList<AccData> list, final int maxcount)
			throws IOException
	{
		// True when the next block would push the list past maxrec; the blocks already read stay
		// in the list.
		boolean overmax = false;
		
		if (!isOpen())
		{
			AppBean.d("DBhelper#selectAccData() DB closed");
		}
		else
		{
			AppBean.d("DBhelper#selectAccData() start: " + maxcount);
			
			// 件数取得
			final int maxrec = (maxcount <= 0) ? Integer.MAX_VALUE : maxcount;
			// Rows are ordered by key ascending; since a row holds at least one sample, LIMIT
			// maxrec rows always covers maxrec samples.
			Cursor c = mDb.query(TABLE_ACCDATA, COLUMNS_ACCDATA, null, null, null, null, COLUMNS_ACCDATA[0],
								(maxrec > 0) ? String.valueOf(maxrec) : null);
			try
			{
				// データ生成
				final int numrow = c.getCount();
				c.moveToFirst();
				// Whole blocks only: a block is taken only if list.size() plus its count stays
				// within maxrec, and list.size() includes entries present before the call. E.g.
				// maxcount 50 with blocks of 30 and 30 adds 30, then 60 > 50 stops with overmax
				// true.
				for (int idx = 0; idx < numrow && !task.isCancelled(); idx++)
				{
					// グループ内カウント取得
					short count = c.getShort(1);
					
					// 最大件数チェック
					if (list.size() + count > maxrec)
					{
						overmax = true;
						break;
					}
					
					// データ作成
					byte[] bytes = c.getBlob(2);
					// The blob is decoded with AccData.readFrom in the same order insertAccDatas
					// wrote it with writeTo.
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
					try
					{
						// グループ分の件数、データを取り出す
						for (int i = 0; i < count; i++)
						{
							// Reads exactly the stored count of samples; an IOException from
							// readFrom leaves the method after the stream and cursor are closed.
							list.add(AccData.readFrom(dis));
						}
					}
					finally
					{
						// インスタンス破棄
						StreamTool.silentClose(dis);
					}
		
					c.moveToNext();
				}
			}
			finally
			{
				c.close();
			}
			if (task.isCancelled())
			{
				AppBean.d("DBhelper#selectAccData() canceled");
			}
			else
			{
				AppBean.d("DBhelper#selectAccData() size: " + list.size());
			}
		}
		
		return overmax;
	}
	
	
	/**
	 * AccData指定レコード削除
	 * @param recmsec			指定レコード
	 */
	public void deleteAccData(final long recmsec)
	{
		// 削除
		int count = mDb.delete(TABLE_ACCDATA, 
				COLUMNS_ACCDATA[0] +" <= "+ String.valueOf(recmsec), null);
		// A block is kept or deleted as a whole, based on its key, which is the recmsec of its
		// last sample.
		if (count > 0)
		{
			AppBean.d("DBHelper#deleteAccData() " + recmsec + " " + count);
		}
	}
	
	
	// *******************************************************************
	// TABLE : OPEDATA
	// *******************************************************************
	/**
	 * OpeData追加
	 * @param dat
	 */
	public void insertOpeData(final OpeData dat)
	{
		// ContentValues作成
		ContentValues values = new ContentValues();
		// Columns for null fields are left out of values and stay NULL.
		values.put(COLUMNS_OPEDATA[0], dat.recmsec);
		values.put(COLUMNS_OPEDATA[1], dat.posst);
		if (dat.transcd != null)
			values.put(COLUMNS_OPEDATA[2], dat.transcd);
		if (dat.actcd != null)
			values.put(COLUMNS_OPEDATA[3], dat.actcd);
		if (dat.facid != null)
			values.put(COLUMNS_OPEDATA[4], dat.facid);
		// The destination is stored as two integer microdegree columns, both or neither.
		if (dat.destpos != null)
		{
			values.put(COLUMNS_OPEDATA[5], dat.destpos.getLatitudeE6());
			values.put(COLUMNS_OPEDATA[6], dat.destpos.getLongitudeE6());
		}
		if (dat.comment != null)
			values.put(COLUMNS_OPEDATA[7], dat.comment);
                
		// 実行
		long ret = mDb.insert(TABLE_OPEDATA, null, values);
		AppBean.d("DBHelper#insertOpeData() " + ret);
	}
	
	
	/**
	 * OpeData指定件数取得
	 * @param task			処理状況
	 * @param list			データが詰まったリスト
	 * @param maxcount		最大件数
	 * @return boolean		取得件数がmaxcountを超えた: true
	 */
	public boolean selectOpeData(
		final CancellableTimerTask task, final LinkedList<OpeData> list, final int maxcount)
	{
		boolean overmax = false;
		
		if (!isOpen())
		{
			AppBean.d("DBhelper#selectOpeData() DB closed");
		}
		else
		{
			AppBean.d("DBhelper#selectOpeData() start: " + maxcount);
			
			// 件数取得
			final int maxrec = (maxcount <= 0) ? Integer.MAX_VALUE-1 : maxcount;
                    // Same limit scheme as selectLocData: LIMIT maxrec + 1 with the extra row only
                    // setting overmax.
                    Cursor c = mDb.query(TABLE_OPEDATA, COLUMNS_OPEDATA, null, null, null, null, COLUMNS_OPEDATA[0],
			                    (maxrec > 0) ? String.valueOf(maxrec + 1) : null);
			try
			{
				final int numrow = c.getCount();
				c.moveToFirst();
				for (int idx = 0; idx < numrow && !task.isCancelled(); idx++)
				{
					// 最大件数チェック
					if (idx >= maxrec)
					{
						overmax = true;
						break;
					}
					
					// データ作成
					OpeData dat = new OpeData();
					dat.recmsec = c.getLong(0);
					dat.posst = c.getShort(1);
					if (!c.isNull(2))
						dat.transcd = c.getString(2);
					if (!c.isNull(3))
						dat.actcd = c.getString(3);
					if (!c.isNull(4))
						dat.facid = c.getString(4);
					// The destination is rebuilt only when both coordinates are non-NULL;
					// otherwise destpos stays null.
					if (!c.isNull(5) && !c.isNull(6))
					{
						dat.destpos = new GeoPoint(c.getInt(5), c.getInt(6));
					}
					if (!c.isNull(7))
						dat.comment = c.getString(7);
					list.add(dat);
		
					c.moveToNext();
				}
			}
			finally
			{
				c.close();
			}
			if (task.isCancelled())
			{
				AppBean.d("DBhelper#selectOpeData() canceled");
			}
			else
			{
				AppBean.d("DBhelper#selectOpeData() size: " + list.size());
			}
		}
		
		return overmax;
	}
	
	
	/**
	 * OpeData全件数取得
	 */
	public int selectOpeDataCount()
	{
		// Row count of the whole table, computed the same way as selectLocDataCount.
		Cursor c = mDb.query(TABLE_OPEDATA, null, null, null, null, null, null);
		int count = c.getCount();
		AppBean.d("DBHelper#selectOpeDataCount() " + count);
		c.close();
		return count;
	}
	
	
	/**
	 * OpeData指定レコード削除
	 * @param recmsec			指定レコード
	 */
	public void deleteOpeData(final long recmsec)
	{
		// 削除
		int count = mDb.delete(TABLE_OPEDATA, 
				COLUMNS_OPEDATA[0] +" <= "+ String.valueOf(recmsec), null);
		// The condition above deletes all rows with key up to and including recmsec.
		if (count > 0)
		{
			AppBean.d("DBHelper#deleteOpeData() " + recmsec + " " + count);
		}
	}
	
	
	// *******************************************************************
	// TABLE : ENTRYDATA
	// *******************************************************************
	/**
	 * EntryData追加
	 * @param dat
	 */
	public void insertEntryData(final EntryData dat)
	{
		// ContentValues作成
		ContentValues values = new ContentValues();
		// Only recmsec is always written; null catcd, comment or filename leave their columns
		// NULL.
		values.put(COLUMNS_ENTRYDATA[0], dat.recmsec);
		if (dat.catcd != null)
			values.put(COLUMNS_ENTRYDATA[1], dat.catcd);
		if (dat.comment != null)
			values.put(COLUMNS_ENTRYDATA[2], dat.comment);
		if (dat.filename != null)
			values.put(COLUMNS_ENTRYDATA[3], dat.filename);
                
		// 実行
		long ret = mDb.insert(TABLE_ENTRYDATA, null, values);
		AppBean.d("DBHelper#insertEntryData() " + ret);
	}
	
	
	/**
	 * EntryData指定件数取得
	 * @param task			処理状況
	 * @param list			データが詰まったリスト
	 * @param maxcount		最大件数
	 * @return boolean		取得件数がmaxcountを超えた: true
	 */
	public boolean selectEntryData(
		final CancellableTimerTask task, final LinkedList<EntryData> list, final int maxcount)
	{
		boolean overmax = false;
		
		if (!isOpen())
		{
			AppBean.d("DBhelper#selectEntryData() DB closed");
		}
		else
		{
			AppBean.d("DBhelper#selectEntryData() start: " + maxcount);
			
			// 件数取得
			final int maxrec = (maxcount <= 0) ? Integer.MAX_VALUE-1 : maxcount;
			// Same limit scheme as selectLocData, ordered by recmsec ascending.
			Cursor c = mDb.query(TABLE_ENTRYDATA, COLUMNS_ENTRYDATA, null, null, null, null, COLUMNS_ENTRYDATA[0],
								(maxrec > 0) ? String.valueOf(maxrec + 1) : null);
			try
			{
				final int numrow = c.getCount();
				c.moveToFirst();
				for (int idx = 0; idx < numrow && !task.isCancelled(); idx++)
				{
					// 最大件数チェック
					if (idx >= maxrec)
					{
						overmax = true;
						break;
					}
					
					// データ作成
					EntryData dat = new EntryData();
					dat.recmsec = c.getLong(0);
					// NULL columns leave the matching field at the value new EntryData() gave it.
					if (!c.isNull(1))
						dat.catcd = c.getString(1);
					if (!c.isNull(2))
						dat.comment = c.getString(2);
					if (!c.isNull(3))
						dat.filename = c.getString(3);
					list.add(dat);
		
					c.moveToNext();
				}
			}
			finally
			{
				c.close();
			}
			if (task.isCancelled())
			{
				AppBean.d("DBhelper#selectEntryData() canceled");
			}
			else
			{
				AppBean.d("DBhelper#selectEntryData() size: " + list.size());
			}
		}
		
		return overmax;
	}
	
	
	/**
	 * EntryData全件数取得
	 */
	public int selectEntryDataCount()
	{
		Cursor c = mDb.query(TABLE_ENTRYDATA, null, null, null, null, null, null);
		int count = c.getCount();
		AppBean.d("DBHelper#selectEntryDataCount() " + count);
		c.close();
		return count;
	}
	
	
	/**
	 * EntryData指定レコード削除
	 * @param recmsec			指定レコード
	 */
	public void deleteEntryData(final long recmsec)
	{
		// 削除
		int count = mDb.delete(TABLE_ENTRYDATA, 
				COLUMNS_ENTRYDATA[0] +" <= "+ String.valueOf(recmsec), null);
		// Deletes every row with key up to and including recmsec.
		if (count > 0)
		{
			AppBean.d("DBHelper#deleteEntryData() " + recmsec + " " + count);
		}
	}
	
	
	// *******************************************************************
	// TABLE : TRACKDATA
	// *******************************************************************
	/**
	 * TrackData追加
	 * @param dat
	 */
	public void insertTrackData(final TrackData dat)
	{
		// A null record is ignored; a non-null one must carry a non-null geo.
		if (dat != null)
		{
			// ContentValues作成
			ContentValues values = new ContentValues();
			// TrackData.id goes into the primary-key column, so ids must be unique.
			values.put(COLUMNS_TRACKDATA[0], dat.id);
			values.put(COLUMNS_TRACKDATA[1], dat.geo.getLatitudeE6());
			values.put(COLUMNS_TRACKDATA[2], dat.geo.getLongitudeE6());
			values.put(COLUMNS_TRACKDATA[3], dat.accuracy);
	                
			// 実行
			long ret = mDb.insert(TABLE_TRACKDATA, null, values);
			AppBean.d("DBHelper#insertTrackData() " + ret + " " + dat.geo);
		}
	}
	
	
	/**
	 * TrackData指定件数取得
	 * @param task				処理状況
	 * @param minid				リミットID
	 * @param maxcount			最大件数
	 * @param lastgeo			最終位置情報
	 * @param dist				取得間隔
	 * @param maxaccuracy		最大精度許容
	 * @return LinkedList<TrackData>		取得データ
	 */
	public LinkedList<TrackData> selectTrackData(
		final CancellableTimerTask task, final long minid, final int maxcount, GeoPoint lastgeo,
		final int dist, final float maxaccuracy)
	{
		// 件数取得
		final int maxrec = (maxcount <= 0) ? Integer.MAX_VALUE : maxcount;
		// Unlike the other select methods, this one builds and returns its own list.
		LinkedList<TrackData> list = new LinkedList<TrackData>();
		// Only rows with key greater than minid, oldest first and without LIMIT; every such row is
		// scanned.
		Cursor c = mDb.query(TABLE_TRACKDATA, COLUMNS_TRACKDATA,
				COLUMNS_TRACKDATA[0] +" > "+ minid, null, null, null, COLUMNS_TRACKDATA[0]);
		try
		{
			// Distances are compared squared, avoiding a square root per row.
			final float dist2 = dist*dist;
			float distlat, distlon;
			int minlat = 0, maxlat = 0;
			int minlon = 0, maxlon = 0;
			// With lastgeo null the box stays all zeros and is never consulted, so the first
			// qualifying row is always kept.
			if (lastgeo != null)
			{
				// 前回位置を中心に dist*12 の範囲を近傍判定の境界とする
				minlat = lastgeo.getLatitudeE6() - dist * 12;
				maxlat = lastgeo.getLatitudeE6() + dist * 12;
				minlon = lastgeo.getLongitudeE6() - dist * 12;
				maxlon = lastgeo.getLongitudeE6() + dist * 12;
			}
			
			// データ生成
			final int numrow = c.getCount();
			c.moveToFirst();
			for (int idx = 0; idx < numrow && !task.isCancelled(); idx++)
			{
				// データ取得
				long id = c.getLong(0);
				int late6 = c.getInt(1);
				int lone6 = c.getInt(2);
				float accuracy = c.getFloat(3);
				
				// 取得データが前回値から一定範囲外なら採用
				if (accuracy > 0.1F && accuracy < maxaccuracy)
				{
					// Only rows whose accuracy lies strictly between 0.1 and maxaccuracy reach
					// here; others are skipped and do not move lastgeo.
					boolean addflag = true;
					if (lastgeo != null)
					{
						// 前回値から一定範囲内にあるデータは対象外
						if (minlat < late6 && late6 < maxlat &&
							minlon < lone6 && lone6 < maxlon)
						{
							// Inside the box of half-width dist*12 in E6 units, each axis
							// difference is scaled by its own fixed factor and the squared sum is
							// compared with dist squared. E.g. dist 10 and a point 50 E6 units
							// north: 50*0.11094977 ≈ 5.55, squared ≈ 30.8 < 100, so the point is
							// dropped. Points outside the box are kept without this check.
							distlat = (late6 - lastgeo.getLatitudeE6()) * 0.11094977f;
							distlon = (lone6 - lastgeo.getLongitudeE6()) * 0.09035263f;
							if (distlat*distlat + distlon*distlon < dist2)
								addflag = false;
						}
					}
					
					// 対象レコード
					if (addflag)
					{
						TrackData dat = new TrackData();
						dat.id = id;
						dat.geo = new GeoPoint(late6, lone6);
						dat.accuracy = accuracy;
						// When the list is full the oldest kept point is dropped, so the list ends
						// with the latest maxrec kept points.
						if (list.size() >= maxrec)
							list.removeFirst();
						list.add(dat);
						// Later rows are compared with this newly kept point, not with the lastgeo
						// passed in.
						lastgeo = dat.geo;
						
						// 探索境界更新
						minlat = lastgeo.getLatitudeE6() - dist * 12;
						maxlat = lastgeo.getLatitudeE6() + dist * 12;
						minlon = lastgeo.getLongitudeE6() - dist * 12;
						maxlon = lastgeo.getLongitudeE6() + dist * 12;
					}
				}
	
				c.moveToNext();
			}
		}
		finally
		{
			c.close();
		}
		if (task.isCancelled())
		{
			AppBean.d("DBhelper#selectTrackData() canceled");
			// On cancellation null is returned instead of a partial list.
			list = null;
		}
		else
		{
			AppBean.d("DBhelper#selectTrackData() size: " + list.size());
		}
		
		return list;
	}
	
	
	/**
	 * TrackData指定レコード削除
	 * @param recmsec			指定レコード
	 */
	public void deleteTrackData(final long recmsec)
	{
		// 削除
		int count = mDb.delete(TABLE_TRACKDATA, 
				COLUMNS_TRACKDATA[0] +" < "+ String.valueOf(recmsec), null);
		// Uses strict "<", so the row whose key equals recmsec is kept, unlike the "<=" used by
		// the other delete methods.
		if (count > 0)
		{
			AppBean.d("DBHelper#deleteTrackData() " + recmsec + " " + count);
		}
	}
	
	
	// *******************************************************************
	// TABLE : DESTDATA
	// *******************************************************************
	/**
	 * DestData追加
	 * @param dat
	 */
	public void insertDestData(final DestData dat)
	{
		// ContentValues作成
		ContentValues values = new ContentValues();
		// recmsec is the primary key; a duplicate makes insert return -1, which is only logged.
		values.put(COLUMNS_DESTDATA[0], dat.recmsec);
		if (dat.transcd != null)
			values.put(COLUMNS_DESTDATA[1], dat.transcd);
		if (dat.actcd != null)
			values.put(COLUMNS_DESTDATA[2], dat.actcd);
		if (dat.facid != null)
			values.put(COLUMNS_DESTDATA[3], dat.facid);
		// Stored as integer microdegrees, both columns or neither.
		if (dat.destpos != null)
		{
			values.put(COLUMNS_DESTDATA[4], dat.destpos.getLatitudeE6());
			values.put(COLUMNS_DESTDATA[5], dat.destpos.getLongitudeE6());
		}
                
		// 実行
		long ret = mDb.insert(TABLE_DESTDATA, null, values);
		AppBean.d("DBHelper#insertDestData() " + ret);
	}
	
	
	/**
	 * DestData全件取得
	 * @return LinkedList<DestData>		取得データ
	 */
	public LinkedList<DestData> selectDestData()
	{
		// Stays null when the DB is closed, so callers can tell that apart from an empty table.
		LinkedList<DestData> list = null;
		
		if (!isOpen())
		{
			AppBean.d("DBhelper#selectDestData() DB closed");
		}
		else
		{
			AppBean.d("DBhelper#selectDestData() start");
			
			// 件数取得
			LinkedList<DestData> destList = new LinkedList<DestData>();
			// All rows, ordered by recmsec ascending, with no limit and no cancellation check.
			Cursor c = mDb.query(TABLE_DESTDATA, COLUMNS_DESTDATA, null, null, null, null, COLUMNS_DESTDATA[0], null);
			try
			{
				final int numrow = c.getCount();
				c.moveToFirst();
				for (int idx = 0; idx < numrow; idx++)
				{
					// データ作成
					DestData dat = new DestData();
					dat.recmsec = c.getLong(0);
					if (!c.isNull(1))
						dat.transcd = c.getString(1);
					if (!c.isNull(2))
						dat.actcd = c.getString(2);
					if (!c.isNull(3))
						dat.facid = c.getString(3);
					// The destination is rebuilt only when both coordinate columns are non-NULL.
					if (!c.isNull(4) && !c.isNull(5))
					{
						dat.destpos = new GeoPoint(c.getInt(4), c.getInt(5));
					}
					destList.add(dat);
		
					c.moveToNext();
				}
			}
			finally
			{
				c.close();
			}
			AppBean.d("DBhelper#selectDestData() size: " + destList.size());
			
			list = destList;
		}
		
		return list;
	}
	
	
	/**
	 * DestData全件数取得
	 */
	public int selectDestDataCount()
	{
		// Row count of the whole destination table.
		Cursor c = mDb.query(TABLE_DESTDATA, null, null, null, null, null, null);
		int count = c.getCount();
		AppBean.d("DBHelper#selectDestDataCount() " + count);
		c.close();
		return count;
	}
	
	
	/**
	 * DestData指定レコード削除
	 * @param recmsec			指定レコード
	 */
	public boolean deleteDestData(final long recmsec)
	{
		boolean deleted = false;
		
		// 削除
		int count = mDb.delete(TABLE_DESTDATA, 
				COLUMNS_DESTDATA[0] +" = "+ String.valueOf(recmsec), null);
		// Only an exact key match is removed, so the result is true only when that record existed.
		if (count > 0)
		{
			AppBean.d("DBHelper#deleteDestData() " + recmsec);
			deleted = true;
		}
		
		return deleted;
	}
	
	
	/**
	 * DestDataすべて削除
	 */
	public void deleteAllDestData()
	{
		// 削除
		int count = mDb.delete(TABLE_DESTDATA, null, null);
		// Empties the table; the table itself remains.
		if (count > 0)
		{
			AppBean.d("DBHelper#deleteAllDestData() " + count);
		}
	}
	
	
	// *******************************************************************
	// メンバ
	// *******************************************************************
	private DBOpenHelper mOpenHelper;
	/**
	 * Null while no connection is open; the insert, count and delete methods use it without a null
	 * check.
	 */
	private SQLiteDatabase mDb;
	
	
	/**
	 * 内部クラス
	 *
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper
	{
		// データベース識別子
		private static final String DB_NAME		= "pp09";
		/**
		 * Raising this number makes the platform call onUpgrade on an existing database.
		 */
		private static final int DB_VER			= 6;
		
		// create用統合SQL文
		private static final String SQL_LOCDATA_DROP = "DROP TABLE "+TABLE_LOCDATA+";";
		/**
		 * Used only by onUpgrade, and only for tables listed in sqlite_master, so a DROP never
		 * targets a missing table.
		 */
		private static final String SQL_ACCDATA_DROP = "DROP TABLE "+TABLE_ACCDATA+";";
		private static final String SQL_OPEDATA_DROP = "DROP TABLE "+TABLE_OPEDATA+";";
		private static final String SQL_ENTRYDATA_DROP = "DROP TABLE "+TABLE_ENTRYDATA+";";
		private static final String SQL_TRACKDATA_DROP = "DROP TABLE "+TABLE_TRACKDATA+";";
		private static final String SQL_DESTDATA_DROP = "DROP TABLE "+TABLE_DESTDATA+";";
		
		/**
		 * Only the key column has a declared type; the other columns have none, so SQLite keeps
		 * each value in the type it was given.
		 */
		private static final String SQL_LOCDATA_CREATE =
				"CREATE TABLE "+TABLE_LOCDATA+" (" +
				COLUMNS_LOCDATA[0]+" INTEGER PRIMARY KEY NOT NULL," +
				COLUMNS_LOCDATA[1]+"," +
				COLUMNS_LOCDATA[2]+"," +
				COLUMNS_LOCDATA[3]+"," +
				COLUMNS_LOCDATA[4]+"," +
				COLUMNS_LOCDATA[5]+"" +
				");";
		
		private static final String SQL_ACCDATA_CREATE =
				"CREATE TABLE "+TABLE_ACCDATA+" (" +
				COLUMNS_ACCDATA[0]+" INTEGER PRIMARY KEY NOT NULL," +
				COLUMNS_ACCDATA[1]+"," +
				COLUMNS_ACCDATA[2]+"" +
				");";
		
		private static final String SQL_OPEDATA_CREATE =
				"CREATE TABLE "+TABLE_OPEDATA+" (" +
				COLUMNS_OPEDATA[0]+" INTEGER PRIMARY KEY NOT NULL," +
				COLUMNS_OPEDATA[1]+"," +
				COLUMNS_OPEDATA[2]+"," +
				COLUMNS_OPEDATA[3]+"," +
				COLUMNS_OPEDATA[4]+"," +
				COLUMNS_OPEDATA[5]+"," +
				COLUMNS_OPEDATA[6]+"," +
				COLUMNS_OPEDATA[7]+"" +
				");";
		
		private static final String SQL_ENTRYDATA_CREATE =
				"CREATE TABLE "+TABLE_ENTRYDATA+" (" +
				COLUMNS_ENTRYDATA[0]+" INTEGER PRIMARY KEY NOT NULL," +
				COLUMNS_ENTRYDATA[1]+"," +
				COLUMNS_ENTRYDATA[2]+"," +
				COLUMNS_ENTRYDATA[3]+"" +
				");";
		
		private static final String SQL_TRACKDATA_CREATE =
				"CREATE TABLE "+TABLE_TRACKDATA+" (" +
				COLUMNS_TRACKDATA[0]+" INTEGER PRIMARY KEY NOT NULL," +
				COLUMNS_TRACKDATA[1]+"," +
				COLUMNS_TRACKDATA[2]+"," +
				COLUMNS_TRACKDATA[3]+"" +
				");";
		
		private static final String SQL_DESTDATA_CREATE =
				"CREATE TABLE "+TABLE_DESTDATA+" (" +
				COLUMNS_DESTDATA[0]+" INTEGER PRIMARY KEY NOT NULL," +
				COLUMNS_DESTDATA[1]+"," +
				COLUMNS_DESTDATA[2]+"," +
				COLUMNS_DESTDATA[3]+"," +
				COLUMNS_DESTDATA[4]+"," +
				COLUMNS_DESTDATA[5]+"" +
				");";
		
		
		/**
		 * コンストラクタ
		 * @param ctx
		 */
		private DBOpenHelper(final Context ctx)
		{
			// The null argument selects the default cursor factory.
			super(ctx, DB_NAME, null, DB_VER);
		}
		
		
		/*
		 * (非 Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(final SQLiteDatabase db)
		{
			// Each table is created only if missing, so onUpgrade can call this after dropping
			// some, all or none of them.
			try
			{
				// 表存在の確認
				HashSet<String> tablenames = getTablenames(db);
				if (!tablenames.contains(TABLE_LOCDATA))
				{
					AppBean.d("DBHelper#onCreate() sql: " + SQL_LOCDATA_CREATE);
					db.execSQL(SQL_LOCDATA_CREATE);
				}
				if (!tablenames.contains(TABLE_ACCDATA))
				{
					AppBean.d("DBHelper#onCreate() sql: " + SQL_ACCDATA_CREATE);
					db.execSQL(SQL_ACCDATA_CREATE);
				}
				if (!tablenames.contains(TABLE_OPEDATA))
				{
					AppBean.d("DBHelper#onCreate() sql: " + SQL_OPEDATA_CREATE);
					db.execSQL(SQL_OPEDATA_CREATE);
				}
				if (!tablenames.contains(TABLE_ENTRYDATA))
				{
					AppBean.d("DBHelper#onCreate() sql: " + SQL_ENTRYDATA_CREATE);
					db.execSQL(SQL_ENTRYDATA_CREATE);
				}
				if (!tablenames.contains(TABLE_TRACKDATA))
				{
					AppBean.d("DBHelper#onCreate() sql: " + SQL_TRACKDATA_CREATE);
					db.execSQL(SQL_TRACKDATA_CREATE);
				}
				if (!tablenames.contains(TABLE_DESTDATA))
				{
					AppBean.d("DBHelper#onCreate() sql: " + SQL_DESTDATA_CREATE);
					db.execSQL(SQL_DESTDATA_CREATE);
				}
			}
			catch (final SQLException sqle)
			{
				// An SQL error is logged and swallowed, and any tables after the failing one are
				// not created in this call.
				AppBean.e("DBHelper.DBOpenHelper#onCreate() Error", sqle);
			}
		}
		
		
		/*
		 * (非 Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
		{
			try
			{
				// 表存在の確認
				HashSet<String> tablenames = getTablenames(db);
				
				// ver4以下の場合は削除
				if (oldVersion < 5)
				{
					// Upgrading from a version below 5 drops all six tables and their data; from 5
					// or later nothing is dropped here.
					if (tablenames.contains(TABLE_LOCDATA))
					{
						AppBean.d("DBHelper#onUpgrade() sql: " + SQL_LOCDATA_DROP);
						db.execSQL(SQL_LOCDATA_DROP);
					}
					if (tablenames.contains(TABLE_ACCDATA))
					{
						AppBean.d("DBHelper#onCreate() sql: " + SQL_ACCDATA_DROP);
						db.execSQL(SQL_ACCDATA_DROP);
					}
					if (tablenames.contains(TABLE_OPEDATA))
					{
						AppBean.d("DBHelper#onCreate() sql: " + SQL_OPEDATA_DROP);
						db.execSQL(SQL_OPEDATA_DROP);
					}
					if (tablenames.contains(TABLE_ENTRYDATA))
					{
						AppBean.d("DBHelper#onCreate() sql: " + SQL_ENTRYDATA_DROP);
						db.execSQL(SQL_ENTRYDATA_DROP);
					}
					if (tablenames.contains(TABLE_TRACKDATA))
					{
						AppBean.d("DBHelper#onCreate() sql: " + SQL_TRACKDATA_DROP);
						db.execSQL(SQL_TRACKDATA_DROP);
					}
					if (tablenames.contains(TABLE_DESTDATA))
					{
						AppBean.d("DBHelper#onCreate() sql: " + SQL_DESTDATA_DROP);
						db.execSQL(SQL_DESTDATA_DROP);
					}
				}
			}
			catch (final SQLException sqle)
			{
				// An error while dropping is logged, and onCreate still runs below.
				AppBean.e("DBHelper.DBOpenHelper#onUpdate() Error", sqle);
			}
			// Recreates any table dropped above; from version 5 or later it only adds tables that
			// do not exist yet.
			onCreate(db);
		}
		
		
		/*
		 * (非 Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onOpen(final SQLiteDatabase db)
		{
			// Only the default behaviour of SQLiteOpenHelper.
			super.onOpen(db);
		}
		
		
		/**
		 * テーブル名一覧を取得
		 */
		private HashSet<String> getTablenames(final SQLiteDatabase db)
			throws SQLException
		{
			HashSet<String> set = new HashSet<String>();
			// sqlite_master lists every schema object; the filter keeps tables only.
			String sql = "select name from sqlite_master where type='table';";
			Cursor c = db.rawQuery(sql, null);
			c.moveToFirst();
			// Walks every result row and collects each table name into the set.
			for (int idx = 0; idx < c.getCount(); idx++)
			{
				set.add(c.getString(0));
				c.moveToNext();
			}
			c.close();
			return set;
		}
	}
	
}
