/*
 * Immutable pair of the signed-in user's name and profile picture, made by
 * TwitterManager.getUserInfo; the picture can be null.
 */
package com.android.toolbox.social.twitter;

import android.graphics.Bitmap;

/**
 * The signed-in Twitter user: the name and the profile picture.
 */
public class TwitterUser {

	private final String mName;
	private final Bitmap mPic;

	public TwitterUser(String name, Bitmap pic) {
		mName = name;
		mPic = pic;
	}

	public String getName() {
		return mName;
	}

	public Bitmap getPic() {
		return mPic;
	}
}
