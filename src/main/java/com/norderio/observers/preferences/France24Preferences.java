/*
 * Keeps a contribution counter for each Twitter user in the default shared preferences, under a
 * key made from the signed-in user's name. When no user is signed in, increments do nothing and
 * the count reads 0.
 */
package com.norderio.observers.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.toolbox.social.twitter.TwitterManager;
import com.android.toolbox.social.twitter.TwitterUser;

public class France24Preferences {

	/**
	 * Reads the current count, adds one and writes it back with a synchronous commit.
	 */
	public static void increaseContributionsCount(Context context) {
		String prefKey = prefKeyContributions();
		if (prefKey != null) {
			getPreferences(context).edit()
			.putInt(prefKey, getContributionsCount(context) + 1)
			.commit();
		}
	}
	
	public static int getContributionsCount(Context context) {
		
		String prefKey = prefKeyContributions();
		if (prefKey != null) {
			return getPreferences(context).getInt(prefKey, 0);
		}
		
		return 0;
	}
	
	/**
	 * For a user name x the key is "x_contributions"; null means no user is signed in, and both
	 * public methods test for it.
	 */
	private static String prefKeyContributions() {
		TwitterUser user = TwitterManager.getInstance().getUser();
		if (user != null) {
			return user.getName() + "_contributions";
		}
		return null;
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
