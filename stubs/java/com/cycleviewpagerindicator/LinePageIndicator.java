/* Stand-in for the line page indicator the app was built with (not served by any registry): a line
 * per page of a pager, the current one highlighted; it hears the pager's page events and hands them
 * on to its own listener. */
package com.cycleviewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private final Paint mPaint = new Paint();

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(4);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		int current = Math.floorMod(mViewPager.getCurrentItem(), count);
		float width = (float) getWidth() / count;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == current ? Color.WHITE : Color.GRAY);
			canvas.drawLine(i * width + 2, getHeight() / 2f, (i + 1) * width - 2, getHeight() / 2f, mPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
