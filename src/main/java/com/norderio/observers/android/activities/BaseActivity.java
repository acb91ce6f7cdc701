/*
 * Base activity for the app's screens. onCreate builds the fragment-manager wrapper and gets the
 * ActionBarSherlock action bar. The dialog helpers then show or remove dialog fragments by tag
 * through that wrapper, so they must run after onCreate. popupError uses the TAG_DIALOG tag and
 * popupProgressDialog uses TAG_PROGRESS, and dismissDialogIfPossiblebyTag removes whichever dialog
 * holds a given tag. The options-menu callbacks only log and report that no menu is handled.
 */
package com.norderio.observers.android.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.toolbox.Log;
import com.android.toolbox.managers.CustomFragmentManager;
import com.android.toolbox.thread.PausableHandler;
import com.norderio.observers.android.fragments.DialogAlertFragment;
import com.norderio.observers.android.fragments.DialogProgressFragment;

public abstract class BaseActivity extends SherlockFragmentActivity {

	public final static String TAG_DIALOG = "dialog";
	public final static String TAG_PROGRESS = "progress";

	/**
	 * Static, so every subclass instance writes the same field; it holds the simple class name of
	 * the most recently created activity.
	 */
	protected static String TAG;
	protected PausableHandler mHandler;
	protected CustomFragmentManager mCustomFragmentManager;

	protected ActionBarSherlock mSherlock;
	protected ActionBar mActionBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = this.getClass().getSimpleName();
		mCustomFragmentManager = new CustomFragmentManager(
				getApplicationContext(), getSupportFragmentManager());
		mSherlock = getSherlock();
		mActionBar = mSherlock.getActionBar();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.e(TAG, "onCreateOptionsMenu");
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.e(TAG, "onPrepareOptionsMenu");
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.e(TAG, "onOptionsItemSelected");
		return false;
	}

	public PausableHandler getHandler() {
		return mHandler;
	}

	/**
	 * A resource id of 0 or below leaves out the title or the OK button. The dialog is added under
	 * TAG_DIALOG, so dismissDialogIfPossiblebyTag(TAG_DIALOG) can remove it later.
	 */
	public DialogAlertFragment popupError(String _pString,
			final int _pTitleIdRessource, final int _pButtonIdRessouce) {
		DialogAlertFragment frag = new DialogAlertFragment();
		if (_pTitleIdRessource > 0) {
			frag.setTitle(getString(_pTitleIdRessource));
		}
		frag.setDescription(_pString);
		if (_pButtonIdRessouce > 0) {
			frag.setOkButton(getString(_pButtonIdRessouce),
					new DialogAlertFragment.OnClickListener() {
						@Override
						public void onClick(DialogFragment _pDialogFrg,
								int selectedIndex) {

						}
					});
		}

		frag.show(mCustomFragmentManager.getFragmentManager(),
				TAG_DIALOG);
		return frag;
	}

	public void popupProgressDialog() {
		Fragment prev = mCustomFragmentManager.getFragmentManager()
				.findFragmentByTag(TAG_PROGRESS);
		// At most one progress dialog is attached at a time, so a second call while one is shown
		// does nothing. The user cannot cancel it, so it has to be dismissed by tag.
		if (prev == null) {
			DialogProgressFragment progressFragment = new DialogProgressFragment();
			progressFragment.setCancelable(false);

			progressFragment.show(mCustomFragmentManager.getFragmentManager(),
					TAG_PROGRESS);
			// added at once, so the next call finds it
			mCustomFragmentManager.getFragmentManager().executePendingTransactions();
		}
	}

	public void dismissDialogIfPossiblebyTag(String tag) {

		// Dismissal allows state loss, so it still works after the activity state is saved. Any
		// exception, such as the tag being held by a fragment that is not a DialogFragment, is
		// printed and ignored.
		try {
			Fragment prev = mCustomFragmentManager.getFragmentManager()
					.findFragmentByTag(tag);
			if (prev != null) {
				((DialogFragment) mCustomFragmentManager.getFragmentManager()
						.findFragmentByTag(tag)).dismissAllowingStateLoss();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public CustomFragmentManager getCustomFragmentManager() {
		return mCustomFragmentManager;
	}
}
