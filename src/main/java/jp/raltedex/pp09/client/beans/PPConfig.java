/*
 * Holds the settings the client receives from the server in two sections, a user section and a
 * survey section, and moves them between a binary stream and SharedPreferences. parse builds a
 * fresh object from the stream. For each section it reads the values from the stream, or copies
 * them from a previous config when that section's leading flag is false. savePreference writes
 * every setting under a "PPConfig." key, and loadPreference reads them back, falling back to the
 * field initializers for absent keys. The two update flags are never persisted, so a loaded config
 * always has both set to false.
 */
package jp.raltedex.pp09.client.beans;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.IOException;

import jp.raltedex.util.AndroTool;
import jp.raltedex.util.NetTool;

public class PPConfig {

    /**
     * True when the last parse read the user section from the stream; false when that section was
     * carried over from the previous config.
     */
    public boolean updatedUserData = false;
    public String		userName = null;
    public short		userStat = 0;
    public boolean		delAllData = false;
    
    /**
     * Same role as updatedUserData, but for the survey section, which covers every field from
     * surveyCode through useCamera.
     */
    public boolean updatedSurveyData = false;
    public String		surveyCode = null;
    public String 		surveyName = null;
    /**
     * Taken from the stream as a raw long, unlike the duration fields below, so parse applies no
     * unit conversion to it.
     */
    public long 		surveyStartMsec;
    public long 		surveyEndMsec;
    public String 		surveyAppType;
    public int			loginidMaxLen;
    /**
     * These durations hold milliseconds: the stream carries whole seconds as a signed short and
     * parse multiplies by 1000, so 30 becomes 30000.
     */
    public long 		postDurationMove = 0;
    public long 		postDurationStay = 0;
    public long 		locDurationMove = 0;
    public long 		locDurationStay = 0;
    /**
     * Copied from a short with no scaling, unlike the millisecond durations around it.
     */
    public int 			accFreqMove = 0;
    public int 			accFreqStay = 0;
    public long			gpsResetMsec = 0;
    public long			gpsRestartMsec = 0;
    public long			autoSleepMsec = 0;
    public boolean		autoStart = false;
    public long			monitorDurationMsec = 0;
    /**
     * Read with NetTool.readDegree and persisted through AndroTool helpers, since
     * SharedPreferences.Editor has no double setter.
     */
    public double 		defaultLat = 0;
    public double 		defaultLon = 0;
    public String		myPageUrl = null;
    public boolean		useGpsDisabler = false;
    
    /**
     * Each use flag is paired with a label; parse, savePreference and loadPreference all handle
     * the pairs in the same order, flag first.
     */
    public boolean 		useTransDep = false;
    public String		labelTransDep = null;
    public boolean 		useActDep = false;
    public String		labelActDep = null;
    public boolean 		useDestDep = false;
    public String		labelDestDep = null;
    public boolean 		useDestPos = false;
    public String		labelDestPos = null;
    public boolean 		useCmtDep = false;
    public String		labelCmtDep = null;
    public boolean 		useTransChg = false;
    public String		labelTransChg = null;
    public boolean 		useActChg = false;
    public String		labelActChg = null;
    public boolean 		useDestChg = false;
    public String		labelDestChg = null;
    public boolean 		useEntry = false;
    public String		labelEntry = null;
    public boolean 		useCamera = false;
    
