/*
 * Each public call except logout queues a task on a single worker thread, so tasks run one at a
 * time in call order. login must therefore come before completeLogin, which reads the request
 * token it left. Every task builds a fresh twitter4j client from the current preferences, so a
 * changed base URL or token applies from the next call. Failures are caught in the task, logged,
 * and passed to the listeners' error callback with the exception message.
 */
package com.android.toolbox.social.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.toolbox.Log;
import com.norderio.observers.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter through twitter4j: sign in and out, the signed-in user, public timelines and tweets.
 * Everything runs on one worker thread and is answered there through the listeners. The access
 * token is kept in the default shared preferences; the API's base URL is the "twitter_base_url"
 * setting (res default, overridable in the same preferences).
 */
public class TwitterManager {

	private static final String TAG = TwitterManager.class.getSimpleName();

	public static final String PREF_BASE_URL = "twitter_base_url";
	private static final String PREF_TOKEN = "twitter_access_token";
	private static final String PREF_TOKEN_SECRET = "twitter_access_token_secret";
	private static final String CALLBACK_URL = "observers://twitter";

	/**
	 * Replaced by each initialize and null until the first; a new instance starts with no
	 * listeners.
	 */
	private static TwitterManager sInstance;

	private final Context mContext;
	private final List<ITwitterListener> mListeners = new ArrayList<ITwitterListener>();
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	/**
	 * Written on the worker and read from other threads, hence volatile.
	 */
	private volatile TwitterUser mUser;
	/** The sign-in under way (used on the worker thread alone). */
	private RequestToken mRequestToken;

	public interface ITwitterListener {
		void OnTwitterLoggedIn();

		void OnTwitterLoggedOut();

		void OnTwitterUserInfoReceived();

		void OnTwitterLogginError(String details);

		void OnTwitterTweetSent();

		void OnTwitterTweetError(String details);

		void OnTwitterUserTimelineReceived(List<Status> status);

		void OnTwitterUserTimelineError(String details);
	}

