/*
 * Projects GRS80 latitude and longitude to plane coordinates about an origin set at construction.
 * The constructor caches the meridian arc length to the origin latitude. translateBLtoXY measures
 * the arc to the target latitude, subtracts that cached value, and adds power-series terms in the
 * longitude difference from the origin meridian. The PointD result carries no scale factor or
 * offset; DatumJGD2000 and DatumUTM apply their own.
 */
package jp.raltedex.geo;

/**
 * GRS80楕円体
 *
 */
final class GRS80Ellipsoid {

	/* 定数群 */
	/** 長半径(GRS80) */
	static final double _a = 6378137.0;
	/** 扁平率 */
	static final double _f = 0.0033528106710763545;
	/** 第一離心率pow2 */
	static final double _e2 = 0.006694380002756625;
	/** 第一離心率pow4 */
	static final double _e4 = 4.4814723621307794e-05; 
	static final double _e6 = 3.000067896395479e-07; 
	static final double _e8 = 2.0083594532542027e-09; 
	static final double _e10 = 1.3444721362212164e-11; 
	static final double _e12 = 9.000407382982792e-14; 
	static final double _e14 = 6.025214720130309e-16; 
	static final double _e16 = 4.0335076934755206e-18; 
	/** 第二離心率pow2 */
	static final double _ed2 = 0.0067394967550623575;
	
	/** 座標系 経度原点 */
	double mLonOrg = 0.0;
	/** 座標系 緯度原点 */
	double mLatOrg = 0.0;
	/** 緯度原点までの子午線弧長 */
	double mLomOrg = 0.0;

	
	/**
	 * コストラクタ
	 * @param lat0	座標系 緯度原点(度)
	 * @param lon0	座標系 経度原点(度)
	 */
	GRS80Ellipsoid(double lat0, double lon0) {
		this.mLonOrg = lon0;
		this.mLatOrg = lat0;
		
		// With origin latitude 0 the arc length is also 0, because every term of lom(0) is 0.
		// Leaving mLomOrg at 0.0 therefore gives the same result without the call.
		if(this.mLatOrg != 0) {
			this.mLomOrg = lom(GeoTool.degToRad(this.mLatOrg));
		}
	}
	
	/**
	 * 緯度経度を平面直角座標系のＸＹに変換する
	 * 
	 * @param lat	緯度
	 * @param lon	経度
	 * 
	 * @return XYの値
	 */
	public PointD translateBLtoXY(double lat, double lon) {
		
		// dlt is the longitude offset from the origin meridian in radians. Its even powers feed xx
		// and its odd powers feed yy.
		final double dlt = GeoTool.degToRad(lon - this.mLonOrg);
		final double dlt2 = dlt * dlt;
		final double dlt3 = dlt * dlt2;
		final double dlt4 = dlt2 * dlt2;
		final double dlt5 = dlt2 * dlt3;
		final double dlt6 = dlt2 * dlt4;
		final double dlt7 = dlt3 * dlt4;
		final double dlt8 = dlt4 * dlt4;

		final double b = GeoTool.degToRad(lat);
		final double sb = Math.sin(b);
		final double cb = Math.cos(b);
		final double cb2 = cb * cb;
		final double cb3 = cb2 * cb;
		final double cb5 = cb2 * cb3;
		final double cb7 = cb2 * cb5;
		final double tb = Math.tan(b); 
		final double tb2 = tb * tb; 
		final double tb4 = tb2 * tb2; 
		final double tb6 = tb2 * tb4; 
		// eta2 is the second eccentricity squared times cos² of the latitude. It is used in the
		// radius below and in the series correction factors.
		final double eta2 = _ed2 * cb2;


		// 卯酉線曲率半径 (極曲率半径 c = a / √(1 - e²) を √(1 + η²) で割る)
		final double eN = 6.399593625799132E06 / Math.sqrt(1 + eta2);

		// At dlt = 0 every added term vanishes, so xx is only the arc length measured from the
		// origin latitude.
		double xx = lom(b) - this.mLomOrg;									// 子午線弧長
		xx += (eN / 2) * sb * cb * (dlt2);
		xx += (eN / 24) * sb * cb3 * (dlt4) * (5 - tb2 + 9 * eta2 + 4 * eta2 * eta2);
		xx += (eN / 720) * sb * cb5 * (dlt6) * (61 - 58 * tb2 + tb4 + 270 * eta2 - 330 * tb2 * eta2);
		xx += (eN / 40320) * sb * cb7 * (dlt8) * (1385 - 3111 * tb2 + 543 * tb4 - tb6);
		
		// yy is odd in dlt, so a point west of the origin meridian gets a negative yy.
		double yy = eN * cb * dlt;
		yy += (eN / 6) * cb3 * (dlt3) * (1 - tb2 + eta2);
		yy += (eN / 120) * cb5 * (dlt5) * (5 - 18 * tb2 + tb4 + 14 * eta2 - 58 * tb2 * eta2);
		yy += (eN / 5040) * cb7 * (dlt7) * (61 - 479 * tb2 + 179 * tb4 - tb6);
		
		return new PointD(xx, yy);
	}
	
	/**
	 * 
	 * @param rad_b 緯度(rad)
	 * @return 緯度に対する子午線の長さ
	 */
	private static double lom(double rad_b) {
		// Series for the meridian arc length from the equator: a linear term in the latitude minus
		// alternating sines of even multiples of it.
		final double k = 6.335439327212358E06; // a(1 - e²)
		final double a = k * 1.0050525017978469;
		final double b = 0.005063108606963105 * k / 2;
		final double c = 1.0627590263264293e-05 * k / 4;
		final double d = 2.0820406969610123e-08 * k / 6;
		final double e = 3.933230422474607e-11 * k / 8;
		final double f = 7.265236059337161e-14 * k / 10;
		final double g = 1.3216533449607665e-16 * k / 12;
		final double h = 2.376757303438063e-19 * k / 14;
		final double i = 4.109419641343454e-22 * k / 16;
		return a*rad_b - b*Math.sin(2.0 * rad_b) + c*Math.sin(4.0 * rad_b) - d*Math.sin(6.0 * rad_b) + e*Math.sin(8.0 * rad_b) - f*Math.sin(10.0 * rad_b) + g*Math.sin(12.0 * rad_b) - h*Math.sin(14.0 * rad_b) + i*Math.sin(16.0 * rad_b);
	}
	
	/**
	 * 2Dベクトルデータ
	 *
	 */
	public static class PointD {
		/** X軸*/
		double x;
		/** Y軸 */
		double y;
		
		public PointD(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}
	
}
