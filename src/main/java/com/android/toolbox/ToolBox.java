/*
 * Static helpers that route image loads and default images through the shared HttpImageManager and
 * pick the screen orientation from the screen size class.
 */
package com.android.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.httpimage.HttpImageManager;
import android.widget.ImageView;

/**
 * Small helpers shared by the screens.
 */
public final class ToolBox {

	private ToolBox() {
	}

	/**
	 * Loads the image at url into the view through the shared {@link HttpImageManager}.
	 */
	public static void downloadImage(String url, ImageView view) {
		downloadImage(url, view, null);
	}

	public static void downloadImage(String url, ImageView view, HttpImageManager.OnLoadResponseListener listener) {
		// Needs a manager constructed first, since getInstance returns null before that.
		HttpImageManager.getInstance().loadImage(new HttpImageManager.LoadRequest(url, view, listener));
	}

	/**
	 * Shows a resource in the view, in place of any image still loading for it.
	 */
	public static void pickupDefaultImage(int resId, ImageView view) {
		// Cancelling first keeps a load still running from replacing the resource when it
		// finishes.
		HttpImageManager.getInstance().cancel(view);
		view.setImageResource(resId);
	}

	/**
	 * @return true below a large screen
	 */
	public static boolean isPhone(Context context) {
		// Masks the screen size class out of screenLayout; small and normal fall below large,
		// while large and xlarge do not.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Phones stay in portrait; larger screens follow the sensor.
	 */
	public static void setDefaultOrientation(Activity activity) {
		activity.setRequestedOrientation(isPhone(activity) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
