/* Stand-in: the BuildConfig that the Android build tools generate for ActionBarSherlock 4.4.0 and aapt does not. */
package com.actionbarsherlock;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
