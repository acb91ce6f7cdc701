/*
 * A click listener fixed to one row position at construction; a rebound row needs a new instance
 * to report its new position.
 */
package com.android.toolbox.listeners;

import android.view.View;

/**
 * A click listener for a list row that passes the row's position on.
 */
public class OnCustomClickListener implements View.OnClickListener {

	private final OnCustomClickListenerInterface mCallback;
	private final int mPosition;

	public OnCustomClickListener(OnCustomClickListenerInterface callback, int position) {
		mCallback = callback;
		mPosition = position;
	}

	@Override
	public void onClick(View v) {
		// With a null callback, clicks are ignored.
		if (mCallback != null) {
			mCallback.OnCustomClick(v, mPosition);
		}
	}
}
