package com.torsaria.client.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the multiplayer client library's session store: keeps the game center's session
 * ("userid;name;sid;") and the app id in the app's shared preferences.
 */
public class WPSessionUtils {
	private static final String PREFS = "torsariaSession";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void saveSession(Context context, String session) {
		prefs(context).edit().putString("session", session).commit();
	}

	/** The saved session, or null before the first login. */
	public static String loadSession(Context context) {
		return prefs(context).getString("session", null);
	}

	public static void saveAppID(Context context, String appId) {
		prefs(context).edit().putString("appid", appId).commit();
	}
}
