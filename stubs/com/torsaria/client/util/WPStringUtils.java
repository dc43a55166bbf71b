package com.torsaria.client.util;

/** Stand-in for the multiplayer client library's string helpers. */
public class WPStringUtils {

	public static boolean isEmptyOrNull(String s) {
		return s == null || s.length() == 0;
	}
}
