package com.valberio.chineseChess.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one page of its adapter at a time; with the gesture on, a horizontal swipe moves to the
 * next or the previous page. Every page is built when the adapter is set, so the views of all
 * pages exist before any is shown.
 */
public class ViewFlow extends FrameLayout {
	private Adapter mAdapter;
	private int mCurrent;
	private boolean mGesture;
	private TitleFlowIndicator mIndicator;
	private final GestureDetector mDetector;

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (!mGesture || Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				setSelection(mCurrent + (velocityX < 0 ? 1 : -1));
				return true;
			}
		});
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		setSelection(0);
	}

	public void setGesture(boolean gesture) {
		mGesture = gesture;
	}

	public void setFlowIndicator(TitleFlowIndicator indicator) {
		mIndicator = indicator;
		indicator.setViewFlow(this);
	}

	public int getSelectedItemPosition() {
		return mCurrent;
	}

	/** Shows the page at position; a position outside the pages is ignored. */
	public void setSelection(int position) {
		if (position < 0 || position >= getChildCount())
			return;
		mCurrent = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
		}
		if (mIndicator != null)
			mIndicator.onSwitched(position);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch, also those that a page's own views take.
		boolean flung = mDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || flung;
	}
}
