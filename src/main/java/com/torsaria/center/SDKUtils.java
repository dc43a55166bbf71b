/*
 * Static helpers that ask Android system services for device, network, permission and location
 * facts, plus two string helpers. Each service lookup sits in a try block, so a thrown exception
 * becomes a fixed fallback instead of propagating: null for the device id, an empty string for the
 * MAC address and location, and false for the two network checks. The methods share no state and
 * can be called in any order.
 */
package com.torsaria.center;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Random;

/**
 * SDK工具方法（TorsariaWebView 也把一个实例交给页面）
 */
public class SDKUtils {

	public SDKUtils() {
	}

	public static boolean isNull(String str) {
		// Whitespace-only text also counts as empty, e.g. "  " gives true.
		return str == null || str.trim().length() == 0;
	}

	/** 设备号，取不到时返回 null */
	public static String getUdid(Context context) {
		try {
			// Any exception, such as a denied phone-state permission or a missing telephony
			// service, lands in the catch and yields null.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	/** 无线网卡地址，取不到时返回 "" */
	public static String getMac_Address(Context context) {
		try {
			String mac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** 是否通过 cmwap/ctwap 等 wap 接入点上网（需走运营商代理） */
	public static boolean isCmwap(Context context) {
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// True only for an active mobile connection whose extra info contains "wap" in any
			// letter case, e.g. "CMWAP".
			return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
					&& info.getExtraInfo() != null && info.getExtraInfo().toLowerCase().contains("wap");
		} catch (Exception e) {
			return false;
		}
	}

	/** permission：android.permission 之后的名称，如 "ACCESS_WIFI_STATE" */
	public static boolean hasThePermission(Context context, String permission) {
		// Callers pass only the suffix, and the full permission name is built here.
		return context.checkCallingOrSelfPermission("android.permission." + permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isConnect(Context context) {
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public static String getRandomString(String chars, int length) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// An empty chars string makes nextInt(0) throw, and a length of 0 or below returns "".
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** 最近的网络定位 "纬度,经度"，无权限或无定位时返回 "" */
	public static String getLocation(Context context) {
		try {
			Location l = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Uses the network provider only; the two doubles are joined with a comma, e.g.
			// "30.5,114.3".
			return l == null ? "" : l.getLatitude() + "," + l.getLongitude();
		} catch (Exception e) {
			return "";
		}
	}
}
