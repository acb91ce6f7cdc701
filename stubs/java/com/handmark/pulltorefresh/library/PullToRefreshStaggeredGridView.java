/* Stand-in: PullToRefresh 2.1.1 has no PullToRefreshStaggeredGridView; this one wraps the
 * StaggeredGridView stand-in in the library's PullToRefreshBase. Used by tablet layouts only. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.StaggeredGridView;
import android.util.AttributeSet;

public class PullToRefreshStaggeredGridView extends PullToRefreshBase<StaggeredGridView> {

	public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
		return new StaggeredGridView(context, attrs);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		StaggeredGridView view = getRefreshableView();
		return view.getScrollY() + view.getHeight() >= view.getMeasuredHeight();
	}
}
