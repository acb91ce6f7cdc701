/*
 * Exercises NewsManager, UrlImageExtractor, FavoritesManager and France24NewsItemHandler under
 * Robolectric, against the feed at StandIns.feed.getBaseUrl(). The test is itself the news and
 * extraction listener. Each callback becomes one entry on a blocking queue: the id list, or a
 * string starting with "error", "extracted" or "not extracted". Because fetches answer
 * asynchronously, a test calls next() to wait for the entry, then reads items back through the
 * manager's lookups. setUp registers the listener and tearDown removes it before StandIns.reset().
 */
package com.norderio.observers.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.norderio.observers.France24;
import com.norderio.observers.StandIns;
import com.norderio.observers.android.listeners.INewsExtractionListener;
import com.norderio.observers.android.listeners.INewsListeners;
import com.norderio.observers.models.NewsItem;
import com.norderio.observers.models.NewsItemAdapter;
import com.norderio.observers.models.VideoNewsItem;
import com.norderio.observers.xml.France24NewsItemHandler;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitter4j.json.DataObjectFactory;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest implements INewsListeners, INewsExtractionListener {

    /**
     * Callbacks may come from other threads. This queue is thread-safe, and its poll in next()
     * blocks until an entry arrives.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private NewsManager news;

    @Before
    public void setUp() throws Exception {
        StandIns.pointAt(RuntimeEnvironment.getApplication());
        news = NewsManager.getInstance();
        news.addListener(this);
    }

    @After
    public void tearDown() throws Exception {
        news.removeListener(this);
        StandIns.reset();
    }

    private Object next() throws InterruptedException {
        // Waits up to 20 s. A timeout gives null, which becomes an AssertionError, so a callback
        // that never comes fails with "no event" rather than with a cast of null.
        Object event = events.poll(20, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no event");
        }
        return event;
    }

    @Override
    public void onNewsReceived(List<Long> ids) {
        events.add(ids);
    }

    @Override
    public void onNewsError(String details) {
        // A string prefix keeps errors apart from the List of ids that onNewsReceived queues, and
        // lets tests match with startsWith.
        events.add("error " + details);
    }

    @Override
    public void onNewsExtractionDone(long id) {
        events.add("extracted " + id);
    }

    @Override
    public void onNewsExtractionError(long id) {
        events.add("not extracted " + id);
    }

    /**
     * Linear search by exact title. It throws rather than returning null, so an absent item fails
     * the test and names the title.
     */
    private static NewsItem byTitle(List<NewsItem> items, String title) {
        for (NewsItem item : items) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError("no item " + title);
    }

    @Test
    public void fetchNewsFillsTheNewsFromTheRss() throws Exception {
        news.fetchNews(France24.LANG.EN);
        List<?> ids = (List<?>) next();
        // The English feed yields four items, one id each.
        assertEquals(4, ids.size());
        NewsItem flood = byTitle(news.getAllNews(), "Flood waters reach the old market");
        assertEquals(StandIns.feed.getBaseUrl() + "/articles/flood.html", flood.getLink());
        assertEquals(StandIns.feed.getBaseUrl() + "/images/flood_640x360.png", flood.getImageUrl());
        // The flood image is 640x360, and 640/360 ≈ 1.778 = 16/9, matching R16_9. The school item
        // is expected at 4:3.
        assertEquals(France24.IMAGERATIO.R16_9.getValue(), flood.getRatio(), 0.001);
        assertEquals(France24.IMAGERATIO.R4_3.getValue(),
                byTitle(news.getAllNews(), "Volunteers rebuild a village school").getRatio(), 0.001);
        assertEquals(1797359400000L, (long) flood.getPublishDateInMillis());
        assertTrue(ids.contains(flood.getId()));
        // An item with no image in the feed keeps a null image URL.
        assertNull(byTitle(news.getAllNews(), "Night market returns after the storm").getImageUrl());
    }

    @Test
    public void fetchVideosFillsTheVideos() throws Exception {
        news.fetchVideos(France24.LANG.EN);
        assertEquals(2, ((List<?>) next()).size());
        // The lookup key here is the String hashCode of "9001", widened to long.
        VideoNewsItem valley = news.getVideosById((long) "9001".hashCode());
        assertEquals(StandIns.feed.getBaseUrl() + "/videos/valley.mp4", valley.getStreamUrl());
        assertEquals(StandIns.feed.getBaseUrl() + "/images/valley_640x360.png", valley.getImageUrl());
        assertTrue(news.hasVideos());
    }

    @Test
    public void missingFeedAndUnreachableHostAreErrors() throws Exception {
        // No Arabic video feed is served, so the error details begin with the 404 status.
        news.fetchVideos(France24.LANG.AR);
        assertTrue(((String) next()).startsWith("error 404"));
        // commit() writes synchronously, so port 1 on localhost is the base URL before fetchNews
        // runs. The fetch then fails to connect, and no news is kept.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(France24.PREF_FEED_BASE_URL, "http://localhost:1").commit();
        news.fetchNews(France24.LANG.EN);
        assertTrue(((String) next()).startsWith("error"));
        assertFalse(news.hasNews());
    }

    @Test
    public void extractionTurnsAnItemIntoTheArticleOfItsPage() throws Exception {
        NewsItem item = new NewsItem();
        item.setLink(StandIns.feed.getBaseUrl() + "/articles/school.html");
        item.setId(item.getLink());
        item.setTitle("School");
        // The item goes straight into the map under its id, because extraction reports by id and
        // the result is read back by the same id.
        news.getNews().put(item.getId(), item);
        news.extractNewsInfo(item);
        assertEquals("extracted " + item.getId(), next());
        // After extraction, the entry under that id is a NewsItemAdapter built from the article
        // page, not the plain item.
        NewsItemAdapter article = (NewsItemAdapter) news.getNewsById(item.getId());
        assertEquals("School", article.getTitle());
        assertTrue(article.getDescription().contains("parents and teachers decided not to wait"));
        // one paragraph a text block, its text escaped
        assertTrue(article.getDescription().contains("chosen by the pupils.</p><p>The photos"));
        // An ampersand in the page text comes out escaped as &amp; in the description.
        assertTrue(article.getDescription().contains("mortar &amp; sand. The school"));
        assertEquals(StandIns.feed.getBaseUrl() + "/images/school_400x300.png", article.getImageUrl());

        NewsItem broken = new NewsItem();
        broken.setLink(StandIns.feed.getBaseUrl() + "/articles/none.html");
        broken.setId(broken.getLink());
        // The page none.html does not exist, so the item gets the failure callback with its id
        // instead of the success callback.
        news.extractNewsInfo(broken);
        assertEquals("not extracted " + broken.getId(), next());
    }

    @Test
    public void urlImageExtractorAnswersThroughItsListenersThenFromItsCache() throws Exception {
        NewsItem tweet = new NewsItem(true);
        tweet.setLink(StandIns.feed.getBaseUrl() + "/articles/mural.html");
        tweet.setId(42L);
        // A one-element array lets the lambda store the URL, because a local captured by a lambda
        // must be effectively final.
        final String[] told = new String[1];
        UrlImageExtractor.OnUrlImageExtractedListener listener = (item, url) -> told[0] = url;
        UrlImageExtractor.getInstance().registerListener(listener);
        try {
            // The first request answers null at once and delivers the URL later through the
            // listener. The second request returns it directly, and the item then no longer asks
            // for extraction.
            assertNull(UrlImageExtractor.getInstance().retrieveImageFor(tweet));
            StandIns.await(() -> told[0] != null);
            assertEquals(StandIns.feed.getBaseUrl() + "/images/mural_640x360.png", told[0]);
            assertEquals(told[0], UrlImageExtractor.getInstance().retrieveImageFor(tweet));
            assertFalse(tweet.needImageExtraction());
        } finally {
            // Unregistering in finally keeps this listener from receiving later extractions, even
            // when an assertion fails.
            UrlImageExtractor.getInstance().unregisterListener(listener);
        }
    }

    @Test
    public void tweetsExpandTheirShortLinksAndAreSavedAndLoaded() throws Exception {
        // Status 77 links through a short URL, and after processing its link is the flood article
        // on the feed. Status 78's expanded URL is kept as it is.
        twitter4j.Status status = DataObjectFactory.createStatus("{\"id\": 77, \"text\": \"Look http://t.co/x\","
                + "\"created_at\": \"Tue Dec 15 19:00:00 +0000 2026\", \"user\": {\"id\": 1, \"screen_name\": \"observers_en\","
                + "\"profile_image_url\": \"http://localhost/p.png\"}, \"entities\": {\"urls\": [{\"url\": \"http://t.co/x\","
                + "\"expanded_url\": \"http://sh.rt/a1b2\", \"indices\": [5, 17]}]}}");
        twitter4j.Status longLink = DataObjectFactory.createStatus("{\"id\": 78, \"text\": \"Read http://t.co/y\","
                + "\"created_at\": \"Tue Dec 15 19:00:00 +0000 2026\", \"user\": {\"id\": 1, \"screen_name\": \"observers_en\","
                + "\"profile_image_url\": \"http://localhost/p.png\"}, \"entities\": {\"urls\": [{\"url\": \"http://t.co/y\","
                + "\"expanded_url\": \"http://localhost/articles/long-name.html\", \"indices\": [5, 17]}]}}");
        news.processTweets(Arrays.asList(status, longLink));
        assertEquals("http://localhost/articles/long-name.html", news.getNewsById(78L).getLink());
        NewsItem tweet = news.getNewsById(77L);
        assertEquals(StandIns.feed.getBaseUrl() + "/articles/flood.html", tweet.getLink());
        assertEquals("@observers_en", tweet.getCopyRight());

        // With the map emptied, loadTweets can only restore status 77 from what processTweets
        // saved. It comes back with the expanded link and still marked as a tweet.
        news.getNews().clear();
        news.loadTweets();
        assertEquals(StandIns.feed.getBaseUrl() + "/articles/flood.html", news.getNewsById(77L).getLink());
        assertTrue(news.getNewsById(77L).isTweet());
    }

    @Test
    public void favoritesSurviveANewInstance() throws Exception {
        news.fetchNews(France24.LANG.EN);
        next();
        NewsItem flood = byTitle(news.getAllNews(), "Flood waters reach the old market");
        NewsItem school = byTitle(news.getAllNews(), "Volunteers rebuild a village school");
        FavoritesManager.getInstance().add(flood);
        // Traced: the school item is toggled on, toggled off, added, then removed, so only the
        // flood item stays a favorite.
        FavoritesManager.getInstance().toggle(school);
        FavoritesManager.getInstance().toggle(school);
        FavoritesManager.getInstance().add(school);
        FavoritesManager.getInstance().remove(school);

        // Initializing again rebuilds the favorites from storage. The single survivor still has
        // the flood link and its 16:9 ratio.
        FavoritesManager.initialize(RuntimeEnvironment.getApplication(), news);
        List<NewsItem> favorites = FavoritesManager.getInstance().getAll();
        assertEquals(1, favorites.size());
        assertEquals(flood.getLink(), favorites.get(0).getLink());
        assertEquals(flood.getRatio(), favorites.get(0).getRatio(), 0.001);
        assertTrue(FavoritesManager.getInstance().isFavorite(flood));
    }

    @Test
    public void articleXmlIsParsedIntoTheNews() throws Exception {
        // The first article has an escaped HTML body, a contributor and an image. The second has
        // only a teaser and an image. The third has no image.
        String xml = "<articles>"
                + "<article><title>With body</title><teaser>Short</teaser><body>&lt;div&gt;Long text&lt;/div&gt;</body>"
                + "<contributors><contributor>Ann</contributor></contributors><date>2026-12-15 10:20:30</date>"
                + "<media><image>http://old.host/fr/files/a/b.jpg</image></media><url>http://site/a</url></article>"
                + "<article><title>Teaser only</title><teaser>Just the teaser</teaser>"
                + "<media><image>http://old.host/files/c.jpg</image></media><url>http://site/b</url></article>"
                + "<article><title>No image</title><url>http://site/c</url></article>"
                + "</articles>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes SAX fill in each element's localName for the handler.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), new France24NewsItemHandler());

        NewsItem first = news.getNewsById("http://site/a".hashCode());
        assertEquals("With body", first.getTitle());
        // The escaped div markup is gone from the description, leaving only its text.
        assertEquals("Long text", first.getDescription());
        assertEquals("Ann", first.getFirstContributor());
        // The part of the image path after files/ ends up under
        // files/imagecache/observers_520_220/.
        assertTrue(first.getImageUrl().endsWith("/files/imagecache/observers_520_220/a/b.jpg"));
        assertEquals(France24.IMAGERATIO.R16_9.getValue(), first.getRatio(), 0.001);
        // With no body, the teaser becomes the description.
        assertEquals("Just the teaser", news.getNewsById("http://site/b".hashCode()).getDescription());
        // The article without an image is never stored under its URL's hash.
        assertNull(news.getNewsById("http://site/c".hashCode()));
    }
}
