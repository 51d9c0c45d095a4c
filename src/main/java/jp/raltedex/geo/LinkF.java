package jp.raltedex.geo;

import android.graphics.PointF;

/**
 * 概要：線分
 *
 */
public class LinkF {
	/** 開始座標 */
	public PointF ps;
	/** 終端座標 */
	public PointF pe;
	/** 線分ベクトル */
	public PointF vecse;
	
	/** ベクトルの長さ(2乗) */
	public double norm2;

	
	/**
	 * コンストラクタ
	 * 
	 * @param start 開始座標
	 * @param end 終端座標
	 */
	public LinkF(PointF start, PointF end) {
		this.ps = start;
		this.pe = end;
		// ps and pe keep the given PointF objects. The vector and norm2 are fixed here, so moving
		// those points later leaves them stale.
		this.vecse = new PointF(end.x - start.x, end.y - start.y);
		this.norm2 = this.vecse.x * this.vecse.x + this.vecse.y * this.vecse.y;
	}

	/**
	 * 点を直行投影した線分からの位置を取得
	 * 
	 * @param p	点の座標
	 * @return	線分上の位置(開始-終端:0.0-1.0)
	 */
	public double calcPerpendicularRatio(PointF p) {
		double ratio;
		
		// 長さ0では点同様
		if(this.norm2 < GeoTool.LIMIT_ZERO) {
			ratio = 0.0;
		}
		else {
			// 単純に点を線分ベクトルに照らし合わせ
			double wk = this.vecse.x * (p.x - this.ps.x) +
				this.vecse.y * (p.y - this.ps.y);
			
			// The ratio is not clamped. A value below 0 means before ps, above 1 means past pe.
			// For example, a link from (0,0) to (2,0) with point (3,1) gives 6/4 = 1.5.
			ratio = wk / this.norm2;
		}
		
		return ratio;
	}
	
	/**
	 * 直行投影による座標を求める
	 * 
	 * @param ratio 線分上の位置
	 * @return 位置座標
	 */
	public PointF getPosOnLink(double ratio) {
		
		// The ratio is clamped here, and at either end the stored ps or pe object itself is
		// returned, not a new point.
		if(ratio <= GeoTool.LIMIT_ZERO) {
			return this.ps;
		}
		if(ratio >= 1) {
			return this.pe;
		}
		
		return new PointF(
				this.ps.x + (float)(this.vecse.x * ratio),
				this.ps.y + (float)(this.vecse.y * ratio));
	}

}
