/*
 * Static helpers that get the input method manager from the view's context to show or hide the
 * soft keyboard; null views are ignored.
 */
package com.android.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a view.
 */
public final class KeyboardUtils {

	private KeyboardUtils() {
	}

	public static void showKeyboard(View view) {
		if (view != null) {
			// Focus comes first, since the keyboard is shown for the focused view.
			view.requestFocus();
			manager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideKeyboard(View view) {
		if (view != null) {
			manager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private static InputMethodManager manager(View view) {
		return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
