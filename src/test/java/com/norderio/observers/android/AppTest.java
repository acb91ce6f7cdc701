package com.norderio.observers.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norderio.observers.StandIns;
import com.norderio.observers.android.activities.MainActivity;
import com.norderio.observers.android.activities.SplashActivity;
import com.norderio.observers.managers.NewsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() throws Exception {
        StandIns.pointAt(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        StandIns.reset();
    }

    @Test
    public void splashLoadsTheFeedsAndOpensMain() throws Exception {
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        StandIns.await(() -> Shadows.shadowOf(splash.get()).getNextStartedActivity() != null || splash.get().isFinishing());
        assertTrue(NewsManager.getInstance().gotNewsData());
        assertTrue(NewsManager.getInstance().gotVideosData());
        assertEquals(3, NewsManager.getInstance().getAllTweets().size());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("online", true)).setup().get();
        assertEquals(MainActivity.TAB_HOME, main.getSelectedTabIndex());
    }
}
