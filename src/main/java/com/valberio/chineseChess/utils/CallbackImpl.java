package com.valberio.chineseChess.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows a drawable that AsyncImageLoader has loaded in its ImageView; a failed load leaves the
 * view as it was.
 */
public class CallbackImpl implements AsyncImageLoader.ImageCallback {
	private final ImageView imageView;

	public CallbackImpl(ImageView imageView) {
		this.imageView = imageView;
	}

	public void imageLoaded(Drawable imageDrawable) {
		if (imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		}
	}
}
