/*
 * Menu list whose rows come from ROWS and whose taps reach the host activity by position. The
 * checked row is kept in mCheckedPosition, so a check requested before the list exists is applied
 * when the list is built.
 */
package com.norderio.observers.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norderio.observers.R;

/**
 * The sliding menu: a row per tab, in MainActivity's TAB_* order. A tap is handed to the activity.
 */
public class SlidingMenuListFragment extends ListFragment {

	/**
	 * Row positions are what the listener receives, so this order must match the activity's tab
	 * indices.
	 */
	private static final int[] ROWS = { R.string.menu_accueil_txt, R.string.menu_profile_txt,
			R.string.menu_videos_txt, R.string.menu_favourites_txt, R.string.menu_contribute_txt,
			R.string.menu_about_txt };

	public interface onItemSlidingMenuClickListener {
		void onItemSlidingMenuClick(int position);
	}

	private onItemSlidingMenuClickListener mListener;
	private int mCheckedPosition = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the listener, or this cast throws ClassCastException at
		// attach.
		mListener = (onItemSlidingMenuClickListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] rows = new String[ROWS.length];
		for (int i = 0; i < ROWS.length; i++) {
			rows[i] = getString(ROWS[i]);
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, rows));
		// Single choice mode keeps at most one row highlighted.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setItemChecked(mCheckedPosition, true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mListener.onItemSlidingMenuClick(position);
	}

	/** Checks the row, now or once the list is made. */
	public void setItemChecked(int position) {
		mCheckedPosition = position;
		// Before onCreateView there is no list; the stored position is then applied in
		// onActivityCreated.
		if (getView() != null) {
			getListView().setItemChecked(position, true);
		}
	}
}