    /**
     * Builds a new config instead of changing org, reading fields in a fixed order that must match
     * the sender exactly; one field read out of order shifts every later read. org is read only
     * when a section flag is false, so it may be null only if both flags are true, otherwise the
     * copy throws NullPointerException.
     */
    public static PPConfig parse(DataInputStream dis, PPConfig org) throws IOException
    {
    	PPConfig obj = new PPConfig();
    	obj.updatedUserData = dis.readBoolean();
    	// User section present: the name, the status and the delete-all flag follow the flag in
    	// that order.
    	if (obj.updatedUserData) {
    		obj.userName = NetTool.readString(dis);
    		obj.userStat = dis.readShort();
    		obj.delAllData = dis.readBoolean();
    	} else {
    		obj.userName = org.userName;
    		obj.userStat = org.userStat;
    		obj.delAllData = org.delAllData;
    	}
    	
    	obj.updatedSurveyData = dis.readBoolean();
    	if (obj.updatedSurveyData) {
	    	obj.surveyCode = NetTool.readString(dis);
	    	obj.surveyName = NetTool.readString(dis);
	    	obj.surveyStartMsec = dis.readLong();
	    	obj.surveyEndMsec = dis.readLong();
	    	obj.surveyAppType = NetTool.readString(dis);
	    	// Held in an int but sent as a short, so it can only range from -32768 to 32767.
	    	obj.loginidMaxLen = dis.readShort();
	    	// Multiplying by 1000L does the arithmetic in long; the largest short, 32767, gives
	    	// 32767000 ms.
	    	obj.postDurationMove = dis.readShort() * 1000L;
	    	obj.postDurationStay = dis.readShort() * 1000L;
	    	obj.locDurationMove = dis.readShort() * 1000L;
	    	obj.locDurationStay = dis.readShort() * 1000L;
	    	obj.accFreqMove = dis.readShort();
	    	obj.accFreqStay = dis.readShort();
	    	obj.gpsResetMsec = dis.readShort() * 1000L;
	    	obj.gpsRestartMsec = dis.readShort() * 1000L;
	    	obj.autoSleepMsec = dis.readShort() * 1000L;
	    	// autoStart sits between two durations in the stream, so it cannot be moved without
	    	// changing the sender too.
	    	obj.autoStart = dis.readBoolean();
	    	obj.monitorDurationMsec = dis.readShort() * 1000L;
	    	obj.defaultLat = NetTool.readDegree(dis);
	    	obj.defaultLon = NetTool.readDegree(dis);
	    	obj.myPageUrl = NetTool.readString(dis);
	    	obj.useGpsDisabler = dis.readBoolean();
	    	
	    	obj.useTransDep = dis.readBoolean();
	    	obj.labelTransDep = NetTool.readString(dis);
	    	obj.useActDep = dis.readBoolean();
	    	obj.labelActDep = NetTool.readString(dis);
	    	obj.useDestDep = dis.readBoolean();
	    	obj.labelDestDep = NetTool.readString(dis);
	    	obj.useDestPos = dis.readBoolean();
	    	obj.labelDestPos = NetTool.readString(dis);
	    	obj.useCmtDep = dis.readBoolean();
	    	obj.labelCmtDep = NetTool.readString(dis);
	    	obj.useTransChg = dis.readBoolean();
	    	obj.labelTransChg = NetTool.readString(dis);
	    	obj.useActChg = dis.readBoolean();
	    	obj.labelActChg = NetTool.readString(dis);
	    	obj.useDestChg = dis.readBoolean();
	    	obj.labelDestChg = NetTool.readString(dis);
	    	obj.useEntry = dis.readBoolean();
	    	obj.labelEntry = NetTool.readString(dis);
	    	obj.useCamera = dis.readBoolean();
    	} else {
	    	obj.surveyCode = org.surveyCode;
	    	obj.surveyName = org.surveyName;
	    	obj.surveyStartMsec = org.surveyStartMsec;
	    	obj.surveyEndMsec = org.surveyEndMsec;
	    	obj.surveyAppType = org.surveyAppType;
	    	obj.loginidMaxLen = org.loginidMaxLen;
	    	obj.postDurationMove = org.postDurationMove;
	    	obj.postDurationStay = org.postDurationStay;
	    	obj.locDurationMove = org.locDurationMove;
	    	obj.locDurationStay = org.locDurationStay;
	    	obj.accFreqMove = org.accFreqMove;
	    	obj.accFreqStay = org.accFreqStay;
	    	obj.gpsResetMsec = org.gpsResetMsec;
	    	obj.gpsRestartMsec = org.gpsRestartMsec;
	    	obj.autoSleepMsec = org.autoSleepMsec;
	    	obj.autoStart = org.autoStart;
	    	obj.monitorDurationMsec = org.monitorDurationMsec;
	    	obj.defaultLat = org.defaultLat;
	    	obj.defaultLon = org.defaultLon;
	    	obj.myPageUrl = org.myPageUrl;
	    	obj.useGpsDisabler = org.useGpsDisabler;
	    	
	    	obj.useTransDep = org.useTransDep;
	    	obj.labelTransDep = org.labelTransDep;
	    	obj.useActDep = org.useActDep;
	    	obj.labelActDep = org.labelActDep;
	    	obj.useDestDep = org.useDestDep;
	    	obj.labelDestDep = org.labelDestDep;
	    	obj.useDestPos = org.useDestPos;
	    	obj.labelDestPos = org.labelDestPos;
	    	obj.useCmtDep = org.useCmtDep;
	    	obj.labelCmtDep = org.labelCmtDep;
	    	obj.useTransChg = org.useTransChg;
	    	obj.labelTransChg = org.labelTransChg;
	    	obj.useActChg = org.useActChg;
	    	obj.labelActChg = org.labelActChg;
	    	obj.useDestChg = org.useDestChg;
	    	obj.labelDestChg = org.labelDestChg;
	    	obj.useEntry = org.useEntry;
	    	obj.labelEntry = org.labelEntry;
	    	obj.useCamera = org.useCamera;
    	}
    	
    	return obj;
    }
    
