/*
 * A RelativeLayout that implements Checkable by adding state_checked to its drawable state when
 * checked, and can drop requestLayout calls while a flag is set.
 */
package com.android.toolbox.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A list row that can be checked, and whose layout requests can be held back while it is
 * rebound.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;
	private boolean mBlockRequestLayout;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBlockRequestLayout(boolean block) {
		// While true, every layout request on this view is dropped, so the flag must be reset to
		// let layout resume.
		mBlockRequestLayout = block;
	}

	@Override
	public void requestLayout() {
		if (!mBlockRequestLayout) {
			super.requestLayout();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			// Rebuilds the drawable state so the background shows the new check.
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the checked state merged in below.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
