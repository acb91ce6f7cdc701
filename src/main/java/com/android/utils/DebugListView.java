/*
 * A ListView that logs a warning with a new exception's stack trace on each setVisibility call, so
 * the log shows who changed the list's visibility.
 */
package com.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.android.toolbox.Log;

public class DebugListView extends ListView {
	private static final String TAG = "DebugListView";
	
	public DebugListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DebugListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DebugListView(Context context) {
		super(context);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		Log.w(TAG, "Set visibility to " + visibility, new Exception());
	}

}
