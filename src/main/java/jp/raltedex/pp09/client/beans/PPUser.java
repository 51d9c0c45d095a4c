/*
 * Holds a login id and a hashed password, saves both in SharedPreferences and derives digests from
 * them: the stored hash from the login id and raw password joined by a dot, and an auth token from
 * the login id, the imei value, the stored hash and a seed joined by dots.
 */
package jp.raltedex.pp09.client.beans;

import android.content.SharedPreferences;

import jp.raltedex.util.StringTool;

/**
 * ユーザ
 */
public class PPUser {
	public String loginId = null;
	public String hashPass = null;
	
	
	public PPUser()
	{
		super();
	}
	
	
	public void savePreference(SharedPreferences.Editor ed)
	{
		ed.putString("PPUser.hashPass", this.hashPass);
		ed.putString("PPUser.loginId", this.loginId);
	}
	
	public static PPUser loadPreference(SharedPreferences prefs)
	{
		PPUser user = new PPUser();
		
		user.hashPass = prefs.getString("PPUser.hashPass", user.hashPass);
		user.loginId = prefs.getString("PPUser.loginId", user.loginId);
		
		return user;
	}
	
	public static String calcHashPassword(String loginid, String rawpasswd)
	{
		return StringTool.calcDigest(loginid+"."+rawpasswd);
	}
	
	public String calcAuthToken(String imei, String seed) {
		return StringTool.calcDigest(this.loginId+"."+imei+"."+this.hashPass+"."+seed);
	}
}
