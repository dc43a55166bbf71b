/*
 * Builds a row of equal-width titles, one per page of a ViewFlow, and keeps their colours and
 * icons in step with the page shown. ViewFlow.setFlowIndicator calls setViewFlow, which builds the
 * titles, and ViewFlow.setSelection calls onSwitched on every page change. A tap on a title tells
 * the ContentProvider first and then asks the flow to switch, which calls back into onSwitched.
 * The TitleProvider and the flow's adapter must be set before setViewFlow runs. A ContentProvider
 * set later only takes effect at the next switch.
 */
package com.valberio.chineseChess.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberio.chineseChess.R;

/**
 * Shows the titles and icons of a ViewFlow's pages in a row. The page shown has its active icon and
 * the selected colour; a tap on a title shows that page.
 */
public class TitleFlowIndicator extends LinearLayout {
	/**
	 * Required before setViewFlow, which reads a title for every page.
	 */
	private TitleProvider mTitleProvider;
	/**
	 * Optional; when null, titles get no icons and nobody is told of page changes.
	 */
	private ContentProvider mContentProvider;
	private ViewFlow mViewFlow;
	private final int mTextColor;
	private final int mSelectedColor;
	private final float mTextSize;

	public TitleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleFlowIndicator);
		mTextColor = a.getColor(R.styleable.TitleFlowIndicator_textColor, Color.LTGRAY);
		mSelectedColor = a.getColor(R.styleable.TitleFlowIndicator_selectedColor, Color.YELLOW);
		// A size of 0 means the attribute is absent, so titles keep the TextView default size.
		mTextSize = a.getDimension(R.styleable.TitleFlowIndicator_textSize, 0);
		a.recycle();
	}

	public void setTitleProvider(TitleProvider provider) {
		mTitleProvider = provider;
	}

	public void setContentProvider(ContentProvider provider) {
		mContentProvider = provider;
	}

	/** Builds one title a page of the flow; called by ViewFlow.setFlowIndicator. */
	void setViewFlow(ViewFlow flow) {
		mViewFlow = flow;
		// Clears the old titles so that a repeated call does not add a second row.
		removeAllViews();
		for (int i = 0; i < flow.getAdapter().getCount(); i++) {
			TextView title = new TextView(getContext());
			title.setText(mTitleProvider.getTitle(i));
			title.setGravity(Gravity.CENTER);
			if (mTextSize > 0)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			// A final copy of i, so each listener keeps its own page number.
			final int position = i;
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mContentProvider != null)
						mContentProvider.executeChange(position);
					mViewFlow.setSelection(position);
				}
			});
			// Width 0 with weight 1 gives every title an equal share of the row.
			addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Marks the page that is already shown, since no switch happens while the titles are
		// built.
		onSwitched(flow.getSelectedItemPosition());
	}

	/** Marks the title of the page shown. */
	void onSwitched(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView title = (TextView) getChildAt(i);
			title.setTextColor(i == position ? mSelectedColor : mTextColor);
			if (mContentProvider != null)
				title.setCompoundDrawablesWithIntrinsicBounds(0, i == position
						? mContentProvider.getActiveIcon(i) : mContentProvider.getIcon(i), 0, 0);
		}
		// Runs after the icons are updated, and also when setViewFlow first builds the row.
		if (mContentProvider != null)
			mContentProvider.notifyChange(position);
	}
}
