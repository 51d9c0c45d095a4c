/*
 * Static string helpers for padding, cutting, quoting, splitting, numeric formatting, hex dumps of
 * bytes, UTF-8 conversion and a short MD5-derived key. Most helpers pass null through or return
 * null for null or negative-width input instead of throwing. longToStr and longToHexstring format
 * through padChar. calcDigest formats through longToBase36. NfcTool uses bytesToHexstrings for its
 * page log.
 */
package jp.raltedex.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

public final class StringTool
{
	/**
	 * Digit tables indexed by digit value, with lowercase letters for values 10 and up.
	 */
	private static final char[] TBL_BASE36 = {'0','1','2','3','4','5','6','7','8','9'
			,'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
	private static final char[] TBL_HEX = {'0','1','2','3','4','5','6','7','8','9', 'a', 'b', 'c', 'd', 'e', 'f'};

	public static String trim(String src)
	{
		return src == null ? null : src.trim();
	}

	/**
	 * long値を文字列に直す
	 * @param value long値
	 * @param len 0...制限なし
	 * @param padding 幅に満たない場合に埋める文字
	 * @return 文字列
	 */
	public static String longToStr(long value, int len, char padding)
	{
		// Padding goes before any sign: longToStr(-5, 4, '0') gives "00-5".
		return padChar(String.valueOf(value), len, padding);
	}

	/**
	 * 設定文字列を指定幅で文字を埋める
	 * @param target 設定文字列
	 * @param len 0...制限なし
	 * @param padding 幅に満たない場合に埋める文字
	 * @return 文字列
	 */
	public static String padChar(String target, int len, char padding)
	{
		StringBuilder sb;

		// Pads on the left only and never shortens: padChar("7", 3, '0') gives "007", while a
		// longer string is returned unchanged.
		if(target == null || len < 0)
			target = null;
		else
		if(target.length() < len)
		{
			sb = new StringBuilder(len);
			for(int i = target.length(); i < len; i++)
				sb.append(padding);
			sb.append(target);
			target = sb.toString();
		}
		return target;
	}

	public static String encloseString(String target, String str)
	{
		// If either argument is null, target is returned unchanged.
		if(target != null && str != null)
			target = new StringBuilder(str).append(target).append(str).toString();
		return target;
	}
	/**
	 * 設定文字列をダブルクォートで囲む
	 * @param target 設定文字列
	 * @return
	 */
	public static String quoteString(String target)
	{
		return encloseString(target, "\"");
	}

	/**
	 * 設定文字列を指定幅で切り出し
	 * @param target
	 * @param len
	 * @return
	 */
	public static String cutString(String target, int len)
	{
		// Keeps the first len characters. cutString("abcdef", 2) gives "ab".
		if(target == null || len < 0)
			target = null;
		else
		if(target.length() > len)
			target = target.substring(0, len);
		return target;
	}

	/**
	 * Keeps the last size characters: rightString("abcdef", 2) gives "ef". A null src or negative
	 * size gives null.
	 */
	public static String rightString(String src, int size)
	{
		if(src == null || size < 0)
			src = null;
		else
		{
			if(src.length() > size)
				src = src.substring(src.length() - size);
		}
		return src;
	}

	/**
	 * 
	 * @param text 文字列
	 * @param delimiter 区切り文字
	 * @return
	 */
	public static String[] splitString(String text, char delimiter)
	{
		String[] ret = null;
		LinkedList<String> list;
		char[] chars;
		int anc;
		int count;
		int cur;

		if(text != null)
		{
			list = new LinkedList<>();
			chars = text.toCharArray();
			anc = -1;
			// Empty fields are kept, including leading and trailing ones. "a,,b," gives
			// ["a","","b",""] and "" gives [""].
			do
			{
				for(cur=anc+1; cur<chars.length && chars[cur] != delimiter; cur++)
					;
				if((count = cur - anc - 1) > 0)
					list.add(new String(chars, anc + 1, count));
				else
					list.add("");
				anc = cur;
			}
			while(anc < chars.length);
			ret = new String[list.size()];
			list.toArray(ret);
		}
		return ret;
	}

	/**
	 * 
	 * @param value
	 * @param width 0...制限なし
	 * @param padding 桁数に満たない場合に埋める文字。
	 * @return
	 */
	public static String longToBase36(long value, int width, char padding)
	{
		String ret = null;

		if(width >= 0)
		{
			StringBuilder sb = new StringBuilder();
			int tblidx;
			int count = 0;

			// The lowest digit is split off before the sign is dropped, so the rest stays in range
			// even for Long.MIN_VALUE. Only digits are emitted, with no sign character.
			if(value < 0)
			{
				tblidx = (int)(value % TBL_BASE36.length) * -1;
				tblidx %= TBL_BASE36.length;
				sb.append(TBL_BASE36[tblidx]);
				value = value / TBL_BASE36.length * -1;
				count = 1;
			}
			// The count == 0 test makes a zero value produce "0".
			for(; value > 0 || count == 0; count++)
			{
				tblidx = (int)(value % TBL_BASE36.length);
				value /= TBL_BASE36.length;
				sb.append(TBL_BASE36[tblidx]);
			}
			// Digits are collected lowest first, so padding is appended before the reverse.
			// Example: 35 with width 3 and '0' gives "00z".
			for(int i=width-count; i>0; i--)
				sb.append(padding);
			sb.reverse();
			ret = sb.toString();
		}
		return ret;
	}

	/**
	 * 
	 * @param value
	 * @param width 0...制限なし
	 * @param padding 桁数に満たない場合に埋める文字
	 * @return
	 */
	public static String longToHexstring(long value, int width, char padding)
	{
	    // Negative values appear as their 16-digit two's-complement hex form.
	    return padChar(Long.toHexString(value), width, padding);
	}

	/**
	 * Each byte becomes two lowercase hex digits and a space. Every string holds up to block
	 * bytes, and the last one may be shorter. Example: {0x0a,0xff,0x01} with block 2 gives ["0a ff
	 * ","01 "]. A non-positive offset means 0 and a non-positive len means to the end. The result
	 * is null for null input, block below 1 or an empty range.
	 */
	public static String[] bytesToHexstrings(byte[] values, int block, int offset, int len)
	{
		String[] ret = null;
		StringBuilder builder;
		char[] buf = new char[3];
		int curpos;
		int endpos;
		int cnt;
		int lidx;
		int value;

		if(values != null && block > 0)
		{
			if(offset > 0)
				curpos = offset;
			else
				curpos = 0;
			if(len > 0)
				endpos = curpos + len;
			else
				endpos = values.length;
			if(endpos > values.length)
				endpos = values.length;
			if(endpos > curpos)
			{
				ret = new String[(endpos - curpos + block - 1) / block];
				builder = new StringBuilder(block * 3);
				buf[2] = ' ';
				for(cnt=0, lidx=0; curpos<endpos; curpos++)
				{
					value = values[curpos] & 0xff;
					buf[0] = TBL_HEX[value >>> 4];
					buf[1] = TBL_HEX[value & 0x0f];
					builder.append(buf);
					cnt++;
					if((cnt % block) == 0)
					{
						ret[lidx++] = builder.toString();
						builder = new StringBuilder(block * 3);
						cnt = 0;
					}
				}
				if(cnt > 0)
					ret[lidx++] = builder.toString(); 
			}
		}
		return ret;
	}

	public static String[] bytesToHexstrings(byte[] values, int block)
	{
		return bytesToHexstrings(values, block, 0, -1);
	}

	/**
	 * Returns null for null or empty input. Otherwise it returns the MD5 of the UTF-8 bytes,
	 * reduced to 64 bits and written in base 36.
	 */
	public static String calcDigest(String src)
	{
	    String ret = null;
	    
	    if(src != null && src.length() != 0)
	    {    
		    try
		    {
				MessageDigest md = MessageDigest.getInstance("md5");
				byte[] dstBytes;
				byte[] srcBytes;
	
				md.reset();
				srcBytes = null;
	            try
	            {
	            	srcBytes = src.getBytes("UTF-8");
	            }
	            catch(IOException ex)
	            {
	            }
	            dstBytes = md.digest(srcBytes);
	            if(dstBytes.length == 16)
	            {
					long lVal = 0;
	
					// Bytes i and i+8 each contribute their low nibble, interleaved, and 8 rounds
					// fill all 64 bits.
					for(int nLoop = 0;nLoop < 8;nLoop++)
					{
						lVal <<= 4;
						lVal |= dstBytes[nLoop] & 0x0f;
						lVal <<= 4;
						lVal |= dstBytes[nLoop + 8] & 0x0f;					
					}
					ret = longToBase36(lVal, 1, '0').toLowerCase();
	            }
		    }
		    catch(NoSuchAlgorithmException ex)
		    {
		    	throw new IllegalStateException("Unable MD5 Algorithm!");
		    }
	    }
	    return ret;
	}

	public static byte[] getBytesAsUTF8(String src)
	{
		byte[] ret = null;

		if(src != null)
		{
			try
			{
				ret = src.getBytes("UTF-8");
			}
			catch(UnsupportedEncodingException ex)
			{
			}
		}
		return ret;
	}
	/**
	 * A null src copies nothing. dest must have room from offset for the whole encoding.
	 */
	public static void getBytesAsUTF8(String src, byte[] dest, int offset)
	{
		byte[] bytes = getBytesAsUTF8(src);

		if(bytes != null)
			System.arraycopy(bytes, 0, dest, offset, bytes.length);
	}

	/**
	 * Strips one pair of matching outer quotes, single or double. "\"a\"" gives "a" and "''" gives
	 * "". Mismatched pairs are left unchanged.
	 */
	public static String trimQuoteString(String src)
	{
		int len;
		int firstc;
		int lastc;

		if(src != null)
		{
			len = src.length();
			if(len >= 2)
			{
				firstc = src.charAt(0);
				lastc = src.charAt(len - 1);
				if((firstc == '\'' && lastc == '\'') || (firstc == '\"' && lastc == '\"'))
					src = src.substring(1, len - 1);
			}
		}
		return src;
	}
}
