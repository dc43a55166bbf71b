/*
 * A Button that draws its own icon and text in onDraw instead of the default text drawing, with
 * the layout picked by an orientation value read from the ImageTextButton styleable attributes.
 * The icon comes from the bitmap attribute, with R.drawable.selected as the default, and is scaled
 * to a square of the image_width dimension. setIcon can replace the icon later, and setOrientation
 * changes the layout for the next draw.
 */
package com.valberio.chineseChess.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.valberio.chineseChess.R;

public class ImageTextButton extends Button {
	private int resourceId = 0;
	private Bitmap bitmap;
	private int orientation;
	
	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.ImageTextButton);

		resourceId = array.getResourceId(R.styleable.ImageTextButton_bitmap, R.drawable.selected);		
		bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		int width = (int) getResources().getDimension(R.dimen.image_width);
		if (width > 0) {
			// Scaling happens only here, to a square image_width on each side.
			bitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
		} else {
			bitmap = null;
		}
		orientation = array.getInt(R.styleable.ImageTextButton_orientation, 0);
		array.recycle();
	}
	
	public int getOrientation() {
		return orientation;
	}
	
	/**
	 * Orientation values other than 0, 1 and 3 draw neither icon nor text.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Orientation 3 draws only the icon, centred, and never the text.
		if (orientation == 3) {
			float left = (getMeasuredWidth() - bitmap.getWidth()) / 2;
			float top = (getMeasuredHeight() - bitmap.getHeight()) / 2;
			canvas.drawBitmap(bitmap, left, top, null);
		} else if (orientation == 1) {
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			float size = getResources().getDimension(R.dimen.title_size);
			p.setTextSize(size);
			float textLen = 0;
			if (getText().toString().length() > 0)
				textLen = p.measureText(getText().toString());
			// The 10 is the icon-to-text gap. Example: width 200, text 60, icon 40 gives the icon
			// at 45 to 85. After the translate, text x = 40 + (200 - 60 - 40 + 10) / 2 = 95, so
			// the visible gap is 10.
			float left = (getMeasuredWidth() - textLen - bitmap.getWidth() - 10) / 2;
			float top = (getMeasuredHeight() - bitmap.getHeight()) >> 1;
			canvas.drawBitmap(bitmap, left, top, null);
			// This shifts the text origin right by the icon width, which is why the text x below
			// subtracts that width before halving.
			canvas.translate(bitmap.getWidth(), 0);
			if (getText().toString().length() > 0)
				canvas.drawText(getText().toString(), (getMeasuredWidth()
						- textLen - bitmap.getWidth() + 10) / 2, (size + getMeasuredHeight()) / 2, p);
		} else if (orientation == 0) {
			// Orientation 0 stacks the centred icon at the top and the text beneath it. After
			// translating by the icon height, a baseline y of size puts the text's baseline one
			// text size below the icon.
			float top = 0;
			float left = (getMeasuredWidth() - bitmap.getWidth()) >> 1;
			canvas.drawBitmap(bitmap, left, top, null);
			canvas.translate(0, bitmap.getHeight());
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			float size = getResources().getDimension(R.dimen.vertical_size);
			p.setTextSize(size);
			if (getText().toString().length() > 0) {
				// 获取字体在指定大小时的实际宽度，尤其是在字符串中既包含英文字符又包含中文字符时
				float textLen = p.measureText(getText().toString());
				canvas.drawText(getText().toString(),
						(getMeasuredWidth() - textLen) / 2, size, p);
			}
		}
	}

	/**
	 * The decoded resource is used at its own size, without the image_width scaling that the
	 * constructor applies.
	 */
	public void setIcon(int resourceId) {
		bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		invalidate();
	}
	
	public void setIcon(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}
	
	/**
	 * Does not invalidate, so the new layout appears on the next redraw.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
