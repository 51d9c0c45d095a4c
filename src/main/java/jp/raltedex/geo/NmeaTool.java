package jp.raltedex.geo;

import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jp.raltedex.util.StringTool;

/**
 * NMEAセンテンス処理ユーティリティ
 * 
 *
 */
public class NmeaTool {
	
	/**
	 * 十進角→度分
	 * 
	 * @param degree	十進角
	 * @param decimal	小数部表示桁数
	 * @return 度分
	 */
	static public String latToDm(double degree, int decimal) {

		// The output is two-digit degrees, two-digit minutes, an optional minute fraction, and
		// then a hemisphere suffix taken from the sign. For example, 35.5 starts with "3530" and
		// ends ",N".
		final boolean isMinus = degree < 0.0f;
		degree = Math.abs(degree);
		final StringBuilder sb = new StringBuilder();

		// 度
		sb.append(StringTool.padChar(String.valueOf((int) degree), 2, '0'));
		degree = (degree - (int) degree) * 60;

		// 分
		sb.append(StringTool.padChar(String.valueOf((int) degree), 2, '0'));
		
		// 小数
		if (decimal > 0) {
			degree -= (int) degree;
			sb.append(StringTool.cutString(
					BigDecimal.valueOf(degree).toPlainString().substring(1), decimal + 1));
		}
		sb.append(isMinus ? ",S" : ",N");
		return sb.toString();
	}
	
	/**
	 * 十進角→度分
	 * 
	 * @param degree	十進角
	 * @param decimal	小数部表示桁数
	 * @return 度分
	 */
	static public String lonToDm(double degree, int decimal) {

		// This is the same as latToDm except that degrees are padded to 3 digits and the suffix is
		// E or W.
		final boolean isMinus = degree < 0.0f;
		degree = Math.abs(degree);
		final StringBuilder sb = new StringBuilder();

		// 度
		sb.append(StringTool.padChar(String.valueOf((int) degree), 3, '0'));
		degree = (degree - (int) degree) * 60;

		// 分
		sb.append(StringTool.padChar(String.valueOf((int) degree), 2, '0'));
		
		// 小数
		if (decimal > 0) {
			degree -= (int) degree;
			sb.append(StringTool.cutString(
					BigDecimal.valueOf(degree).toPlainString().substring(1), decimal + 1));
		}
		sb.append(isMinus ? ",W" : ",E");
		return sb.toString();
	}
	
	/**
	 * 度分→十進角度
	 * @param val	度分数値
	 * @return 十進角度
	 */
	static public float dmToDeg(String val) {
		// The input is in ddmm.mmmm form. For example, "3530.5" gives 35 degrees plus 30.5 / 60,
		// which is 35.50833. No sign is read here; callers apply the hemisphere.
		double fld = Double.parseDouble(val);
		int deg = (int) fld;
		deg /= 100;
		fld -= (deg * 100);
		fld /= 60;
		return (float)(deg + fld);
	}
	
	
	/**
	 * チェックサム算出
	 * @param sentence	センテンス(未加工)
	 * @return チェックサム
	 */
	static public String calcCheckSum(String sentence) {
		int checksum = 0;
		
		// A null or empty sentence gives "00".
		if(null != sentence) {
			final char[] ch = sentence.toCharArray();
			int i;	
			char c;
					
			// The first character that is not '$', '!' or '*' seeds the value. The second loop
			// XORs every later character except those three, wherever they appear.
			for(i = 0; i < ch.length; ) {
				c = ch[i++];
				if( c != '$' && c != '!' && c != '*') {
					checksum = c;
					break;
				}
			}
			for(; i < ch.length; ) {
				c = ch[i++];
				if( c != '$' && c != '!' && c != '*') {
					checksum ^= c;
				}
			}
			// Only the low byte is kept, so the hex string has at most 2 digits and is padded to
			// 2.
			checksum &= 0xff;
		}
		return StringTool.padChar(Integer.toHexString(checksum).toUpperCase(),2,'0');
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * メッセージデータ
	 *
	 */
	static public class RmcData {
		public long recmsec;	//<! 日付時分(msec)
		public PointGeo geo;	//<! 緯度経度
		public float a;
		public float d;
		public float v;
	}
	
	
	/**
	 * NMEAデータ解析用ツール
	 * RMCのみ
	 *
	 */
	static public class NmeaParser {
		/**
		 * SimpleDateFormat keeps state while parsing, so one parser instance should not be shared
		 * across threads.
		 */
		SimpleDateFormat mDateFmt_UTC =  new SimpleDateFormat("ddMMyyHHmmss.SSS");
		
		public NmeaParser() {
			this.mDateFmt_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		private boolean isNegative(String str) {
			return "W".equals(str) || "S".equals(str);
		} 
	
		/**
		 * RMCセンテンスを解析
		 * 
		 * @param line
		 * @return
		 * 	RMCデータ
		 */
		public RmcData parseRMC(String line) {
			RmcData ret = null;
			final String vals[] = StringTool.splitString(line, ',');
			
			// The line is accepted only with exactly 13 fields, a "$...RMC" tag and status "A".
			// Otherwise the result is null.
			if(null != vals &&
				vals.length == 13 &&
				vals[0].startsWith("$") &&
				vals[0].endsWith("RMC") &&
				"A".equals(vals[2])) {
				RmcData dat = new RmcData();
				
				// Field 9 (ddMMyy) is put before field 1 (HHmmss.SS, its fraction of a second filled
				// out to milliseconds) to match the UTC pattern. A
				// ParseException is logged and gives null. Number errors from dmToDeg are not
				// caught, and a, d and v are never set.
				try {
					// 時刻
					dat.recmsec = this.mDateFmt_UTC.parse(vals[9]+StringTool.cutString(vals[1]+"00", 10)).getTime();
					// 緯度
					dat.geo = new PointGeo();
					dat.geo.lat = NmeaTool.dmToDeg(vals[3]);
					if(isNegative(vals[4])) {
						dat.geo.lat *= (-1);
					}
					// 経度
					dat.geo.lon = NmeaTool.dmToDeg(vals[5]);
					if(isNegative(vals[6])) {
						dat.geo.lon *= (-1);
					}
					
					ret = dat;
				}
				catch (ParseException pe) {
					Log.e("NmeaTool", "ParseError", pe);
				}
			}
			return ret;
		}
	}
}
