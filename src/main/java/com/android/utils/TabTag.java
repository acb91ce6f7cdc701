/*
 * Immutable pair of a tab id and the fragment that tab shows, fixed at construction.
 */
package com.android.utils;

import android.support.v4.app.Fragment;

/**
 * The tag of an action bar tab: its id and the fragment it shows.
 */
public class TabTag {

	private final int mId;
	private final Fragment mFragment;

	public TabTag(int id, Fragment fragment) {
		mId = id;
		mFragment = fragment;
	}

	public int getId() {
		return mId;
	}

	public Fragment getFragment() {
		return mFragment;
	}
}
