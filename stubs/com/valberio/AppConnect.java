package com.valberio;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad and offer-wall service, which can't be had here. It shows no ads and gives
 * no points: the offer wall only says so.
 */
public class AppConnect {
	private static AppConnect instance;

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public List<AdInfo> getAdInfoList() {
		return new ArrayList<AdInfo>();
	}

	public void clickAd(String adId) {
	}

	public void downloadAd(String adId) {
	}

	public void showOffers(Context context) {
		Toast.makeText(context, "积分墙不可用", Toast.LENGTH_LONG).show();
	}
}