    /**
     * Writes every field except the two update flags into the editor. Nothing is committed here,
     * so the caller must apply or commit the editor. Each key is "PPConfig." plus the field name,
     * and loadPreference reads the same keys.
     */
    public void savePreference(SharedPreferences.Editor editor)
    {
    	editor.putString("PPConfig.userName", userName);
    	// userStat is widened to int because SharedPreferences has no short setter; loadPreference
    	// casts it back.
    	editor.putInt("PPConfig.userStat", userStat);
    	editor.putBoolean("PPConfig.delAllData", delAllData);
    	editor.putString("PPConfig.surveyCode", surveyCode);
    	editor.putString("PPConfig.surveyName", surveyName);
    	editor.putLong("PPConfig.surveyStartMsec", surveyStartMsec);
    	editor.putLong("PPConfig.surveyEndMsec", surveyEndMsec);
    	editor.putString("PPConfig.surveyAppType", surveyAppType);
    	editor.putInt("PPConfig.loginidMaxLen", loginidMaxLen);
    	editor.putLong("PPConfig.postDurationMove", postDurationMove);
    	editor.putLong("PPConfig.postDurationStay", postDurationStay);
    	editor.putLong("PPConfig.locDurationMove", locDurationMove);
    	editor.putLong("PPConfig.locDurationStay", locDurationStay);
    	editor.putInt("PPConfig.accFreqMove", accFreqMove);
    	editor.putInt("PPConfig.accFreqStay", accFreqStay);
    	editor.putLong("PPConfig.gpsResetMsec", gpsResetMsec);
    	editor.putLong("PPConfig.gpsRestartMsec", gpsRestartMsec);
    	editor.putLong("PPConfig.autoSleepMsec", autoSleepMsec);
    	editor.putBoolean("PPConfig.autoStart", autoStart);
    	editor.putLong("PPConfig.monitorDurationMsec", monitorDurationMsec);
    	// The coordinates go through AndroTool rather than the editor directly, and must be read
    	// back with the matching AndroTool getter.
    	AndroTool.putStrPreferenceFromDouble(editor, "PPConfig.defaultLat", defaultLat);
    	AndroTool.putStrPreferenceFromDouble(editor, "PPConfig.defaultLon", defaultLon);
    	editor.putString("PPConfig.myPageUrl", myPageUrl);
    	editor.putBoolean("PPConfig.useGpsDisabler", useGpsDisabler);
    	
    	editor.putBoolean("PPConfig.useTransDep", useTransDep);
    	editor.putString("PPConfig.labelTransDep", labelTransDep);
    	editor.putBoolean("PPConfig.useActDep", useActDep);
    	editor.putString("PPConfig.labelActDep", labelActDep);
    	editor.putBoolean("PPConfig.useDestDep", useDestDep);
    	editor.putString("PPConfig.labelDestDep", labelDestDep);
    	editor.putBoolean("PPConfig.useDestPos", useDestPos);
    	editor.putString("PPConfig.labelDestPos", labelDestPos);
    	editor.putBoolean("PPConfig.useCmtDep", useCmtDep);
    	editor.putString("PPConfig.labelCmtDep", labelCmtDep);
    	editor.putBoolean("PPConfig.useTransChg", useTransChg);
    	editor.putString("PPConfig.labelTransChg", labelTransChg);
    	editor.putBoolean("PPConfig.useActChg", useActChg);
    	editor.putString("PPConfig.labelActChg", labelActChg);
    	editor.putBoolean("PPConfig.useDestChg", useDestChg);
    	editor.putString("PPConfig.labelDestChg", labelDestChg);
    	editor.putBoolean("PPConfig.useEntry", useEntry);
    	editor.putString("PPConfig.labelEntry", labelEntry);
    	editor.putBoolean("PPConfig.useCamera", useCamera);
    	
    }
    
