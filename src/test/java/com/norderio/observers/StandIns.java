/*
 * Test helpers shared by the app tests: they start the local feed and Twitter servers once per
 * JVM, point the app's preferences and the default proxy at them, play the browser's part in the
 * sign-in, clear singletons between tests, and wait by running the main looper. pointAt belongs in
 * each test's setUp and reset in its tearDown. await is how tests let posted work run.
 */
package com.norderio.observers;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.toolbox.social.twitter.TwitterManager;
import com.cytavex.tools.requests.RequestManager;
import com.norderio.observers.managers.NewsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.FeedServer;
import standin.TwitterServer;

/** Test helper: the stand-in servers, the app's settings pointed at them, and waiting. */
public final class StandIns {

    /**
     * Static, so the servers started by the first pointAt are reused by every later test in the
     * same JVM.
     */
    public static FeedServer feed;
    public static TwitterServer twitter;

    private StandIns() {
    }

    /** Starts the servers once and points the app's settings, and any other host, at them. */
    public static synchronized void pointAt(Context context) throws Exception {
        decodeOnMainThread();
        if (feed == null) {
            // Port 0 lets each server bind a free port; getBaseUrl reports the one in use.
            feed = new FeedServer(new File("stubs/servers/data/feed"), 0);
            twitter = new TwitterServer(new File("stubs/servers/data/twitter"), 0);
        }
        // Requests to any host other than the servers' own are routed through the feed server.
        ProxySelector.setDefault(feed.proxyForOtherHosts());
        // commit rather than apply, so the URLs are written before the test's first request reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(France24.PREF_FEED_BASE_URL, feed.getBaseUrl())
                .putString(TwitterManager.PREF_BASE_URL, twitter.getBaseUrl()).commit();
    }

    /** Native graphics abort the JVM when their first file decode comes from a worker thread. */
    public static void decodeOnMainThread() {
        BitmapFactory.decodeFile("stubs/servers/data/twitter/profile.png");
    }

    /** The page that the app opened in the browser. */
    public static Intent openedPage() throws Exception {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        await(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** Plays the browser on the stand-in's sign-in page: the callback URL it leads to. */
    public static Uri browse(Intent page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        // The sign-in page answers with a redirect; not following it leaves the callback URL in
        // the Location header.
        connection.setInstanceFollowRedirects(false);
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /** Signs in to the Twitter stand-in, the callback going straight to TwitterManager. */
    public static void signIn() throws Exception {
        TwitterManager.getInstance().login();
        TwitterManager.getInstance().completeLogin(browse(openedPage()).getQueryParameter("oauth_verifier"));
    }

    /** Forgets the app's singletons, so that the next test's Application makes them anew. */
    public static void reset() throws Exception {
        for (Object[] f : new Object[][] { { RequestManager.class, "instance" }, { NewsManager.class, "sInstance" } }) {
            // The names must match the private static fields of RequestManager and NewsManager; a
            // renamed field makes getDeclaredField throw NoSuchFieldException.
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is only checked between calls, so a condition that blocks can run past 20
        // s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Each pass runs what has been posted to the main looper, then sleeps 20 ms so
            // background threads can make progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A last idle runs whatever the final change posted; with a condition that is always true,
        // await amounts to a single flush of the main looper.
        ShadowLooper.idleMainLooper();
    }
}
