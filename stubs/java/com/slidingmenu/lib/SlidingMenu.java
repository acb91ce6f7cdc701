/* Stand-in for the SlidingMenu library (not served by any registry): a menu view behind a content
 * view; showing the menu slides the content aside by the behind width. Touch modes are kept as set;
 * the menu opens and closes through toggle, showMenu and showContent. */
package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private View mMenu;
	private View mContent;
	private int mBehindWidth = -1;
	private int mTouchModeAbove = SLIDING_WINDOW;
	private int mTouchModeBehind = SLIDING_WINDOW;
	private boolean mFadeEnabled = true;
	private boolean mMenuShowing;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		mMenu.setVisibility(mMenuShowing ? VISIBLE : GONE);
		addView(mMenu, 0, new LayoutParams(behindWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mContent.setTranslationX(mMenuShowing ? behindWidth() : 0);
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		if (mMenu != null) {
			mMenu.getLayoutParams().width = width;
			mMenu.requestLayout();
		}
	}

	/** The width set, else four fifths of the screen. */
	private int behindWidth() {
		return mBehindWidth > 0 ? mBehindWidth : getResources().getDisplayMetrics().widthPixels * 4 / 5;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setTouchModeBehind(int mode) {
		mTouchModeBehind = mode;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		show(true);
		if (mOpenedListener != null) {
			mOpenedListener.onOpened();
		}
	}

	public void showContent() {
		show(false);
		if (mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	private void show(boolean menu) {
		mMenuShowing = menu;
		if (mMenu != null) {
			mMenu.setVisibility(menu ? VISIBLE : GONE);
		}
		if (mContent != null) {
			mContent.setTranslationX(menu ? behindWidth() : 0);
			mContent.setAlpha(menu && mFadeEnabled ? 0.6f : 1f);
		}
	}
}
