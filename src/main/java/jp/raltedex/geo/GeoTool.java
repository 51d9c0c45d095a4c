package jp.raltedex.geo;

import java.math.BigDecimal;

import jp.raltedex.util.StringTool;

/**
 * 緯度経度用計算ツール
 *
 */
public class GeoTool {
	
	/** 円周率 */
	public final static float PI  = 3.141592654f;
	
	/** float時のゼロ限界値(上記以下であれば0とみなす)　1e-5f */
	public final static float LIMIT_ZERO = 1e-5f;
	
	/** 経度の距離換算係数 */
    public final static float RATIO_METER_PER_LON = 0.09035263f;
    /** 緯度の距離換算係数 */
    public final static float RATIO_METER_PER_LAT = 0.11094977f;
	
	
	/**
	 * 度をラジアンに変換
	 * @param degree	[deg]
	 * @return			[rad]
	 */
	static public float degToRad(float degree) {
		return ((degree) * (PI / 180));
	}

	
	/**
	 * 度をラジアンに変換
	 * @param degree	[deg]
	 * @return			[rad]
	 */
	static public double degToRad(double degree) {
		return ((degree) * (PI / 180));
	}
	
	/**
	 * ラジアンを度に変換
	 * @param radian [rad]
	 * @return 度[deg]
	 */
	static public float radToDeg(float radian) {
		return ((radian) * (180 / PI));
	}
	
	/**
	 * ラジアンを度に変換
	 * @param radian [rad]
	 * @return 度[deg]
	 */
	static public double radToDeg(double radian) {
		return ((radian) * (180.0 / PI));
	}
	
	
	/**
	 * 十進角→度分秒
	 * 
	 * @param degree	十進角
	 * @param decimal	小数部表示桁数
	 * @return 度分秒
	 */
	static public String degToDMS(double degree, int decimal) {

		// The sign is written once and the parts are built from the absolute value. No separators
		// are added, so 35.5 gives "35", "30", "00", that is "353000", and -35.5 gives "-353000".
		final boolean isMinus = degree < 0.0f;
		degree = Math.abs(degree);
		final StringBuilder sb = new StringBuilder();

		// マイナス
		if (isMinus) {
			sb.append('-');
		}
		
		// 度
		sb.append(String.valueOf((int) degree));
		// The fractional degrees become minutes, and after the next step the fractional minutes
		// become seconds.
		degree = (degree - (int) degree) * 60;		
		
		// 分
		sb.append(StringTool.padChar(String.valueOf((int) degree), 2, '0'));
		degree = (degree - (int) degree) * 60; // １分の残りカスが秒

		// 秒
		sb.append(StringTool.padChar(String.valueOf((int) degree), 2, '0'));
		
		// 小数
		if (decimal > 0) {
			// Only the fraction of a second is left here. substring(1) drops the leading "0" of
			// "0.xxx", and decimal + 1 leaves room for the dot plus the digits.
			degree -= (int) degree;
			sb.append(StringTool.cutString(
					BigDecimal.valueOf(degree).toPlainString().substring(1), decimal + 1));
		}
		
		return sb.toString();
	}
	

	/**
	 * 底辺、高さからrを求める
	 * 
	 * @param a  底辺
	 * @param b  高さ
	 * @return r
	 */
	static public float calcNorm(float a, float b) {
		float wa,wb;
		float r;

		if (a < 0) {
			wa = -a;
		} else {
			wa = a;
		}
		if (b < 0) {
			wb = -b;
		} else {
			wb = b;
		}

		// The smaller magnitude is divided by the larger so the square stays at most 1 and cannot
		// overflow. For example, (3,4) gives r = 0.75 and 4 * sqrt(1.5625) = 5. If both magnitudes
		// are under LIMIT_ZERO the result is 0.
		if (wa > wb) {
			if (wa < LIMIT_ZERO) {
				return 0;
			}
			r = wb / wa;
			r = wa * (float)Math.sqrt(r * r + 1);
		} else {
			if (wb < LIMIT_ZERO) {
				return 0;
			}
			r = wa / wb;
			r = wb * (float)Math.sqrt(r * r + 1);
		}

		return r;
	}
}
