/*
 * Hosts the main screen: six content fragments registered as action-bar tabs in a TabHolder, one
 * main frame showing the chosen fragment, and a sliding side menu whose list selects tabs.
 * selectTabIndex routes each switch to onTabSelected for a new tab or to onTabReselected for the
 * current one. Detail screens such as articles and web pages are pushed on top of the tab's
 * fragment. onBackPressed unwinds that stack and reselects the tab of the fragment it returns to,
 * setting mIsBackStacking so onTabSelected does not insert it again.
 */
package com.norderio.observers.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.toolbox.Log;
import com.android.toolbox.ToolBox;
import com.android.toolbox.managers.CustomFragmentManager;
import com.android.toolbox.social.twitter.TwitterManager;
import com.android.utils.PhotoUtils;
import com.android.utils.TabHolder;
import com.android.utils.TabTag;
import com.norderio.observers.R;
import com.norderio.observers.android.fragments.AboutFragment;
import com.norderio.observers.android.fragments.AbstractFragment;
import com.norderio.observers.android.fragments.ArticleFragment;
import com.norderio.observers.android.fragments.ContributeFragment;
import com.norderio.observers.android.fragments.DialogAlertFragment;
import com.norderio.observers.android.fragments.FavoriteFragment;
import com.norderio.observers.android.fragments.HomeFragment;
import com.norderio.observers.android.fragments.ProfileFragment;
import com.norderio.observers.android.fragments.SlidingMenuListFragment;
import com.norderio.observers.android.fragments.SlidingMenuListFragment.onItemSlidingMenuClickListener;
import com.norderio.observers.android.fragments.VideosFragment;
import com.norderio.observers.android.fragments.WebviewFragment;
import com.norderio.observers.managers.NewsManager;
import com.norderio.observers.models.VideoNewsItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.OnClosedListener;
import com.slidingmenu.lib.SlidingMenu.OnOpenedListener;