    /**
     * Rebuilds a config from the keys savePreference writes. Each getter uses the new object's
     * current field as its default, so a missing key yields the field initializer: null for
     * strings, 0 for numbers and false for flags. Both update flags stay false because they are
     * never stored.
     */
    public static PPConfig loadPreference(SharedPreferences prefs)
    {
    	PPConfig conf = new PPConfig();
    	
    	conf.userName = prefs.getString("PPConfig.userName", conf.userName);
    	// Cast back to short; values written by savePreference came from a short, so the round
    	// trip keeps them unchanged.
    	conf.userStat = (short)prefs.getInt("PPConfig.userStat", conf.userStat);
    	conf.delAllData = prefs.getBoolean("PPConfig.delAllData", conf.delAllData);
    	
    	conf.surveyCode = prefs.getString("PPConfig.surveyCode", conf.surveyCode);
    	conf.surveyName = prefs.getString("PPConfig.surveyName", conf.surveyName);
    	conf.surveyStartMsec = prefs.getLong("PPConfig.surveyStartMsec", conf.surveyStartMsec);
    	conf.surveyEndMsec = prefs.getLong("PPConfig.surveyEndMsec", conf.surveyEndMsec);
    	conf.surveyAppType = prefs.getString("PPConfig.surveyAppType", conf.surveyAppType);
    	conf.loginidMaxLen = prefs.getInt("PPConfig.loginidMaxLen", conf.loginidMaxLen);
    	conf.postDurationMove = prefs.getLong("PPConfig.postDurationMove", conf.postDurationMove);
    	conf.postDurationStay = prefs.getLong("PPConfig.postDurationStay", conf.postDurationStay);
    	conf.locDurationMove = prefs.getLong("PPConfig.locDurationMove", conf.locDurationMove);
    	conf.locDurationStay = prefs.getLong("PPConfig.locDurationStay", conf.locDurationStay);
    	conf.accFreqMove = prefs.getInt("PPConfig.accFreqMove", conf.accFreqMove);
    	conf.accFreqStay = prefs.getInt("PPConfig.accFreqStay", conf.accFreqStay);
    	conf.gpsResetMsec = prefs.getLong("PPConfig.gpsResetMsec", conf.gpsResetMsec);
    	conf.gpsRestartMsec = prefs.getLong("PPConfig.gpsRestartMsec", conf.gpsRestartMsec);
    	conf.autoSleepMsec = prefs.getLong("PPConfig.autoSleepMsec", conf.autoSleepMsec);
    	conf.autoStart = prefs.getBoolean("PPConfig.autoStart", conf.autoStart);
    	conf.monitorDurationMsec = prefs.getLong("PPConfig.monitorDurationMsec", conf.monitorDurationMsec);
    	conf.defaultLat = AndroTool.getStrPreferenceAsDouble(prefs, "PPConfig.defaultLat", conf.defaultLat);
    	conf.defaultLon = AndroTool.getStrPreferenceAsDouble(prefs, "PPConfig.defaultLon", conf.defaultLon);
    	conf.myPageUrl = prefs.getString("PPConfig.myPageUrl", conf.myPageUrl);
    	conf.useGpsDisabler = prefs.getBoolean("PPConfig.useGpsDisabler", conf.useGpsDisabler);
    	
    	conf.useTransDep = prefs.getBoolean("PPConfig.useTransDep", conf.useTransDep);
    	conf.labelTransDep = prefs.getString("PPConfig.labelTransDep", conf.labelTransDep);
    	conf.useActDep = prefs.getBoolean("PPConfig.useActDep", conf.useActDep);
    	conf.labelActDep = prefs.getString("PPConfig.labelActDep", conf.labelActDep);
    	conf.useDestDep = prefs.getBoolean("PPConfig.useDestDep", conf.useDestDep);
    	conf.labelDestDep = prefs.getString("PPConfig.labelDestDep", conf.labelDestDep);
    	conf.useDestPos = prefs.getBoolean("PPConfig.useDestPos", conf.useDestPos);
    	conf.labelDestPos = prefs.getString("PPConfig.labelDestPos", conf.labelDestPos);
    	conf.useCmtDep = prefs.getBoolean("PPConfig.useCmtDep", conf.useCmtDep);
    	conf.labelCmtDep = prefs.getString("PPConfig.labelCmtDep", conf.labelCmtDep);
    	conf.useTransChg = prefs.getBoolean("PPConfig.useTransChg", conf.useTransChg);
    	conf.labelTransChg = prefs.getString("PPConfig.labelTransChg", conf.labelTransChg);
    	conf.useActChg = prefs.getBoolean("PPConfig.useActChg", conf.useActChg);
    	conf.labelActChg = prefs.getString("PPConfig.labelActChg", conf.labelActChg);
    	conf.useDestChg = prefs.getBoolean("PPConfig.useDestChg", conf.useDestChg);
    	conf.labelDestChg = prefs.getString("PPConfig.labelDestChg", conf.labelDestChg);
    	conf.useEntry = prefs.getBoolean("PPConfig.useEntry", conf.useEntry);
    	conf.labelEntry = prefs.getString("PPConfig.labelEntry", conf.labelEntry);
    	conf.useCamera = prefs.getBoolean("PPConfig.useCamera", conf.useCamera);
    	
    	return conf;
    }
    
}