	private TwitterManager(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Makes a new instance, which starts signed in when a token is stored. */
	public static void initialize(Context context) {
		sInstance = new TwitterManager(context);
	}

	public static TwitterManager getInstance() {
		return sInstance;
	}

	public synchronized void addListener(ITwitterListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void removeListener(ITwitterListener listener) {
		mListeners.remove(listener);
	}

	private synchronized List<ITwitterListener> listeners() {
		// A copy taken under the lock, so callbacks can add or remove listeners while the copy is
		// iterated.
		return new ArrayList<ITwitterListener>(mListeners);
	}

	/** @return the user, once signed in and fetched by getUserInfo; else null */
	public TwitterUser getUser() {
		return mUser;
	}

	public boolean isLoggedIn() {
		// Only checks that a token is stored, not that it is still accepted.
		return preferences().getString(PREF_TOKEN, null) != null;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	private Twitter twitter(boolean applicationOnly) {
		// Paths are appended straight to the base, so it needs a trailing slash: base B yields B +
		// "1.1/" for the REST API and B + "oauth/authorize" for approval.
		String base = preferences().getString(PREF_BASE_URL, mContext.getString(R.string.twitter_base_url));
		// SSL is used only when the base starts with "https:".
		ConfigurationBuilder cb = new ConfigurationBuilder().setUseSSL(base.startsWith("https:"))
				.setOAuthConsumerKey(mContext.getString(R.string.twitter_consumer_key))
				.setOAuthConsumerSecret(mContext.getString(R.string.twitter_consumer_secret))
				.setRestBaseURL(base + "1.1/").setOAuthRequestTokenURL(base + "oauth/request_token")
				.setOAuthAuthorizationURL(base + "oauth/authorize").setOAuthAccessTokenURL(base + "oauth/access_token")
				.setOAuthAuthenticationURL(base + "oauth/authenticate").setOAuth2TokenURL(base + "oauth2/token")
				.setApplicationOnlyAuthEnabled(applicationOnly);
		// Application-only clients get no user token and authorize with an OAuth2 bearer token
		// instead.
		if (!applicationOnly && isLoggedIn()) {
			cb.setOAuthAccessToken(preferences().getString(PREF_TOKEN, null))
					.setOAuthAccessTokenSecret(preferences().getString(PREF_TOKEN_SECRET, null));
		}
		return new TwitterFactory(cb.build()).getInstance();
	}

	/**
	 * Signs in: asks for a request token and opens its authorization page in the browser, where
	 * the user approves; the page leads to the callback URL, whose verifier comes back through
	 * completeLogin.
	 */
	public void login() {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Twitter twitter = twitter(false);
					// Saved for completeLogin, which later reads it on this same thread; the
					// browser intent below needs the new-task flag because it is started from the
					// application context.
					mRequestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					// (RequestToken.getAuthorizationURL() reads twitter4j's global configuration)
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(twitter.getConfiguration()
							.getOAuthAuthorizationURL() + "?oauth_token=" + mRequestToken.getToken()))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception e) {
					loginFailed("login failed", e);
				}
			}
		});
	}

	/**
	 * Ends a sign-in with the callback's verifier (null when it brought none) and keeps the access
	 * token.
	 */
	public void completeLogin(final String verifier) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A callback without a verifier is reported as a sign-in error.
					if (verifier == null) {
						throw new IllegalStateException("Sign-in was not approved");
					}
					AccessToken token = twitter(false).getOAuthAccessToken(mRequestToken, verifier);
					// commit writes the token synchronously, so isLoggedIn is true before the
					// listeners hear of it.
					preferences().edit().putString(PREF_TOKEN, token.getToken())
							.putString(PREF_TOKEN_SECRET, token.getTokenSecret()).commit();
					for (ITwitterListener l : listeners()) {
						l.OnTwitterLoggedIn();
					}
				} catch (Exception e) {
					loginFailed("login failed", e);
				}
			}
		});
	}

	/** Logs a failed sign-in or user lookup and tells the listeners. */
	private void loginFailed(String what, Exception e) {
		Log.e(TAG, what, e);
		for (ITwitterListener l : listeners()) {
			l.OnTwitterLogginError(e.getMessage());
		}
	}

	/** Forgets the access token and the user. */
	public void logout() {
		// Runs at once on the calling thread rather than the worker, so listeners hear
		// OnTwitterLoggedOut on that thread.
		preferences().edit().remove(PREF_TOKEN).remove(PREF_TOKEN_SECRET).commit();
		mUser = null;
		for (ITwitterListener l : listeners()) {
			l.OnTwitterLoggedOut();
		}
	}

	/** Fetches the signed-in user's name and picture; does nothing when signed out. */
	public void getUserInfo() {
		// Checked on the calling thread; when signed out there is no task and no callback.
		if (!isLoggedIn()) {
			return;
		}
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Confirms the stored token and reads the user, then downloads and decodes the
					// profile picture.
					User user = twitter(false).verifyCredentials();
					InputStream in = new URL(user.getProfileImageURL()).openStream();
					// decodeStream gives null for undecodable data, which leaves the user without
					// a picture.
					mUser = new TwitterUser(user.getName(), BitmapFactory.decodeStream(in));
					in.close();
					for (ITwitterListener l : listeners()) {
						l.OnTwitterUserInfoReceived();
					}
				} catch (Exception e) {
					// Failures here reach listeners as sign-in errors, not as a separate kind.
					loginFailed("user info failed", e);
				}
			}
		});
	}

	/** Fetches a screen name's timeline with the application's own authorization. */
	public void getPublicUserTimeline(final String screenName) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Twitter twitter = twitter(true);
					// The bearer token must be fetched before the app-only timeline request.
					twitter.getOAuth2Token();
					List<Status> statuses = twitter.getUserTimeline(screenName);
					for (ITwitterListener l : listeners()) {
						l.OnTwitterUserTimelineReceived(statuses);
					}
				} catch (Exception e) {
					Log.e(TAG, "timeline failed", e);
					for (ITwitterListener l : listeners()) {
						l.OnTwitterUserTimelineError(e.getMessage());
					}
				}
			}
		});
	}

	public void sendTweetAsync(String text) {
		send(new StatusUpdate(text));
	}

	public void sendTweetWithMediaAsync(String text, String fileName, InputStream media) {
		StatusUpdate update = new StatusUpdate(text);
		// The stream is used only when the worker sends the update, after this method returns.
		update.setMedia(fileName, media);
		send(update);
	}

	private void send(final StatusUpdate update) {
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				// Checked when the task runs rather than when called; being signed out is reported
				// as a sign-in error, not a tweet error.
				if (!isLoggedIn()) {
					for (ITwitterListener l : listeners()) {
						l.OnTwitterLogginError("Not signed in");
					}
					return;
				}
				try {
					twitter(false).updateStatus(update);
					for (ITwitterListener l : listeners()) {
						l.OnTwitterTweetSent();
					}
				} catch (Exception e) {
					Log.e(TAG, "tweet failed", e);
					for (ITwitterListener l : listeners()) {
						l.OnTwitterTweetError(e.getMessage());
					}
				}
			}
		});
	}
}
