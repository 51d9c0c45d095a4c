package jp.raltedex.geo;

/**
 * 緯度経度座標
 *
 */
public class PointGeo {
	/** 緯度 */
	public float lat;
	/** 経度 */
	public float lon;
	
	/**
	 * コンストラクタ
	 */
	public PointGeo() {
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param l0	緯度
	 * @param l1	経度
	 */
	public PointGeo(float l0, float l1) {
		this.set(l0, l1);
	}
	
	/**
	 * 値設定
	 * 
	 * @param l0	緯度
	 * @param l1	経度
	 */
	public void set(float l0, float l1) {
		this.lat = l0;
		this.lon = l1;
	}
	
	/**
	 * コピー
	 * 
	 * @param p	コピー元
	 */
	public void set(PointGeo p) {
		// The values are copied, so later changes to p do not affect this point.
		this.set(p.lat, p.lon);
	}
	
}
