/* Stand-in for the pull-to-refresh ListView the app was built with (not served by any registry): a
 * ListView that calls its OnRefreshListener when pulled down past its top, once, until
 * completeRefreshing. */
package com.woozzu.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class RefreshableListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(RefreshableListView listView);
	}

	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private float mDownY = -1;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void completeRefreshing() {
		mRefreshing = false;
	}

	private boolean atTop() {
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// a pull of a fifth of the list's height from the top refreshes
			if (mDownY >= 0 && ev.getY() - mDownY > getHeight() / 5f && !mRefreshing && mListener != null) {
				mRefreshing = true;
				mListener.onRefresh(this);
			}
			mDownY = -1;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
