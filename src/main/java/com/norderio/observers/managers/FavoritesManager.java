/*
 * Keeps one shared preferences store, built on the name "favorites" and a NewsManager; initialize
 * must run before getInstance.
 */
package com.norderio.observers.managers;

import android.content.Context;

import com.norderio.observers.preferences.NewsItemPreferences;

public class FavoritesManager extends NewsItemPreferences {
	
	private static FavoritesManager instance;
	
	private FavoritesManager(Context context,NewsManager newsManager) {
		super(context,newsManager,"favorites");
	}
	
	public static void initialize(Context context,NewsManager newsManager) {
		// Each call replaces the earlier instance.
		instance = new FavoritesManager(context,newsManager);
	}
	
	
	/*
	 * Get the Manager instance 
	 */
	public static FavoritesManager getInstance() {
		if(instance==null) {
			// Thrown while initialize has not yet run.
			throw new IllegalStateException();
		}
		return instance;
	}
}
