/*
 * A handler that, while paused, keeps copies of dispatched messages and resends them on resume,
 * behind anything already queued.
 */
package com.android.toolbox.thread;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * A handler that holds the messages it gets while paused and handles them on resume.
 */
public class PausableHandler extends Handler {

	private boolean mPaused;
	private final ArrayList<Message> mHeld = new ArrayList<Message>();

	@Override
	public void dispatchMessage(Message msg) {
		if (mPaused) {
			// Copied because the looper recycles the original once dispatch returns.
			mHeld.add(Message.obtain(msg));
		} else {
			super.dispatchMessage(msg);
		}
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		for (Message msg : new ArrayList<Message>(mHeld)) {
			sendMessage(msg);
		}
		mHeld.clear();
	}
}
