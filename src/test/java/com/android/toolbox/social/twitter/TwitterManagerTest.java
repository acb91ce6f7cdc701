/*
 * Robolectric tests of the TwitterManager singleton, with the test itself as its listener. Each
 * callback pushes a marker onto events: a fixed string, the status list or an error text. next()
 * takes the oldest marker, so every call is followed by next() to check which callback answered
 * and in what order. StandIns.pointAt and StandIns.reset run around every test.
 */
package com.android.toolbox.social.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.norderio.observers.France24;
import com.norderio.observers.StandIns;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.Status;

@RunWith(RobolectricTestRunner.class)
public class TwitterManagerTest implements TwitterManager.ITwitterListener {

    /**
     * A blocking queue lets next() wait for callbacks that arrive after the request call has
     * returned.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        StandIns.pointAt(RuntimeEnvironment.getApplication());
        TwitterManager.getInstance().addListener(this);
    }

    @After
    public void tearDown() throws Exception {
        StandIns.reset();
    }

    private Object next() throws InterruptedException {
        // Waits up to 20 seconds; silence fails the test with "no answer" instead of hanging.
        Object event = events.poll(20, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no answer");
        }
        return event;
    }

    @SuppressWarnings("unchecked")
    private List<Status> timeline(String screenName) throws InterruptedException {
        TwitterManager.getInstance().getPublicUserTimeline(screenName);
        // The cast to List throws ClassCastException if an error string arrives instead.
        return (List<Status>) next();
    }

    @Test
    public void timelineOfTheLanguageAccountArrives() throws Exception {
        // EN gives the account name observers_en.
        List<Status> statuses = timeline(France24.getTwitterAccount(France24.LANG.EN));
        assertEquals(3, statuses.size());
        assertEquals("observers_en", statuses.get(0).getUser().getScreenName());
        assertEquals("http://sh.rt/a1b2", statuses.get(0).getURLEntities()[0].getExpandedURL());

        // Pointing PREF_BASE_URL at localhost port 1 makes the next request fail, so the error
        // callback's String is expected.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(TwitterManager.PREF_BASE_URL, "http://localhost:1/").commit();
        TwitterManager.getInstance().getPublicUserTimeline("observers_en");
        assertTrue(next() instanceof String);
    }

    @Test
    public void signedInUserTweetsAndSignsOut() throws Exception {
        TwitterManager twitter = TwitterManager.getInstance();
        // Sending before sign-in is reported through the login-error callback.
        twitter.sendTweetAsync("too early");
        assertEquals("login error", next());
        assertNull(twitter.getUser());

        StandIns.signIn();
        assertEquals("logged in", next());
        twitter.getUserInfo();
        assertEquals("user", next());
        assertEquals("Field Reporter", twitter.getUser().getName());
        assertEquals(48, twitter.getUser().getPic().getWidth());

        twitter.sendTweetAsync("#obs the river is rising");
        assertEquals("sent", next());
        twitter.sendTweetWithMediaAsync("#obs a photo", "photo.jpg", new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        assertEquals("sent", next());
        // The timeline lists the newest first: the photo tweet, then the text tweet.
        List<Status> mine = timeline("reporter");
        assertEquals("#obs a photo", mine.get(0).getText());
        assertEquals(1, mine.get(0).getMediaEntities().length);
        assertEquals("#obs the river is rising", mine.get(1).getText());

        // A fresh initialize still reports signed in, so the session survived re-creation.
        TwitterManager.initialize(RuntimeEnvironment.getApplication());
        assertTrue(TwitterManager.getInstance().isLoggedIn());
        // Registered again, since the listener added in setUp may belong to the previous instance.
        TwitterManager.getInstance().addListener(this);
        TwitterManager.getInstance().getUserInfo();
        assertEquals("user", next());
        TwitterManager.getInstance().logout();
        assertEquals("logged out", next());
        assertNull(TwitterManager.getInstance().getUser());
        // After logout, a new initialize finds no session, so logout cleared what had been kept.
        TwitterManager.initialize(RuntimeEnvironment.getApplication());
        assertFalse(TwitterManager.getInstance().isLoggedIn());
    }

    @Override
    public void OnTwitterLoggedIn() {
        events.add("logged in");
    }

    @Override
    public void OnTwitterLoggedOut() {
        events.add("logged out");
    }

    @Override
    public void OnTwitterUserInfoReceived() {
        events.add("user");
    }

    @Override
    public void OnTwitterLogginError(String details) {
        // The detail is dropped; only the kind of event is checked.
        events.add("login error");
    }

    @Override
    public void OnTwitterTweetSent() {
        events.add("sent");
    }

    @Override
    public void OnTwitterTweetError(String details) {
        events.add("tweet error " + details);
    }

    @Override
    public void OnTwitterUserTimelineReceived(List<Status> status) {
        events.add(status);
    }

    @Override
    public void OnTwitterUserTimelineError(String details) {
        // String.valueOf turns a null detail into "null", so an error always queues a String.
        events.add(String.valueOf(details));
    }
}
