package jp.raltedex.geo;

/**
 * 円(Float)
 *
 */
public class CircleF {
	/** 中心X座標 */
	public float cx;
	/** 中心Y座標 */
	public float cy;
	/** 半径 */
	public float r;
	/** 半径の2乗 */
	private float r2;
	
	/**
	 * コンストラクタ
	 * 
	 * @param x		中心X座標
	 * @param y		中心Y座標
	 * @param r		半径
	 */
	public CircleF(float x, float y, float r) {
		this.cx = x;
		this.cy = y;
		this.r = r;
		// r2 is set only here and contains() compares against it, so assigning the public r
		// afterwards does not change the containment test.
		this.r2 = r * r;
	}
	
	/**
	 * 内包判定
	 * 
	 * @param x		テストX座標
	 * @param y		テストY座標
	 * 
	 * @return 内包 = true
	 */
	public boolean contains(float x, float y) {
		// The cheap bounding-square check runs first so that far-away points skip the
		// multiplications. Points exactly on the edge count as inside.
		if((this.cx - this.r <= x && this.cx + this.r >= x) &&
				(this.cy - this.r <= y && this.cy + this.r >= y)) {
			float dx = this.cx - x;
			float dy = this.cy - y;
			if( (dx * dx + dy * dy) <= this.r2) {
				return true;
			}
		}
		return false;
	}

}
