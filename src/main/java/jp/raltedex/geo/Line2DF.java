package jp.raltedex.geo;

import android.graphics.PointF;

/**
 * ２Ｄ用線分(Float)
 *
 */
public class Line2DF {
	/*-----------------------------------
	 メンバ
	-----------------------------------*/
	/** 開始X座標 */
	public float xs;
	/** 開始Y座標 */
	public float ys;
	/** 終端X座標 */
	public float xe;
	/** 終端Y座標 */
	public float ye;
	
	/** 線分のX軸ベクトル */
	public float deltax;
	/** 線分のY軸ベクトル */
	public float deltay;
	
	/*-----------------------------------
	 コンストラクタ
	-----------------------------------*/
	/**
	 * コンストラクタ
	 * 
	 * @param sx	開始X座標
	 * @param sy	開始Y座標
	 * @param ex	終端X座標
	 * @param ey	終端Y座標
	 */
	public Line2DF(
			float sx, float sy,
			float ex, float ey) {
		this.xs = sx;
		this.ys = sy;
		this.xe = ex;
		this.ye = ey;
		
		// The deltas are fixed here, so changing the public endpoints afterwards does not update
		// them.
		this.deltax = ex - sx;
		this.deltay = ey - sy;
	}
	
	/*-----------------------------------
	 メソッド
	-----------------------------------*/
	/**
	 * 両端の数値から交差判定を行う
	 * 
	 * @param target	対象の線分
	 * 
	 * @return 交差 = true
	 */
	public boolean isCross (Line2DF target) {
		return isCross(this, target);
	}
	
	/**
	 * 2つの線分が交差しているか判定
	 * 
	 * @param a		線分Ａ
	 * @param b		線分Ｂ
	 * 
	 * @return 交差 = true
	 */
	public static boolean isCross (Line2DF a, Line2DF b) {
		// 本体
		if (a != b) {
			// Passing the same object for both lines always returns false.
			final float ax = a.deltax;
			final float ay = a.deltay;
			final float bx = b.deltax;
			final float by = b.deltay;
			// com is the cross product of the two directions. It is 0 for parallel or collinear
			// segments.
			final float com = bx * ay - ax * by;
			
			// e以上のときだけ計算する
			if (!(Math.abs(com) < GeoTool.LIMIT_ZERO)) {
				final float cx = b.xs - a.xs;
				final float cy = b.ys - a.ys;
				// tとsの値が 0-1 の間にあるとき線分は滞在している
				// (1-s)*As + s*Ae = (1-t)*Bs + t*Be 
				// * 要はこの項を解けばよい
				final float s = (bx * cy - by * cx) / com;
				
				// s is the position along a and t the position along b, both as fractions from 0
				// to 1. The bounds are inclusive, so segments that only touch at an endpoint count
				// as crossing.
				if (!(s < 0 || s > 1)) {
					final float t = (ax * cy - ay * cx) / com;
					
					if (!(t < 0 || t > 1)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 交点を返す
	 * @param a			線分Ａ
	 * @param b			線分Ｂ
	 * @return		交点
	 */
	public static PointF getCrossPoint (Line2DF a, Line2DF b) {
		// The result stays null unless the same tests as in isCross pass.
		PointF point = null;
		// 本体
		if (a != b) {
			final float ax = a.deltax;
			final float ay = a.deltay;
			final float bx = b.deltax;
			final float by = b.deltay;
			final float com = bx * ay - ax * by;
			
			// e以上のときだけ計算する
			if (!(Math.abs(com) < GeoTool.LIMIT_ZERO)) {
				final float cx = b.xs - a.xs;
				final float cy = b.ys - a.ys;
				// tとsの値が 0-1 の間にあるとき線分は滞在している
				// (1-s)*As + s*Ae = (1-t)*Bs + t*Be 
				// * 要はこの項を解けばよい
				final float s = (bx * cy - by * cx) / com;
				
				if (!(s < 0 || s > 1)) {
					final float t = (ax * cy - ay * cx) / com;
					
					if (!(t < 0 || t > 1)) {
						// The point comes from a's own parametrisation at s.
						point = new PointF(a.xs + ax * s, a.ys + ay * s);
					}
				}
			}
		}
		return point;
	}

}
