/*
 * A pager adapter over a list where each page's own view is the key object, as isViewFromObject
 * and destroyItem both assume.
 */
package com.android.toolbox.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A pager adapter over a list of items, one page each; subclasses make the pages' views.
 */
public abstract class AbstractPagerAdapter<T> extends PagerAdapter {

	protected List<T> mItems;

	public AbstractPagerAdapter(List<T> items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		// A null list counts as no pages.
		return mItems == null ? 0 : mItems.size();
	}

	public T getItemAtPosition(int position) {
		// Throws when the list is null or the position is out of range.
		return mItems.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
