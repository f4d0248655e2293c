package com.renvilio.tv_episodes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored login, kept in SharedPreferences. The context is only used when a method is called,
 * so a Settings can be built before its activity has a context.
 */
public class Settings {
	private static final String PREFERENCES = "settings";
	private Context context;

	public Settings(Context context) {
		this.context = context;
	}

	public class LoginInfo {
		public String username;
		public String password;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when no login is stored.
	 */
	public LoginInfo getLoginInfo() {
		SharedPreferences p = preferences();
		if (!p.contains("username") || !p.contains("password"))
			return null;

		LoginInfo info = new LoginInfo();
		info.username = p.getString("username", null);
		info.password = p.getString("password", null);
		return info;
	}

	public void setLoginInfo(String username, String password) {
		preferences().edit().putString("username", username).putString("password", password).commit();
	}

	public void removeLoginInfo() {
		preferences().edit().remove("username").remove("password").commit();
	}
}
