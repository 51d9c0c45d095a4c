package jp.raltedex.geo;

/**
 * ２Dベクトル(Float)
 *
 */
public class Vec2D {
	/*-----------------------------------
		メンバ
	-----------------------------------*/
	/** X値 */
	public float x;
	/** Y値 */
	public float y;
	
	/*-----------------------------------
		コンストラクタ
	-----------------------------------*/
	/**
	 * コンストラクタ
	 */
	public Vec2D() {
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param x	X値
	 * @param y Y値
	 */
	public Vec2D(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * コンストラクタ( コピー )
	 * 
	 * @param v	ベクトルクラス
	 */
	public Vec2D(Vec2D v) {
		this(v.x, v.y);
	}
	
	/**
	 * 文字化
	 * (主にデバッグ用)
	 * 
	 * @return  文字列
	 */
	@Override
	public String toString() {
		// The output is x and y separated by a tab.
		return new StringBuilder().append( this.x ).append( "\t" ).append( this.y ).toString();
	}
	
	/*-----------------------------------
		メソッド
	-----------------------------------*/
	
	/**
	 * ベクトルの長さを取得
	 * 
	 * @return  長さ 
	 */
	public float getNorm() {
		float wa,wb;
		
		if(x < 0) wa = -x;
		else wa = x;
		if(y < 0) wb = -y;
		else wb = y;
		
		// 大きい方を wb にする
		if(wa > wb)	{
			// After the swap wb holds the larger magnitude, so wa / wb is at most 1 and squaring
			// cannot overflow. For example, (3,4) gives 4 * sqrt(0.5625 + 1) = 5.
			float swap; swap = wb; wb = wa; wa = swap;
		}

		// 〔0,0〕の場合はここでリターンする.
		if( wb < GeoTool.LIMIT_ZERO ) return 0;

		wa /= wb;
		return wb * (float)Math.sqrt(wa*wa + 1.0f);
	}
	
	/**
	 * 正規化
	 */
	public void normalize() {
		float norm = this.getNorm();
		
		// A vector shorter than LIMIT_ZERO is left as it is instead of being divided by a
		// near-zero length.
		if( norm >= GeoTool.LIMIT_ZERO ) {
			this.divide(norm);
		}
	}
	
	/**
	 * 加算
	 */
	public void add(Vec2D v) {
		this.x += v.x;
		this.y += v.y;
	}

	/**
	 * 減算
	 */
	public void subtract(Vec2D v) {
		this.x -= v.x;
		this.y -= v.y;
	}
	
	/**
	 * 掛け算
	 * 	スカラー倍
	 * @param val	倍率
	 */
	public void multiply(float val) {
		this.x *= val;
		this.y *= val;
	}
	
	/**
	 * 割り算
	 * 	スカラー除算
	 * @param a 	除数
	 */
	public void divide(float a) {
		this.x /= a;
		this.y /= a;
	}
	
	/**
	 * 内積
	 * @param a 入力ベクトル
	 * @param b 入力ベクトル
	 * @return 内積
	 */
	public static float getDot(Vec2D a, Vec2D b) {
		return a.x * b.x + a.y * b.y;
	}
	
	/**
	 * X軸とY軸の回転方向
	 * 
	 * @param a 入力ベクトル
	 * @param b 入力ベクトル
	 * @return 回転方向
	 */
	public static float getCross(Vec2D a, Vec2D b) {
		// The sign tells which side b lies on relative to a, and 0 means parallel. With x right
		// and y up, a positive value means b is counter-clockwise from a.
		return a.x * b.y - a.y * b.x;
	}
		
	/**
	 * 加算
	 * @param a	入力ベクトル
	 * @param b	入力ベクトル
	 * 
	 * @return 加算ベクトル
	 */
	public static Vec2D getAdd(Vec2D a, Vec2D b) {
		return new Vec2D(a.x + b.x, a.y + b.y);
	}
	
	/**
	 * 減算
	 * @param a 入力ベクトル
	 * @param b 入力ベクトル
	 * @return 減算ベクトル
	 */
	public static Vec2D getSubtract(Vec2D a, Vec2D b) {
		return new Vec2D(a.x - b.x, a.y - b.y);
	}
	
	/**
	 * スカラー倍
	 * @param a 入力ベクトル
	 * @param s 倍率
	 * @return スカラー倍ベクトル
	 */
	public static Vec2D getMultiply(Vec2D a, float s) {
		return new Vec2D(a.x * s, a.y * s);
	}
	
	/**
	 * スカラー除算
	 * @param a 入力ベクトル
	 * @param s 除数
	 * @return スカラー除算ベクトル
	 */
	public static Vec2D getDivide(Vec2D a, float s) {
		// There is no check for zero, so s = 0 gives infinite or NaN components under float rules.
		return new Vec2D(a.x / s, a.y / s);
	}
	
	/**
	 * ベクトルの長さを取得
	 * @param a 入力ベクトル
	 * 
	 * @return  長さ 
	 */
	public float getNorm(Vec2D a) {
		// This method uses only a and ignores this.
		return a.getNorm();
	}
		
	/**
	 * 正規化
	 * @param a	入力ベクトル
	 * 
	 * @return 元の a と同方向の単位ベクトルを求める
	 */
	public static Vec2D getNormalize(Vec2D a) {
		// a is copied first, so the input is not modified.
		Vec2D r = new Vec2D(a);
		r.normalize();
		return r;
	}
	
}
