/*
 * Static wrappers over android.util.Log at each level that turn a null message into the text
 * "null" before logging; err, out and printStackTrace log under the fixed "ToolBox" tag.
 */
package com.android.toolbox;

/**
 * The toolbox's log: android.util.Log under the same names, plus plain messages under the
 * "ToolBox" tag.
 */
public final class Log {

	private static final String TAG = "ToolBox";

	/**
	 * Private constructor, as only the static methods are used.
	 */
	private Log() {
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, String.valueOf(msg), tr);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, String.valueOf(msg), tr);
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg, Throwable tr) {
		android.util.Log.v(tag, String.valueOf(msg), tr);
	}

	/** An error message with no tag of its own. */
	public static void err(String msg) {
		e(TAG, msg);
	}

	/** An information message with no tag of its own. */
	public static void out(String msg) {
		// Goes through i, so the same null handling applies.
		i(TAG, msg);
	}

	public static void printStackTrace(Exception ex) {
		// The exception's message may be null; it is then logged as "null" with the trace
		// attached.
		e(TAG, ex.getMessage(), ex);
	}
}
