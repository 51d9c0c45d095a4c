package jp.raltedex.geo;

import android.graphics.PointF;

/**
 * 測地系
 *
 */
public abstract class Datum {
	
	/** 座標系 */
	protected GRS80Ellipsoid mEllipsoid;
	/** 系番号 */
	protected int mZone;
	
	/**
	 * 系番号の参照
	 * 
	 * @return		系番号
	 */
	public int getZone() {
		// This is the zone number that was passed to the subclass constructor and checked there.
		return mZone;
	}
	
	/**
	 * 緯度経度座標を平面座標に変換する
	 * (測地原点(0,0)時の座標)
	 * 
	 * @param ret	戻り値を格納するクラス
	 * @param lat	緯度
	 * @param lon	経度
	 */
	public abstract void toXY(PointF ret, double lat, double lon);

	
}
