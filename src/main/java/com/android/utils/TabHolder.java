package com.android.utils;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar.Tab;

import java.util.HashMap;
import java.util.Map;

public class TabHolder {
	private static final String TAG = TabHolder.class.getSimpleName();
	
	/** Mapping id to tab */
	private Map<Integer, Tab> tabByPosition = new HashMap<Integer, Tab>();
	/** Mapping fragments identifiers to tab */
	private Map<Integer, Tab> tabByFragment = new HashMap<Integer, Tab>();
	
	/**
	 * Remembers the tab at a position, so it may be looked up for various purposes.
	 * 
	 * @param id position to remember the tab at
	 * @param tab tab being remembered for id
	 * @param fragment fragment shown by the tab
	 */
	public void addTab(int id, Tab tab, Fragment fragment) {
		// Re-adding an id replaces its tab, but the old tab's fragment entry stays.
		tabByPosition.put(id, tab);
		// Keyed by the fragment's hashCode; a later fragment with the same hash replaces the
		// earlier entry.
		tabByFragment.put(fragment.hashCode(), tab);
		// Replaces any tag the tab already had.
		tab.setTag(new TabTag(id, fragment));
	}
	
	/**
	 * Finds the tab remembered at a position.
	 * 
	 * @param id position of the tab
	 * @return the tab, or <code>null</code> if none was remembered
	 */
	public Tab getTabByPosition(int id) {
		return tabByPosition.get(id);
	}
	
	/**
	 * Finds a tab the fragment was added to
	 * 
	 * @param fragmentHashCode hash code of the fragment
	 * @return the tab, or <code>null</code> if none was remembered
	 */
	public Tab getTabByFragment(int fragmentHashCode) {
		return tabByFragment.get(fragmentHashCode);
	}
}
