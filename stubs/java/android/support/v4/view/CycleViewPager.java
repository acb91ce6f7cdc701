/* Stand-in for the cycling ViewPager the app was built with (not served by any registry): a
 * support-v4 ViewPager whose item index runs past its adapter's count in both directions, page
 * (index mod count) showing for any index. */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CycleViewPager extends ViewPager {

	/** The ViewPager position of index 0: a multiple of every count up to 16. */
	private static final int START = 720720 * 100;

	private PagerAdapter mRealAdapter;

	public CycleViewPager(Context context) {
		super(context);
	}

	public CycleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		mRealAdapter = adapter;
		super.setAdapter(adapter == null ? null : new CycleAdapter(adapter));
		super.setCurrentItem(START, false);
	}

	/** @return the adapter given, whose count is the number of distinct pages */
	@Override
	public PagerAdapter getAdapter() {
		return mRealAdapter;
	}

	@Override
	public int getCurrentItem() {
		return super.getCurrentItem() - START;
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item + START);
	}

	/** Turns to the next page; after the last comes the first again. */
	@Override
	public boolean pageRight() {
		return super.pageRight();
	}

	/** Turns to the previous page; before the first comes the last. */
	@Override
	public boolean pageLeft() {
		return super.pageLeft();
	}

	/** The adapter seen by ViewPager: the real one's pages, repeated. */
	private static class CycleAdapter extends PagerAdapter {

		private final PagerAdapter mReal;

		CycleAdapter(PagerAdapter real) {
			mReal = real;
			mReal.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return mReal.getCount() == 0 ? 0 : 2 * START;
		}

		private int real(int position) {
			return position % mReal.getCount();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return mReal.instantiateItem(container, real(position));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mReal.destroyItem(container, real(position), object);
		}

		@Override
		public boolean isViewFromObject(android.view.View view, Object object) {
			return mReal.isViewFromObject(view, object);
		}
	}
}
