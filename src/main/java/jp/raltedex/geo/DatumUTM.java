/*
 * Converts latitude and longitude into one of 60 six-degree zones, each projected about the
 * equator and its own central meridian.
 */
package jp.raltedex.geo;

import android.graphics.PointF;

/**
 * 日本測地系 UTM座標系．
 *
 */
public final class DatumUTM extends Datum {
	
	/**
	 * UTM座標系－ゾーン算出
	 * @param lon	経度
	 * @return ゾーン(1-60)
	 */
	public static int calcZone(double lon) {
		
		// Lon 139.7 gives 319, and 319 / 6 = 53, plus 1 is zone 54. Lon 180 wraps to zone 1.
		int zone = (int)(180 + lon);
		zone = (zone / 6) % 60 + 1;
		
		return zone;
	}

	/**
	 * コンストラクタ
	 * @param zone 系番号(1～60)
	 */
	public DatumUTM(int zone) {
		if(zone < 1 || zone > 60) {
			throw new IllegalArgumentException("zone wrong");
		}
		
		// Zone 54 gets central meridian 54 * 6 - 183 = 141 degrees.
		this.mEllipsoid = new GRS80Ellipsoid(0, zone * 6 - 183);
		this.mZone = zone;
	}

	@Override
	public void toXY(PointF ret, double lat, double lon) {
		GRS80Ellipsoid.PointD xy = this.mEllipsoid.translateBLtoXY(lat, lon);
		
		// UTM座標系は直線座標系(平面直角座標系)に規模係数 k = 0.9996 をかけること.
		// 東西の位置をあわせる為、東西方向に500キロメートルを加える
		ret.x = (float)(xy.x * 0.9996);
		ret.y = (float)(xy.y * 0.9996 + 500000);
	}
	
}
