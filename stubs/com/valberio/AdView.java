package com.valberio;

import android.content.Context;
import android.widget.LinearLayout;

/** Stand-in for the ad service's banner: it displays nothing. */
public class AdView {
	public AdView(Context context, LinearLayout layout) {
	}

	public void DisplayAd() {
	}
}
