/*
 * Converts latitude and longitude to plane coordinates in one of 19 numbered zones. Each zone
 * takes its origin from ORG_LAT and ORG_LON at index zone - 1.
 */
package jp.raltedex.geo;

import android.graphics.PointF;

/**
 * 日本測地系 平面直角座標系．
 *
 */
public final class DatumJGD2000 extends Datum {

	
	/** 座標系　経度緯度原点情報(Y|X) */
	static final double []ORG_LAT = {
		/* 1 */	33, 33, 36, 33, 36, 36, 36, 
		/* 8 */	36, 36, 40, 44, 44, 44, 
		/* 14 */	26, 26, 26, 26, 20, 26,
	};
	static final double []ORG_LON = {
		/* 1 */	129.5, 	131, 	132+10/60.0,		133.5, 134+20/60.0,		136, 	137+10/60.0,
		/* 8 */	138.5, 	139+50/60.0,	140+50/60.0,	140+15/60.0,	142+15/60.0, 	144+15/60.0,
		/* 14 */	142, 	127+30/60.0, 	124, 			131, 			136, 			154,
	};
	
	/**
	 * コンストラクタ
	 * @param zone 系番号(1～19)
	 */
	public DatumJGD2000(int zone) {
		// Values outside 1 to 19 would index outside the 19-entry tables; zone 9, for example,
		// reads index 8.
		if(zone < 1 || zone > 19) {
			throw new IllegalArgumentException("zone wrong");
		}
		
		this.mEllipsoid = new GRS80Ellipsoid(ORG_LAT[zone - 1], ORG_LON[zone - 1]);
		this.mZone = zone;
	}

	@Override
	public void toXY(PointF ret, double lat, double lon) {
		GRS80Ellipsoid.PointD xy = this.mEllipsoid.translateBLtoXY(lat, lon);
		// Both axes are scaled by 0.9999 before they are narrowed to float.
		ret.x = (float)(xy.x * 0.9999);
		ret.y = (float)(xy.y * 0.9999);
	}
	
}
