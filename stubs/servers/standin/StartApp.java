/* The start (not a test): runs the stand-in servers on their default ports, then the app under
 * Robolectric from its launcher activity until the main screen shows; prints the Home feed and
 * saves a PNG of each tab to target/screens/. Run by start.sh. */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.norderio.observers.R;
import com.norderio.observers.StandIns;
import com.norderio.observers.android.activities.MainActivity;
import com.norderio.observers.android.activities.SplashActivity;
import com.norderio.observers.android.adapters.NewsAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ProxySelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final String[] TABS = { "home", "profile", "videos", "favorites", "contribute", "about" };

    @Test
    public void start() throws Exception {
        StandIns.decodeOnMainThread();
        FeedServer feed = new FeedServer(new File("stubs/servers/data/feed"), 8580);
        TwitterServer twitter = new TwitterServer(new File("stubs/servers/data/twitter"), 8581);
        ProxySelector.setDefault(feed.proxyForOtherHosts());
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            long end = System.currentTimeMillis() + 30000;
            while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
                    .setup().get();
            settle(2000);
            ListView list = (ListView) main.findViewById(R.id.list_home);
            NewsAdapter adapter = (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            System.out.println("Home feed:");
            for (NewsAdapter.NewsItemWithType item : adapter.getData()) {
                System.out.println((item.newsItem.isTweet() ? "  [tweet]   " : "  [article] ") + item.newsItem.getTitle());
            }
            File screens = new File("target/screens");
            screens.mkdirs();
            for (int tab = 0; tab < TABS.length; tab++) {
                main.selectTabIndex(tab);
                settle(1500);
                View root = main.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(screens, tab + "-" + TABS[tab] + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + png);
            }
        } finally {
            feed.stop();
            twitter.stop();
        }
    }

    /** Lets the app's background work and the main looper run for a while. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
