/*
 * Describes a saved operation shortcut as a display title and a value made of a path and a query
 * string, whose path prefix encodes the operation type. getInstance builds both from the chosen
 * transport, activity, facility, category and comment. addList and loadPreference keep lists
 * sorted by type and then value. savePreference stores only title and value, and loadPreference
 * rebuilds the type from the value with getType.
 */
package jp.raltedex.pp09.client.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import jp.raltedex.pp09.client.R;

public class OpePtn {
	public String title;
	public String value;
	public short type;

	public static final short OPE_NONE = 0;
	public static final short OPE_DEP = 1;
	public static final short OPE_CHG = 2;
	public static final short OPE_ARR = 3;
	public static final short OPE_STAMP = 5;
	public static final String URI_PREFIX = "tfexecapp://client.pp09.raltedex.jp";
	public static final String PATH_DEP = "/d";
	public static final String PATH_CHG = "/c";
	public static final String PATH_ARR = "/a";
	public static final String PATH_STAMP = "/s";
	public static final String PARAM_TRS = "t";
	public static final String PARAM_ACT = "a";
	public static final String PARAM_FAC = "f";
	public static final String PARAM_CAT = "c";
	public static final String PARAM_CMT = "m";
	
	@Override
	public String toString() {
		return title;
	}

	/**
	 * The first parameter gets '?' and later ones '&', so the builder must start empty. Only the
	 * value is percent-encoded, not the name.
	 */
	private static void addParam(StringBuilder sb, String name, String value) {
		sb.append((sb.length() > 0 ? '&' : '?'));
		sb.append(name);
		sb.append('=');
		sb.append(Uri.encode(value));
	}
	
	public static OpePtn getInstance(Context ctx, short type, PPTransport trans, PPActive act, PPFacility fac, PPCategory cat, String cmt) {
		OpePtn ret = null;
		StringBuilder titlebuf = new StringBuilder();
		StringBuilder valuebuf = new StringBuilder();
		// Each present item adds its name to the title, joined by " / ", and its code to the
		// query, in the order transport, activity, facility, category. For example, transport code
		// T1 and activity code A2 with OPE_DEP give "/d?t=T1&a=A2".
		if (trans != null) {
			if (titlebuf.length() > 0)
				titlebuf.append(" / ");
			titlebuf.append(trans.name);
			addParam(valuebuf, PARAM_TRS, trans.code);
		}
		if (act != null) {
			if (titlebuf.length() > 0)
				titlebuf.append(" / ");
			titlebuf.append(act.name);
			addParam(valuebuf, PARAM_ACT, act.code);
		}
		if (fac != null) {
			if (titlebuf.length() > 0)
				titlebuf.append(" / ");
			titlebuf.append(fac.name);
			addParam(valuebuf, PARAM_FAC, fac.id);
		}
		if (cat != null) {
			if (titlebuf.length() > 0)
				titlebuf.append(" / ");
			titlebuf.append(cat.name);
			addParam(valuebuf, PARAM_CAT, cat.code);
		}
		// The comment goes into the value only, never the title, and an empty comment is skipped.
		if (cmt != null && cmt.length() > 0) {
			addParam(valuebuf, PARAM_CMT, cmt);
		}
		
		OpePtn obj = new OpePtn();
		obj.type = type;
		// Any type other than the four handled cases leaves ret null, so OPE_NONE yields null.
		switch(type) {
		case OPE_DEP:
			obj.title = ctx.getString(R.string.main_txt_opeptn_dep, titlebuf.toString());
			obj.value = PATH_DEP + valuebuf.toString();
			ret = obj;
			break;
		case OPE_CHG:
			obj.title = ctx.getString(R.string.main_txt_opeptn_chg, titlebuf.toString());
			obj.value = PATH_CHG + valuebuf.toString();
			ret = obj;
			break;
		case OPE_ARR:
			obj.title = ctx.getString(R.string.main_txt_opeptn_arr, titlebuf.toString());
			obj.value = PATH_ARR + valuebuf.toString();
			ret = obj;
			break;
		case OPE_STAMP:
			obj.title = ctx.getString(R.string.main_txt_opeptn_stamp, titlebuf.toString());
			obj.value = PATH_STAMP + valuebuf.toString();
			ret = obj;
			break;
		}

		return ret;
	}
	
	/**
	 * Orders by type ascending (departure, change, arrival, stamp), then by value ignoring case.
	 */
	private static Comparator<OpePtn> PRED_SORT = new Comparator<OpePtn>() {
		@Override
		public int compare(OpePtn lhs, OpePtn rhs) {
			return 
				(lhs.type == rhs.type ? 
					lhs.value.compareToIgnoreCase(rhs.value) : (lhs.type < rhs.type ? -1 : 1));
		}
	};
	
	public static void addList(LinkedList<OpePtn> list, OpePtn obj) {
		list.add(obj);
		// Sorting after every insertion keeps the whole list in PRED_SORT order.
		Collections.sort(list, PRED_SORT);
	}
	
	public static void savePreference(SharedPreferences.Editor editor, LinkedList<OpePtn> list) {
		editor.putInt("OpePtn.size", list.size());
		int idx = 0;
		for (OpePtn obj : list) {
			editor.putString("OpePtn.title." + idx, obj.title);
			editor.putString("OpePtn.value." + idx, obj.value);
			idx++;
		}
	}
	
	public static LinkedList<OpePtn> loadPreference(SharedPreferences prefs, Context ctx) {
		LinkedList<OpePtn> list = new LinkedList<OpePtn>();
		// With no saved size the count defaults to 0, which leads to the fallback below.
		final int count = prefs.getInt("OpePtn.size", list.size());
		for (int idx = 0; idx < count; idx++) {
			OpePtn obj = new OpePtn();
			obj.title = prefs.getString("OpePtn.title." + idx, obj.title);
			obj.value = prefs.getString("OpePtn.value." + idx, obj.value);
			obj.type = getType(obj.value);
			list.add(obj);
		}
		// An empty result gets one arrival pattern with no parameters, whose value is "/a".
		if (list.size() == 0) {
			list.add(OpePtn.getInstance(ctx, OPE_ARR, null, null, null, null, null));
		}
		Collections.sort(list, PRED_SORT);
		return list;
	}
	
	public static short getType(String value) {
		short ret = OPE_NONE;
		// Matching is by value prefix; a value with none of the four prefixes yields OPE_NONE.
		if (value.startsWith(PATH_DEP)) {
			ret = OPE_DEP;
		} else if (value.startsWith(PATH_CHG)) {
			ret = OPE_CHG;
		} else if (value.startsWith(PATH_ARR)) {
			ret = OPE_ARR;
		} else if (value.startsWith(PATH_STAMP)) {
			ret = OPE_STAMP;
		}
		return ret;
	}

}