public class MainActivity extends BaseActivity implements TabListener,
		onItemSlidingMenuClickListener, OnOpenedListener, OnClosedListener {

	/**
	 * Intent extra. When it is true and NewsManager has no news data, onCreate sends the user back
	 * to SplashActivity.
	 */
	public static final String EXTRA_ONLINE = "online";

	private SlidingMenuListFragment mFragmentSlidingMenu;
	public static final int ID_FRAMELAYOUT_MAIN = R.id.framelayout_activity_main;
	public static final int ID_FRAMELAYOUT_BEHIND_VIEW_PHONE = R.id.frame;

	public static final int TAB_HOME = 0;
	public static final int TAB_PROFILE = 1;
	public static final int TAB_VIDEOS = 2;
	public static final int TAB_FAVORITES = 3;
	public static final int TAB_CONTRIBUTE = 4;
	public static final int TAB_ABOUT = 5;

	private TabHolder mTabHolder;
	private View mSlidingAboveView;
	private View mSlidingBehindView;
	/**
	 * A plain Handler, separate from the PausableHandler field of BaseActivity; only
	 * revertToCurrentTab posts to it.
	 */
	private Handler mHandler;

	/**
	 * Same values as the BaseActivity constants, so the inherited dialog helpers and this class
	 * look up the same tags.
	 */
	public final static String TAG_DIALOG = "dialog";
	public final static String TAG_PROGRESS = "progress";
	/**
	 * Set by openImageIntent and cleared once onActivityResult has delivered a picture to it.
	 */
	private OnImageLoadedListener imageLoadedListener;
	private static final int PICTURE_REQUEST_CODE = 1;

	private boolean mIsPhone = false;
	/**
	 * Tab id of the selected tab. -1 means no tab is selected yet, so the first selectTabIndex
	 * call goes to onTabSelected.
	 */
	private int mCurrentTab = -1;

	/**
	 * True only while onBackPressed selects a tab. It tells onTabSelected to update the title and
	 * the menu check without inserting the fragment that popping the stack already brought back.
	 */
	private boolean mIsBackStacking = false;
	private SlidingMenu menu;

	/**
	 * Registers the fragment in mTabHolder under tabId and adds its tab to the action bar with
	 * this activity as listener. A stringResource of 0 leaves the tab without text, as for the
	 * home tab.
	 */
	private Tab addTabFragment(int tabId, Fragment fragment, int stringResource) {

		ActionBar.Tab tab = mActionBar.newTab().setTabListener(this);

		if (stringResource != 0)
			tab.setText(stringResource);

		mTabHolder.addTab(tabId, tab, fragment);
		mActionBar.addTab(tab);
		return tab;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = this.getClass().getSimpleName();
		Log.w(TAG, "onCreate");
		mHandler = new Handler();
		mCustomFragmentManager = new CustomFragmentManager(
				getApplicationContext(), getSupportFragmentManager());

		mIsPhone = ToolBox.isPhone(getApplicationContext());
		ToolBox.setDefaultOrientation(this);

		mTabHolder = new TabHolder();

		// Tabs
		addTabFragment(TAB_HOME, new HomeFragment(), 0);
		addTabFragment(TAB_PROFILE, new ProfileFragment(),
				R.string.menu_profile_txt);
		addTabFragment(TAB_VIDEOS, new VideosFragment(),
				R.string.menu_videos_txt);
		addTabFragment(TAB_FAVORITES, new FavoriteFragment(),
				R.string.menu_favourites_txt);
		addTabFragment(TAB_CONTRIBUTE, new ContributeFragment(),
				R.string.menu_contribute_txt);
		addTabFragment(TAB_ABOUT, new AboutFragment(), R.string.menu_about_txt);

		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSlidingAboveView = inflate.inflate(R.layout.activity_main, null);
		mSlidingBehindView = inflate.inflate(R.layout.frame, null);
		// On tablets the menu slides with the content touch mode and gets a fixed behind width of
		// 300, while the phone branch slides the whole window and shows a title. Both branches put
		// the menu list fragment in the behind frame and run the transaction at once, so it is
		// attached before any tab selection tries to check its row.
		if (!mIsPhone) {

			mActionBar.setLogo(getResources().getDrawable(R.drawable.menu));
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);

			mSherlock.setContentView(R.layout.sliding_menu);
			menu = (SlidingMenu) findViewById(R.id.slidingmenu);

			menu.setTouchModeAbove(SlidingMenu.SLIDING_CONTENT);
			menu.setTouchModeBehind(SlidingMenu.SLIDING_WINDOW);
			menu.setFadeEnabled(false);

			menu.setOnClosedListener(this);
			menu.setOnOpenedListener(this);

			menu.setContent(mSlidingAboveView);
			menu.setMenu(mSlidingBehindView);
			menu.setBehindWidth(300);

			mFragmentSlidingMenu = new SlidingMenuListFragment();
			mCustomFragmentManager.insertFragmentToActivity(
					ID_FRAMELAYOUT_BEHIND_VIEW_PHONE,
					mFragmentSlidingMenu, false, null);
			mCustomFragmentManager.getFragmentManager()
					.executePendingTransactions();

		} else {
			mActionBar.setLogo(getResources().getDrawable(R.drawable.menu));
			mActionBar.setTitle(getString(R.string.menu_accueil_txt));
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayUseLogoEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayShowCustomEnabled(true);

			mSherlock.setContentView(R.layout.sliding_menu);
			menu = (SlidingMenu) findViewById(R.id.slidingmenu);

			menu.setTouchModeAbove(SlidingMenu.SLIDING_WINDOW);
			menu.setFadeEnabled(false);
			menu.setContent(mSlidingAboveView);
			menu.setMenu(mSlidingBehindView);

			mFragmentSlidingMenu = new SlidingMenuListFragment();
			mCustomFragmentManager.insertFragmentToActivity(
					ID_FRAMELAYOUT_BEHIND_VIEW_PHONE,
					mFragmentSlidingMenu, false, null);
			mCustomFragmentManager.getFragmentManager()
					.executePendingTransactions();

		}

		// If the activity was launched as online but no news is loaded, it restarts the splash
		// flow and finishes this activity.
		if (!NewsManager.getInstance().gotNewsData()
				&& getIntent().getBooleanExtra(EXTRA_ONLINE, false)) {

			restartSplashActivity();
			finish();
		}
		// A new instance starts at -1, so this opens the home tab unless a tab was already
		// selected during setup.
		if (mCurrentTab > -1) {
			selectTabIndex(mCurrentTab);
		} else {
			selectTabIndex(TAB_HOME);
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the views found by id already exist when the window is rebuilt.
		setSlidingScrollBarEnabled(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The Twitter sign-in page leads back here, to its callback URL (see the manifest).
		if (intent.getData() != null) {
			TwitterManager.getInstance().completeLogin(intent.getData().getQueryParameter("oauth_verifier"));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(TAG, "[onConfigurationChanged]");
		// Reapplies the tablet behind width of 300 from onCreate after the configuration change.
		if (!mIsPhone) {
			menu.setBehindWidth(300);
		}
	}

	/**
	 * Rebuilds the window so the action bar slides with the content. The decor view's first child
	 * (the action bar container) is moved into a vertical LinearLayout above a RelativeLayout that
	 * holds the main frame and its shadow. That layout becomes the sliding menu content, and the
	 * menu itself is placed in the decor view. Each view is first removed from its old parent,
	 * because a View can have only one parent and addView throws otherwise. Passing false does
	 * nothing.
	 */
	@SuppressLint("NewApi")
	public void setSlidingScrollBarEnabled(boolean slideScrollBarWithMenu) {
		if (slideScrollBarWithMenu && menu != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				menu.setFitsSystemWindows(true);

			ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			ViewGroup actionbar = (ViewGroup) decor.getChildAt(0);
			View fragment = findViewById(R.id.framelayout_activity_main);
			View shadow = findViewById(R.id.shadow);

			decor.removeView(actionbar);
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
				linearLayout.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A negative bottom margin makes the content overlap the action bar: -18 dip on phones
			// and -16 dip otherwise, converted to pixels. At density 2.0, -18 dip gives -36 px.
			int marginInPixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, mIsPhone ? -18 : -16,
					getResources().getDisplayMetrics());
			params.setMargins(0, 0, 0, marginInPixels);
			linearLayout.addView(actionbar, params);

			ViewGroup fragmentParent = (ViewGroup) fragment.getParent();
			if (fragmentParent != null)
				fragmentParent.removeView(fragment);
			RelativeLayout relativeLayout = new RelativeLayout(this);
			relativeLayout.addView(fragment,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ViewGroup shadowParent = (ViewGroup) shadow.getParent();
			if (shadowParent != null)
				shadowParent.removeView(shadow);
			relativeLayout.addView(shadow, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			linearLayout.addView(relativeLayout,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			menu.setContent(linearLayout);
			ViewGroup menuParent = (ViewGroup) menu.getParent();
			if (menuParent != null)
				menuParent.removeView(menu);
			decor.addView(menu);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so the menu is displayed, although the base call adds nothing and returns
		// false.
		super.onCreateOptionsMenu(menu);
		Log.e(TAG, "onCreateOptionsMenu sherlock");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Only the home/logo button is handled, and it toggles the sliding menu; any other item
		// reports false.
		switch (item.getItemId()) {
		case android.R.id.home:
			Log.e(TAG, "onOptionsItemSelected home |  actionBarHeight "
					+ mActionBar.getHeight());
			menu.toggle();
			result = true;
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press of MENU toggles the sliding menu. Repeats, other keys, or a null
		// menu fall through to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			switch (keyCode) {

			case KeyEvent.KEYCODE_MENU: {
				if (menu != null) {
					menu.toggle();
					return true;
				}
			}
				break;

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// SLIDING MENU
	@Override
	public void onItemSlidingMenuClick(int position) {
		// selectTabIndex always returns true, so on phones a menu click always closes the menu and
		// shows the content.
		boolean handled = selectTabIndex(position);
		if (handled) {
			if (menu != null) {
				if (mIsPhone)
					menu.showContent();
			}
		}
	}

	private void refreshVisibleMenuItems() {

	}

	@Override
	public void onBackPressed() {

		// Checks run in this order. An open menu on a phone is closed first. With more than one
		// back-stack entry, the stack is unwound. Otherwise a non-home tab goes to home, and the
		// home tab finishes the activity.
		if (mIsPhone && menu.isMenuShowing()) {
			menu.showContent();
		} else if (mCustomFragmentManager.getBackStackEntryCount() > 1) {
			Fragment currentFragment = getCurrentMainFragment();
			if (currentFragment != null) {
				if (currentFragment instanceof AbstractFragment) {
					AbstractFragment mainF = (AbstractFragment) currentFragment;

					// A fragment whose goBack returns true has handled the press itself, so the
					// stack is left alone.
					if (mainF.goBack() == false) {
						mCustomFragmentManager.popBackStack();
						Fragment lastStackedFragment = mCustomFragmentManager
								.getLastStackedFragment();
						if (lastStackedFragment != null) {

							Log.e(TAG, "lastStackedFragment is "
									+ lastStackedFragment.getClass()
											.getSimpleName());
							// Tabs are matched to fragments by hash code. Example: on the videos
							// tab (id 2), showNews pushes an article. Back pops it, the last
							// stacked fragment is the VideosFragment, and its tab id 2 equals
							// mCurrentTab, so no tab is reselected.
							int fragmentHashCode = lastStackedFragment
									.hashCode();
							// selectTab
							Tab lastTab = mTabHolder
									.getTabByFragment(fragmentHashCode);
							if (lastTab != null) {

								TabTag tag = (TabTag) lastTab.getTag();
								int newPosition = tag.getId();
								int currentPosition = mCurrentTab;

								Log.e(TAG, "onBackPressed : lastTab("
										+ lastTab.getText() + ") was "
										+ newPosition + " selectedTab is "
										+ currentPosition);
								// Reselects a tab only if it differs from the current one and is
								// still in the action bar (position not -1). mIsBackStacking is
								// set so the restored fragment is not inserted again.
								if (newPosition != currentPosition
										&& lastTab.getPosition() != -1) {
									mIsBackStacking = true;
									selectTabIndex(newPosition);
									mIsBackStacking = false;
								}
							}

						}

					}
				} else {
					// A fragment that is not an AbstractFragment is popped without syncing the
					// selected tab.
					mCustomFragmentManager.popBackStack();
				}
				refreshVisibleMenuItems();
			}

		} else {
			Fragment currentFragment = getCurrentMainFragment();
			Log.e(TAG, "should come back to home");
			if (currentFragment instanceof HomeFragment) {
				askToQuit();

			} else {
				selectTabIndex(TAB_HOME);
			}
		}

	}

	/**
	 * The fragment currently in the main frame, or null if none is attached.
	 */
	public Fragment getCurrentMainFragment() {
		return mCustomFragmentManager.getFragmentManager()
				.findFragmentById(ID_FRAMELAYOUT_MAIN);
	}

	public int getSelectedTabIndex() {
		return mCurrentTab;
	}

	public boolean getIsPhone() {
		return mIsPhone;
	}

	/**
	 * From Honeycomb on, CLEAR_TASK with NEW_TASK drops the whole task before the splash opens. On
	 * older versions CLEAR_TOP is used and this activity finishes itself. Exceptions from running
	 * pending fragment transactions are printed and ignored.
	 */
	public void restartSplashActivity() {
		Intent entryIntent = new Intent(this, SplashActivity.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			entryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			entryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			entryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
		}
		startActivity(entryIntent);

		try {
			mCustomFragmentManager.getFragmentManager()
					.executePendingTransactions();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showActionBar() {
		mActionBar.show();

	}

	public void hideActionBar() {
		mActionBar.hide();
	}

	/**
	 * The transactions begun here are only passed to the listener methods, which work through
	 * mCustomFragmentManager instead. The method returns true in every case.
	 */
	public boolean selectTabIndex(int position) {

		ActionBar.Tab selectedTab = mTabHolder.getTabByPosition(position);
		Log.i(TAG, "selectTabIndex | mCurrentTab " + mCurrentTab + " vs "
				+ position);
		if (mCurrentTab != position)
			onTabSelected(selectedTab, mCustomFragmentManager
					.getFragmentManager().beginTransaction());
		else
			onTabReselected(selectedTab, mCustomFragmentManager
					.getFragmentManager().beginTransaction());
		return true;

	}

	/**
	 * Tablet only. It posts selectTabIndex(mCurrentTab) to run after the current event; because
	 * the position equals mCurrentTab, the call reaches onTabReselected.
	 */
	public void revertToCurrentTab() {

		if (!mIsPhone) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					selectTabIndex(mCurrentTab);
				}
			}, 0);
		}

	}

	@Override
	public void onTabSelected(final Tab tab, FragmentTransaction fragmentTransaction) {
		// The tab's TabTag id, not its action-bar position, decides the selection. Selecting the
		// current id again does nothing here.
		final TabTag tag = (TabTag) tab.getTag();
		int position = tag.getId();
		Log.v(TAG, "onTabSelected | position " + position + " name:"
				+ tab.getText());
		if (mCurrentTab != position) {
			
			AbstractFragment fragmentToShow = (AbstractFragment) (tag.getFragment());

			if (fragmentToShow != null) {

				// Outside back navigation, switching tabs empties the back stack before inserting
				// the tab's fragment. The insert runs at once so getCurrentMainFragment sees it.
				if (!mIsBackStacking) {
					if (mCustomFragmentManager.getBackStackEntryCount() > 0) {

						Log.i(TAG, "reverting to initial state (inclusive)");
						mCustomFragmentManager.clearBackstack();
					}

					mCustomFragmentManager.insertFragmentToActivity(
							ID_FRAMELAYOUT_MAIN, fragmentToShow, true, null);
					mCustomFragmentManager.getFragmentManager()
							.executePendingTransactions();
				}

				// The title, mCurrentTab and the checked sliding-menu row are updated even while
				// back-stacking. The row is checked only once the list fragment is attached.
				if (position != -1) {
					mActionBar.setTitle(tab.getText());
					mCurrentTab = position;

					Log.e(TAG, "mCurrentTab is now " + mCurrentTab);

					if (mFragmentSlidingMenu != null
							&& mFragmentSlidingMenu.isAdded()) {
						mFragmentSlidingMenu.setItemChecked(mCurrentTab);

					}

					Log.e(TAG, "slidingMenuItemChecked is " + mCurrentTab);
				}
			} else {
				// A tab without a fragment cannot be shown, so the action-bar selection is moved
				// back to the current tab.
				Log.v(TAG,
						"onTabSelected | disabled Tab selected : reverting to last selected tab at positon"
								+ mCurrentTab);

				revertToCurrentTab();
			}

		}

	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
		Log.v(TAG, "onTabUnSelected | position " + tab.getPosition());
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
		// Uses the action-bar position here, unlike onTabSelected. Only the home tab reacts:
		// unless home is already shown with at most one back-stack entry, the stack is cleared and
		// the home fragment is inserted again.
		Log.v(TAG, "onTabReSelected | position " + tab.getPosition());
		int position = tab.getPosition();
		switch (position) {
		case TAB_HOME: {

			if (mCustomFragmentManager.getBackStackEntryCount() <= 1
					&& getCurrentMainFragment() instanceof HomeFragment) {
			} else {
				TabTag tag = (TabTag) mTabHolder.getTabByPosition(TAB_HOME)
						.getTag();
				AbstractFragment homeFragment = (AbstractFragment) tag
						.getFragment();
				mCustomFragmentManager.clearBackstack();
				mCustomFragmentManager.insertFragmentToActivity(
						ID_FRAMELAYOUT_MAIN, homeFragment, true, null);
				mCustomFragmentManager.getFragmentManager()
						.executePendingTransactions();
			}

			break;
		}
		}
	}

	/**
	 * Finishes at once, without asking.
	 */
	private void askToQuit() {

		finish();
	}

	/**
	 * Error popup titled with the app name and showing an OK button.
	 */
	public DialogAlertFragment popupError(String _pString) {
		return super.popupError(_pString, R.string.app_name,
				R.string.ok_txt);

	}

	/**
	 * Pushes an article screen under the actionArticleDetail tag, passing the id as the articleId
	 * argument.
	 */
	public void showNews(long id) {
		Log.e(TAG, "article id:" + id + " clicked");

		ArticleFragment articleFragment = new ArticleFragment();
		Bundle args = new Bundle();
		args.putLong("articleId", id);
		articleFragment.setArguments(args);

		mCustomFragmentManager.insertFragmentToActivity(ID_FRAMELAYOUT_MAIN,
				articleFragment, true, "actionArticleDetail",
				true);
	}

	/**
	 * Pushes a web view that reads its address from the EXTRA_URL argument.
	 */
	public void showWebView(String url) {
		WebviewFragment webviewFragment = new WebviewFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_URL", url);
		webviewFragment.setArguments(args);
		mCustomFragmentManager.insertFragmentToActivity(ID_FRAMELAYOUT_MAIN,
				webviewFragment, true, "actionWebview");

	}

	public void showVideos(long id) {
		Log.e(TAG, "video id:" + id + " clicked");

		VideoNewsItem video = NewsManager.getInstance().getVideosById(id);
		if (video != null && video.getStreamUrl() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(video.getStreamUrl()), "video/*");
			startActivity(intent);
		}

	}

	public interface OnImageLoadedListener {
		public void onImageLoaded(Uri selectedImage);

	}

	/**
	 * The listener is kept until a successful PICTURE_REQUEST_CODE result reaches
	 * onActivityResult.
	 */
	public void openImageIntent(OnImageLoadedListener imageLoadedListener) {
		this.imageLoadedListener = imageLoadedListener;
		Intent photoIntent = PhotoUtils.createImageIntent(this);

		startActivityForResult(photoIntent, PICTURE_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		// A successful pick is delivered once to the stored listener, which is then cleared. If no
		// listener is stored, the method returns before the result is forwarded below.
		if(requestCode == PICTURE_REQUEST_CODE && resultCode == RESULT_OK){
			if (requestCode == PICTURE_REQUEST_CODE) {
				if (imageLoadedListener == null)
					return;

			
				Uri  selectedImageUri = PhotoUtils.getImageUri(data);

				imageLoadedListener.onImageLoaded(selectedImageUri);
				imageLoadedListener = null;
			}
		}
	
		// search for articleFragment
		if (requestCode == PICTURE_REQUEST_CODE) {
			Fragment frag = getCurrentMainFragment();
			if (frag != null && frag instanceof ArticleFragment) {
				((ArticleFragment) frag).onActivityResult(requestCode,
						resultCode, data);
			}
		}
	}

	@Override
	public void onOpened() {
	}

	@Override
	public void onClosed() {

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

}
