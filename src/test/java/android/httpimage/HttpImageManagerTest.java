/*
 * Robolectric tests of HttpImageManager loading into ImageViews through ToolBox, plus the pausable
 * executor. Each test gets a local HTTP server and a fresh temporary directory for the file cache.
 * The server turns a path such as /64x48.png into a PNG of that size and counts requests, so a
 * test can tell network loads from memory or file hits. Loads finish asynchronously, so each test
 * hands a condition to StandIns.await before asserting.
 */
package android.httpimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.toolbox.ToolBox;
import com.norderio.observers.R;
import com.norderio.observers.StandIns;
import com.norderio.observers.android.adapters.NewsAdapter;
import com.norderio.observers.models.NewsItem;
import com.norderio.observers.models.NewsItemAdapter;

import de.l3s.boilerpipe.document.Article;
import de.l3s.boilerpipe.document.Image;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HttpImageManagerTest {

    private HttpServer server;
    private String base;
    /**
     * Incremented for every request, 404s included.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private File cacheDir;

    @Before
    public void setUp() throws Exception {
        StandIns.decodeOnMainThread();
        // Port 0 lets the system pick a free port, and base is built from the port assigned.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // /64x48.png becomes 64x48 and splits into 64 and 48; /missing.png leaves a single
            // part and gets a 404.
            String[] size = exchange.getRequestURI().getPath().substring(1).replace(".png", "").split("x");
            if (size.length != 2) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    BufferedImage.TYPE_INT_RGB), "png", png);
            // The length is known up front because the whole PNG is encoded into memory first.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // A new directory per test, so no image is on disk at the start.
        cacheDir = Files.createTempDirectory("images").toFile();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        StandIns.reset();
    }

    private static Bitmap shown(ImageView view) {
        // Null when the view holds nothing, or holds a drawable that is not a BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void imageLoadsAfterThePlaceholderThenComesFromMemoryThenFromTheFile() throws Exception {
        new HttpImageManager(new FileSystemPersistence(cacheDir));
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The placeholder is set first, so the wait below can tell when the download replaces it.
        ToolBox.pickupDefaultImage(R.drawable.tweet_no_image, view);
        final Object placeholder = view.getDrawable();
        assertEquals(R.drawable.tweet_no_image, Shadows.shadowOf(view.getDrawable()).getCreatedFromResId());
        ToolBox.downloadImage(base + "64x48.png", view);
        StandIns.await(() -> view.getDrawable() != placeholder);
        assertEquals(64, shown(view).getWidth());
        assertEquals(1, requests.get());

        // assertSame shows that this load returns the very Bitmap already shown, from memory, with
        // no new request.
        Bitmap fromMemory = HttpImageManager.getInstance().loadImage(new HttpImageManager.LoadRequest(base + "64x48.png", null, null));
        assertSame(shown(view), fromMemory);

        // A second manager on the same directory; the count staying at 1 shows the image came from
        // the file written by the first load.
        new HttpImageManager(new FileSystemPersistence(cacheDir));
        final ImageView other = new ImageView(RuntimeEnvironment.getApplication());
        ToolBox.downloadImage(base + "64x48.png", other);
        StandIns.await(() -> shown(other) != null);
        assertEquals(48, shown(other).getHeight());
        assertEquals(1, requests.get());
    }

    @Test
    public void largeImageIsDecodedWithinThePixelConstraint() throws Exception {
        HttpImageManager manager = new HttpImageManager(new FileSystemPersistence(cacheDir));
        // 800x600 is 480000 pixels; the expected width of 200 means 200x150 = 30000, while 400x300
        // = 120000 would still exceed 80000.
        manager.setDecodingPixelConstraint(80000);
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ToolBox.downloadImage(base + "800x600.png", view);
        StandIns.await(() -> shown(view) != null);
        assertTrue(shown(view).getWidth() * shown(view).getHeight() <= 80000);
        assertEquals(200, shown(view).getWidth());
    }

    @Test
    public void viewGivenAnotherUrlKeepsIt() throws Exception {
        new HttpImageManager(new FileSystemPersistence(cacheDir));
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ToolBox.downloadImage(base + "30x30.png", view);
        // Both loads target one view, and the later URL must win.
        ToolBox.downloadImage(base + "20x10.png", view);
        StandIns.await(() -> requests.get() == 2 && shown(view) != null);
        // Leaves time for a late answer to the first URL to reach the view before the check.
        Thread.sleep(200);
        StandIns.await(() -> true);
        assertEquals(20, shown(view).getWidth());
    }

    @Test
    public void missingImageReachesOnLoadError() throws Exception {
        new HttpImageManager(new FileSystemPersistence(cacheDir));
        final AtomicReference<HttpImageManager.LoadRequest> failed = new AtomicReference<>();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ToolBox.downloadImage(base + "missing.png", view, new HttpImageManager.OnLoadResponseListener() {
            @Override
            public void onLoadResponse(HttpImageManager.LoadRequest r, Bitmap data) {
            }

            @Override
            public void onLoadProgress(HttpImageManager.LoadRequest r, long totalContentSize, long loadedContentSize) {
            }

            @Override
            public void onLoadError(HttpImageManager.LoadRequest r, Throwable t) {
                failed.set(r);
            }
        });
        StandIns.await(() -> failed.get() != null);
        assertEquals(base + "missing.png", failed.get().getUri());
        // No placeholder was set and the 404 delivers nothing, so the view stays empty.
        assertNull(view.getDrawable());
    }

    @Test
    public void feedRowFallsBackToTheArticlesNextImageWhenOneFails() throws Exception {
        new HttpImageManager(new FileSystemPersistence(cacheDir));
        // The first image gets a 404, so the row must fall back to the second, 40x30.
        Article article = new Article("http://site/a", "A", "text", "<p>text</p>",
                new ArrayList<>(List.of(new Image(base + "missing.png"), new Image(base + "40x30.png"))));
        final NewsItemAdapter item = new NewsItemAdapter(article, true);
        NewsAdapter adapter = new NewsAdapter(RuntimeEnvironment.getApplication());
        adapter.setData(List.of((NewsItem) item));
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        final ImageView image = (ImageView) row.findViewById(R.id.item_news_layout_squared_image);
        final Object placeholder = image.getDrawable();
        StandIns.await(() -> image.getDrawable() != placeholder);
        assertEquals(40, shown(image).getWidth());
        // The item's image URL is updated to the image that loaded.
        assertEquals(base + "40x30.png", item.getImageUrl());
    }

    @Test
    public void pausedExecutorRunsNothingUntilResumedThenNewestFirst() throws Exception {
        PausableThreadPoolExecutor executor = new PausableThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingStack<Runnable>());
        final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
        executor.pause();
        for (int i = 1; i <= 4; i++) {
            final int task = i;
            // With one core thread, ThreadPoolExecutor starts a worker directly with task 1; tasks
            // 2 to 4 are queued.
            executor.execute(() -> ran.add(task));
        }
        // After 300 ms nothing has run, task 1 included, so the pause holds the worker.
        Thread.sleep(300);
        assertTrue(ran.isEmpty());
        executor.resume();
        // shutdown after resume still runs every queued task before the pool terminates.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // the first task was taken before the pause held it; the queued ones run newest first
        assertEquals(List.of(1, 4, 3, 2), ran);
    }
}
