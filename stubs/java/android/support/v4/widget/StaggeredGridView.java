/* Stand-in for the StaggeredGridView the app was built with (not part of support-v4 19.1.0 and not
 * served by any registry): an adapter's views in columns, each placed in the shortest column, a
 * view spanning as many columns as its LayoutParams.span says. Used by tablet layouts only. */
package android.support.v4.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class StaggeredGridView extends ViewGroup {

	public interface OnScrollListener {
		void onScrollStateChanged(ViewGroup view, int scrollState);

		void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int span = 1;

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source == null ? new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT) : source);
		}
	}

	private int mColumnCount = 2;
	private ListAdapter mAdapter;
	private OnScrollListener mScrollListener;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}
	};

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColumnCount(int count) {
		mColumnCount = count;
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	/**
	 * This stub builds every adapter view at once, always passing a null convertView, and it never
	 * scrolls. The library's StaggeredGridView instead creates only the views that fit and
	 * recycles them as it scrolls.
	 */
	private void populate() {
		removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			addView(mAdapter.getView(i, null, this));
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(this, 0, count, count);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int column = width / mColumnCount;
		int[] heights = new int[mColumnCount];
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int span = Math.min(span(child), mColumnCount);
			child.measure(MeasureSpec.makeMeasureSpec(column * span, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int col = shortest(heights, span);
			int top = heights[col];
			for (int c = col; c < col + span; c++) {
				top = Math.max(top, heights[c]);
			}
			for (int c = col; c < col + span; c++) {
				heights[c] = top + child.getMeasuredHeight();
			}
			child.setTag(new int[] { col * column, top });
		}
		int height = 0;
		for (int h : heights) {
			height = Math.max(height, h);
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	private static int span(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		return lp instanceof LayoutParams ? Math.max(1, ((LayoutParams) lp).span) : 1;
	}

	private static int shortest(int[] heights, int span) {
		int best = 0;
		for (int c = 1; c + span <= heights.length; c++) {
			if (heights[c] < heights[best]) {
				best = c;
			}
		}
		return best;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int[] at = (int[]) child.getTag();
			if (at != null) {
				child.layout(at[0], at[1], at[0] + child.getMeasuredWidth(), at[1] + child.getMeasuredHeight());
			}
		}
	}
}
