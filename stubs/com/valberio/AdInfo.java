package com.valberio;

import android.graphics.Bitmap;

/** Stand-in for an ad of the ad service: the service hands out none. */
public class AdInfo {
	private String adId;
	private String adName;
	private String adText;
	private Bitmap adIcon;

	public String getAdId() {
		return adId;
	}

	public String getAdName() {
		return adName;
	}

	public String getAdText() {
		return adText;
	}

	public Bitmap getAdIcon() {
		return adIcon;
	}
}
