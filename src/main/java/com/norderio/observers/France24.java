/*
 * Application class: onCreate stores itself in sInstance, then sets up the request queue, the news
 * and favourites managers, Twitter, and an image manager that caches under the app cache
 * directory. The feed URL helpers are static and read the host through sInstance, so they need
 * onCreate to have run. The ratio helpers snap a width-to-height ratio onto 16:9 or 4:3.
 */
package com.norderio.observers;

import android.app.Application;
import android.content.Context;
import android.httpimage.FileSystemPersistence;
import android.httpimage.HttpImageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.android.toolbox.social.twitter.TwitterManager;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.norderio.observers.managers.FavoritesManager;
import com.norderio.observers.managers.NewsManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application: wires the request queue, the managers and the image loader, and knows the
 * feeds. The feed host is the "feed_base_url" setting (res default, overridable in the default
 * shared preferences).
 */
public class France24 extends Application {

	/**
	 * Evaluated once, when the class loads, from the external storage root at that moment.
	 */
	public static final String BASEDIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/observers";

	public static final String PREF_FEED_BASE_URL = "feed_base_url";

	/**
	 * Two digit runs joined by x or underscore; group 1 is the width and group 2 the height.
	 */
	private static final Pattern IMAGE_SIZE = Pattern.compile("(\\d+)[x_](\\d+)");

	/**
	 * Set in onCreate; it is null until then, and getFeedBaseUrl depends on it.
	 */
	private static France24 sInstance;

	private HttpImageManager mHttpImageManager;

	public enum LANG {
		FR("fr"), EN("en"), AR("ar");

		private final String mValue;

		LANG(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}

		/** @return the feed language for a device language, English for any other */
		public static LANG get(String language) {
			// Case-insensitive match on the code; a null or unknown language falls through to EN.
			for (LANG lang : values()) {
				if (lang.mValue.equalsIgnoreCase(language)) {
					return lang;
				}
			}
			return EN;
		}
	}

	public enum IMAGERATIO {
		R16_9(16.0 / 9.0), R4_3(4.0 / 3.0), OTHER(0.0);

		private final double mValue;

		IMAGERATIO(double value) {
			mValue = value;
		}

		public double getValue() {
			return mValue;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		RequestManager.initialize(this, 0);
		NewsManager.initialize(this, new DefaultRequestSettingsHandler(this, 0));
		// Takes the NewsManager instance, so this call must follow NewsManager.initialize.
		FavoritesManager.initialize(this, NewsManager.getInstance());
		TwitterManager.initialize(this);
		mHttpImageManager = new HttpImageManager(new FileSystemPersistence(new File(getCacheDir(), "images")));
	}

	public HttpImageManager getHttpImageManager() {
		return mHttpImageManager;
	}

	/** @return the nearest known ratio, within 0.1, else OTHER */
	public static IMAGERATIO getImageRatio(double ratio) {
		for (IMAGERATIO r : IMAGERATIO.values()) {
			// The known ratios are 1.778 and 1.333, more than 0.2 apart, so at most one can match:
			// 1.7 gives R16_9 and 1.5 gives OTHER.
			if (r != IMAGERATIO.OTHER && Math.abs(r.getValue() - ratio) < 0.1) {
				return r;
			}
		}
		return IMAGERATIO.OTHER;
	}

	/**
	 * The ratio of an image whose URL names its size ("640x360" or "640_360"), as a known ratio's
	 * value; 0 when the URL names none.
	 */
	public static double getImageRatioOnly(String imageUrl) {
		Matcher m = IMAGE_SIZE.matcher(imageUrl);
		double ratio = 0.0;
		// Every match is parsed and the last one decides; 800_600 gives 1.333, which maps to R4_3.
		while (m.find()) {
			double height = Double.parseDouble(m.group(2));
			// A zero height yields 0, which maps to OTHER and so returns 0.0.
			ratio = height > 0 ? Double.parseDouble(m.group(1)) / height : 0.0;
		}
		return getImageRatio(ratio).getValue();
	}

	public static String getUrlArticlesRSS(LANG lang) {
		return getFeedBaseUrl() + "/" + lang.getValue() + "/articles.rss";
	}

	public static String getUrlVideos(LANG lang) {
		return getFeedBaseUrl() + "/" + lang.getValue() + "/videos.json";
	}

	public static String getTwitterAccount(LANG lang) {
		return "observers_" + lang.getValue();
	}

	private static String getFeedBaseUrl() {
		Context context = sInstance;
		// A stored preference wins over the resource value; with sInstance still null,
		// context.getString throws NullPointerException.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_FEED_BASE_URL,
				context.getString(R.string.feed_base_url));
	}
}
