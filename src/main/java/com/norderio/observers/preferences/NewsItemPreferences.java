/*
 * Stores a list of news items as one JSON array string under a key the caller chooses, in the
 * default shared preferences. Each instance loads its list when constructed and passes those items
 * to the given NewsManager. It then rewrites the whole array after every add, remove or clear.
 * Membership is decided by item id. Every instance method locks on the instance, so toggle's
 * nested calls re-enter the same monitor.
 */
package com.norderio.observers.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.toolbox.Log;
import com.norderio.observers.json.NewsItemJsonConverter;
import com.norderio.observers.managers.NewsManager;
import com.norderio.observers.models.NewsItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONException;

public class NewsItemPreferences {

	private static final String TAG = "NewsItemPreferences";
	
	private final Context context;
	private final NewsManager newsManager;
	private final String prefName;
	
	/**
	 * In-memory copy of what is stored; getAll returns a copy, never this list itself.
	 */
	private List<NewsItem> newsItems;
	
	public NewsItemPreferences(Context context, NewsManager newsManager, String prefName) {
		this.context = context;
		this.newsManager = newsManager;
		this.prefName = prefName;
		// Loading here means the list is never null once the constructor returns.
		load();
	}
	
	/**
	 * If any item's conversion throws JSONException, nothing is written and the previously stored
	 * string stays.
	 */
	public static void saveAll(Context context, String prefName, List<NewsItem> newsItems) {
		try {
			JSONArray jsonFavorites = new JSONArray();
			for (Iterator<NewsItem> iterator = newsItems.iterator(); iterator.hasNext();) {
				NewsItem newsItem = iterator.next();
				jsonFavorites.put(NewsItemJsonConverter.toJson(newsItem));
			}
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			preferences.edit().putString(prefName, jsonFavorites.toString()).commit();
			
		} catch (JSONException e) {
			Log.e(TAG, "Failed to save favorites", e);
		}
	}
	
	/**
	 * Returns an empty list when the key is absent. If parsing fails partway, the items parsed
	 * before the failure are still returned.
	 */
	public static List<NewsItem> loadAll(Context context, String prefName) {
		List<NewsItem> newsItems = new ArrayList<NewsItem>();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String jsonFavoritesString = preferences.getString(prefName, null);
		if (jsonFavoritesString != null) {
			try {
				JSONArray jsonFavorites = new JSONArray(jsonFavoritesString);
				for (int i=0; i<jsonFavorites.length(); ++i) {
					newsItems.add(NewsItemJsonConverter.fromJson(jsonFavorites.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Log.e(TAG, "Failed to load favorites", e);
			}
		}
		
		return newsItems;
	}
	
	private synchronized void load() {
		newsItems = NewsItemPreferences.loadAll(context, prefName);
		newsManager.addAll(newsItems);
	}
	
	private synchronized void save() {
		NewsItemPreferences.saveAll(context, prefName, newsItems);
	}
	
	/**
	 * An item whose id is already present is ignored, and storage is rewritten only when the list
	 * changes.
	 */
	public synchronized void add(NewsItem newsItem) {
		if (!isFavorite(newsItem)) {
			newsItems.add(newsItem);
			save();
		}
	}
	
	public synchronized void remove(NewsItem newsItem) {
		if (isFavorite(newsItem)) {
			// Only the first entry with a matching id is removed; the isFavorite check means one
			// exists.
			for (int i = 0; i < newsItems.size(); i++) {
				if (newsItem.getId() == newsItems.get(i).getId()) {
					newsItems.remove(i);
					break;
				}
			}
			save();
		}
	}
	
	public synchronized boolean isFavorite(NewsItem newsItem) {
		Iterator<NewsItem> iterator = newsItems.iterator();
		while (iterator.hasNext()) {
			NewsItem favorite = iterator.next();
			if (favorite.getId() == newsItem.getId()) {
				Log.i(TAG, "isFavorite!");
				return true;
			}
		}
		Log.i(TAG, "not favorite");
		return false;
	}
	
	public synchronized void toggle(NewsItem newsItem) {
		if (isFavorite(newsItem)) {
			remove(newsItem);
		} else {
			add(newsItem);
		}
	}
	
	public synchronized List<NewsItem> getAll() {
		return new ArrayList<NewsItem>(newsItems);
	}
	
	public synchronized int getCount() {
		return newsItems.size();
	}
	
	public synchronized void clear() {
		newsItems.clear();
		save();
	}
	
}
