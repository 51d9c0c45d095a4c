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
	 * @param lat	緯度
	 * @param lon	経度
	 */
	public PointGeo(float lat, float lon) {
		this.set(lat, lon);
	}
	
	/**
	 * 値設定
	 * 
	 * @param lat	緯度
	 * @param lon	経度
	 */
	public void set(float lat, float lon) {
		this.lat = lat;
		this.lon = lon;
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
