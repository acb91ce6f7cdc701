/*
 * Wraps a FragmentManager to replace a container's fragment, and keeps its own list of the
 * fragments it put on the back stack so the top one can be looked up. The list only stays in step
 * when entries are added and popped through this class; pops made elsewhere leave it unchanged.
 */
package com.android.toolbox.managers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * Puts fragments into an activity's containers and keeps track of those put on the back stack.
 */
public class CustomFragmentManager {

	private final FragmentManager mFragmentManager;
	/**
	 * For example, pushing A, then B without back stack, then C gives [A, C], and a pop removes C.
	 */
	private final ArrayList<Fragment> mStackedFragments = new ArrayList<Fragment>();

	public CustomFragmentManager(Context context, FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
	}

	public FragmentManager getFragmentManager() {
		return mFragmentManager;
	}

	public void insertFragmentToActivity(int containerId, Fragment fragment, boolean addToBackStack, String tag) {
		insertFragmentToActivity(containerId, fragment, addToBackStack, tag, false);
	}

	/**
	 * Shows fragment in place of the container's, on the back stack or not.
	 */
	public void insertFragmentToActivity(int containerId, Fragment fragment, boolean addToBackStack, String tag,
			boolean allowStateLoss) {
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(containerId, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
			mStackedFragments.add(fragment);
		}
		if (allowStateLoss) {
			// Allows committing after the activity's state is saved, when commit would throw.
			transaction.commitAllowingStateLoss();
		} else {
			transaction.commit();
		}
	}

	public int getBackStackEntryCount() {
		return mFragmentManager.getBackStackEntryCount();
	}

	/** Pops the last entry at once. */
	public void popBackStack() {
		// The list shrinks only when the manager actually popped an entry.
		if (mFragmentManager.popBackStackImmediate() && !mStackedFragments.isEmpty()) {
			mStackedFragments.remove(mStackedFragments.size() - 1);
		}
	}

	/** @return the fragment of the back stack's top entry, or null */
	public Fragment getLastStackedFragment() {
		return mStackedFragments.isEmpty() ? null : mStackedFragments.get(mStackedFragments.size() - 1);
	}

	/** Pops every entry. */
	public void clearBackstack() {
		if (mFragmentManager.getBackStackEntryCount() > 0) {
			// Popping inclusively back to the first entry's id removes every entry.
			mFragmentManager.popBackStackImmediate(mFragmentManager.getBackStackEntryAt(0).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		mStackedFragments.clear();
	}
}
