/*
 * Drives a CycleZoneView of three text pages while Robolectric's main looper is paused. Each step
 * idles the looper for a set time and then checks the current page. The checks cover the timed
 * turn, the wrap from the last page back to the first, the hold while the pager reports a drag,
 * and how getItem maps any index onto the three items.
 */
package com.norderio.observers.android.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.toolbox.adapters.AbstractPagerAdapter;
import com.norderio.observers.StandIns;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CycleZoneViewTest {

    @After
    public void tearDown() throws Exception {
        StandIns.reset();
    }

    @Test
    public void pagesTurnEveryTwentySecondsExceptWhileDragged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CycleZoneView<String> zone = new CycleZoneView<String>(activity);
        activity.setContentView(zone);
        zone.loadElements(new AbstractPagerAdapter<String>(Arrays.asList("a", "b", "c")) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText(getItemAtPosition(position));
                container.addView(page);
                return page;
            }
        });
        assertEquals(0, zone.getCurrentPosition());
        assertEquals(View.VISIBLE, zone.getVisibility());
        // A tap comes first: a down, then an up at the same point 50 ms later. The checks that
        // follow show that the pages still turn after it.
        zone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));

        // 19 s is one second short of the 20 s period, so page 0 must still show.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertEquals(0, zone.getCurrentPosition());
        // a turn settles a moment after its tick, which restarts the 20 s
        for (int expected : new int[] { 1, 2, 0 }) {
            // Traced: the first wait of 2 s brings the total to 21 s, so page 1 shows. Each later
            // wait of 21 s covers a full period plus settling, giving page 2 and then page 0
            // again.
            ShadowLooper.idleMainLooper(expected == 1 ? 2 : 21, TimeUnit.SECONDS);
            assertEquals(expected, zone.getCurrentPosition());
        }

        // 1 is ViewPager's dragging state. Three full periods then pass with no turn.
        zone.onPageScrollStateChanged(1);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(0, zone.getCurrentPosition());
        // Back to idle (0), the timer runs again, and one period plus settling gives page 1.
        zone.onPageScrollStateChanged(0);
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertEquals(1, zone.getCurrentPosition());

        // Indices wrap both ways over three items. -1 gives index 2 ("c"), 4 mod 3 gives 1 ("b"),
        // and -5 floor-mod 3 also gives 1 ("b").
        assertEquals("c", zone.getItem(-1));
        assertEquals("b", zone.getItem(4));
        assertEquals("b", zone.getItem(-5));
    }
}
