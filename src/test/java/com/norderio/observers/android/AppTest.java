/*
 * Drives the whole app through Robolectric against the local servers that StandIns starts: the
 * splash and its error dialog, the main screen's menu and tabs, the home feed, search, pull to
 * refresh, articles, videos, favorites, posting tweets, the profile sign-in and the about page.
 * setUp points the app's preferences at the servers, and tests start screens through launch or
 * startApp. A preference aimed at a closed port provokes network errors. Waiting is done with
 * StandIns.await, whose trivial form flushes the main looper after a click. tearDown clears the
 * manager singletons so the next test fetches anew.
 */
package com.norderio.observers.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.toolbox.social.twitter.TwitterManager;
import com.android.utils.PhotoUtils;
import com.norderio.observers.France24;
import com.norderio.observers.R;
import com.norderio.observers.StandIns;
import com.norderio.observers.android.activities.MainActivity;
import com.norderio.observers.android.activities.SplashActivity;
import com.norderio.observers.android.adapters.NewsAdapter;
import com.norderio.observers.android.adapters.VideosAdapter;
import com.norderio.observers.android.fragments.ArticleFragment;
import com.norderio.observers.android.fragments.DialogAlertFragment;
import com.norderio.observers.android.fragments.HomeFragment;
import com.norderio.observers.android.fragments.VideosFragment;
import com.norderio.observers.android.fragments.WebviewFragment;
import com.norderio.observers.managers.FavoritesManager;
import com.norderio.observers.managers.NewsManager;
import com.norderio.observers.models.NewsItem;
import com.norderio.observers.preferences.France24Preferences;
import com.norderio.observers.preferences.NewsItemPreferences;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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

    /**
     * commit writes synchronously, so the app sees the new value on its next read.
     */
    private static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value)
                .commit();
    }

    /** Runs the splash until it starts the main screen, and opens that. */
    private static ActivityController<MainActivity> launch() throws Exception {
        // setup runs create, start and resume; the splash then loads in the background and starts
        // the main screen, whose intent is reused so MainActivity gets what the splash passed.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    private static MainActivity startApp() throws Exception {
        // For tests that need only the activity; the controller is dropped.
        return launch().get();
    }

    private static DialogAlertFragment dialog(android.support.v4.app.FragmentActivity activity) {
        // Dialogs live in the support fragment manager under the tag "dialog"; null means none is
        // shown.
        return (DialogAlertFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static List<NewsItem> feed(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_home);
        // The home list has header views, so its adapter is a HeaderViewListAdapter around the
        // NewsAdapter; items come from the wrapped one and their indexes do not count the headers.
        NewsAdapter adapter = (NewsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<NewsItem> items = new ArrayList<>();
        for (NewsAdapter.NewsItemWithType item : adapter.getData()) {
            items.add(item.newsItem);
        }
        return items;
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // An absent view reads as an empty string, so await conditions can poll before the screen
        // exists.
        return view == null ? "" : view.getText().toString();
    }

    /** The view a fragment made (inside the frame that support-v4 puts around it). */
    private static View content(Fragment fragment) {
        return ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    /**
     * Depth-first search from view, the view itself included, returning the first of the type or
     * null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // await with a condition already true flushes the main looper once, which runs the work
        // the click posted.
        StandIns.await(() -> true);
    }

    @Test
    public void splashShowsTheBuildAndLoadsNewsVideosAndTweetsBeforeMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Build 2026-12-16 #1", text(splash, R.id.buildnumber));
        // The test relies on the splash starting main only after its fetches, so the counts below
        // are read once they are done.
        StandIns.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // 4 + 3 entries in all; the home test below finds three of them in the feed as tweets.
        assertEquals(4 + 3, NewsManager.getInstance().getAllNews().size());
        assertEquals(2, NewsManager.getInstance().getAllVideos().size());
    }

    @Test
    public void splashWithTheNewsAlreadyHeldFetchesTheVideosThenOpensMain() throws Exception {
        // The news are fetched and waited for before the splash exists, so it finds them already
        // held.
        NewsManager.getInstance().fetchNews(France24.LANG.EN);
        StandIns.await(() -> NewsManager.getInstance().hasNews());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(2, NewsManager.getInstance().getAllVideos().size());
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Object[]> savedDialogListeners() throws Exception {
        Field field = DialogAlertFragment.class.getDeclaredField("mSavedListeners");
        field.setAccessible(true);
        return (Map<Integer, Object[]>) field.get(null);
    }

    @Test
    public void networkErrorDialogClosesOnOkAndRetriesOnRetry() throws Exception {
        // Nothing listens on port 1 of localhost, so every feed request fails at once and the
        // splash shows its error dialog.
        setting(France24.PREF_FEED_BASE_URL, "http://localhost:1");
        ActivityController<SplashActivity> app = Robolectric.buildActivity(SplashActivity.class).setup();
        final SplashActivity first = app.get();
        StandIns.await(() -> dialog(first) != null);
        // Two popups followed by one dismiss by tag leave no progress fragment, which the lookup
        // after the flush checks.
        first.popupProgressDialog();
        first.popupProgressDialog();
        first.dismissDialogIfPossiblebyTag(SplashActivity.TAG_PROGRESS);
        // Fragment transactions are committed through the main looper, so it is flushed before the
        // lookup.
        StandIns.await(() -> true);
        assertNull(first.getSupportFragmentManager().findFragmentByTag(SplashActivity.TAG_PROGRESS));

        // an error that comes in the background shows on return; what the save kept goes with the splash
        int kept = savedDialogListeners().size();
        // Once state is saved a plain fragment commit throws IllegalStateException, so an error
        // delivered in this stopped window has to reach the screen after restart and resume.
        app.pause().saveInstanceState(new Bundle()).stop();
        first.onNewsError("down");
        StandIns.await(() -> true);
        app.restart().resume();
        StandIns.await(() -> dialog(first) != null && dialog(first).getView() != null);
        // OK closes the dialog and finishes the splash.
        dialog(first).getView().findViewById(R.id.btn_ok).performClick();
        assertTrue(first.isFinishing());
        app.pause().stop().destroy();
        // The map is back to its earlier size, so destroying the splash removed what the save had
        // put in it.
        assertEquals(kept, savedDialogListeners().size());

        final SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.await(() -> dialog(second) != null);
        // The servers' URL is restored before Cancel is clicked, so the fetch that follows the
        // click succeeds and the splash opens main.
        setting(France24.PREF_FEED_BASE_URL, StandIns.feed.getBaseUrl());
        dialog(second).getView().findViewById(R.id.btn_cancel).performClick();
        StandIns.await(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertTrue(NewsManager.getInstance().gotNewsData());
    }

    @Test
    public void timelineErrorLoadsTheStoredTweets() throws Exception {
        // A tweet with id 99 is stored under "tweets_EN" before start, and the Twitter URL points
        // at a closed port, so the timeline fails and only the stored copy can supply that id.
        NewsItem stored = new NewsItem(true);
        stored.setId(99L);
        stored.setTitle("A stored tweet");
        List<NewsItem> tweets = new ArrayList<>();
        tweets.add(stored);
        NewsItemPreferences.saveAll(RuntimeEnvironment.getApplication(), "tweets_EN", tweets);
        setting(TwitterManager.PREF_BASE_URL, "http://localhost:1/");
        MainActivity main = startApp();
        assertEquals("A stored tweet", NewsManager.getInstance().getNewsById(99L).getTitle());
        // The failed timeline still leaves the main screen on its home tab.
        assertEquals(MainActivity.TAB_HOME, main.getSelectedTabIndex());
    }

    @Test
    public void menuKeyAndHomeToggleTheMenuWhoseRowsSelectTabsAndBackGoesHomeThenQuits() throws Exception {
        MainActivity main = startApp();
        SlidingMenu menu = (SlidingMenu) main.findViewById(R.id.slidingmenu);
        // The menu key opens the menu, and each click of the action bar's home item toggles it.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(menu.isMenuShowing());
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertFalse(menu.isMenuShowing());
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(menu.isMenuShowing());
        // Back with the menu open only closes it; the tab stays the same.
        main.onBackPressed();
        assertFalse(menu.isMenuShowing());
        menu.toggle();
        ListView rows = (ListView) menu.findViewById(android.R.id.list);
        // Rows are in tab order, so clicking the row at TAB_VIDEOS selects that tab, closes the
        // menu and checks the row.
        rows.performItemClick(null, MainActivity.TAB_VIDEOS, 0);
        StandIns.await(() -> true);
        assertFalse(menu.isMenuShowing());
        assertEquals(MainActivity.TAB_VIDEOS, main.getSelectedTabIndex());
        assertEquals("Videos", main.getSupportActionBar().getTitle());
        assertTrue(rows.isItemChecked(MainActivity.TAB_VIDEOS));

        // Back from another tab returns to Home; from an article it returns to Home, and on Home
        // it finishes the activity.
        main.onBackPressed();
        StandIns.await(() -> true);
        assertEquals(MainActivity.TAB_HOME, main.getSelectedTabIndex());
        // The newest article is shown directly by id.
        main.showNews(NewsManager.getInstance().getLastFrance24(1).get(0).getId());
        StandIns.await(() -> true);
        assertTrue(main.getCurrentMainFragment() instanceof ArticleFragment);
        main.onBackPressed();
        StandIns.await(() -> true);
        assertTrue(main.getCurrentMainFragment() instanceof HomeFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeShowsTwoArticleHeadersAVideoHeaderAndDealsTweetsAndArticles() throws Exception {
        MainActivity main = startApp();
        // The two article headers and the video header are filled apart from the list, which then
        // holds five rows.
        assertEquals("Flood waters reach the old market", text(main, R.id.header_news1_title));
        assertEquals("Volunteers rebuild a village school", text(main, R.id.header_news2_title));
        assertEquals("Harbour mural, start to finish", text(main, R.id.header_video_news1_title));
        List<NewsItem> feed = feed(main);
        assertEquals(5, feed.size());
        // Three tweets and two articles, in this order.
        boolean[] tweets = { true, true, false, true, false };
        for (int i = 0; i < tweets.length; i++) {
            assertEquals(tweets[i], feed.get(i).isTweet());
        }
        assertEquals("Street art covers the harbour wall", feed.get(2).getTitle());
        // a tweet's image or link, and an article's 16:9 image, pick the row layout
        NewsAdapter.TYPE[] types = { NewsAdapter.TYPE.SQUARE_IMAGE, NewsAdapter.TYPE.LARGE_IMAGE,
                NewsAdapter.TYPE.LARGE_IMAGE, NewsAdapter.TYPE.NO_IMAGE, NewsAdapter.TYPE.NO_IMAGE };
        ListView home = (ListView) main.findViewById(R.id.list_home);
        for (int i = 0; i < types.length; i++) {
            // Row types come from the wrapped adapter, which, like feed, ignores the header views.
            assertEquals(types[i], ((NewsAdapter) ((HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter()).getItem(i).type);
        }

        ListView list = (ListView) main.findViewById(R.id.list_home);
        // Position 3 maps to feed item 2 because one header view sits ahead of the items, so the
        // third row's article opens.
        list.performItemClick(null, 3, 0);
        StandIns.await(() -> true);
        assertEquals(feed.get(2).getTitle(), text(main, R.id.txt_title));
        main.onBackPressed();
        // A header opens the article whose title it shows.
        click(main, R.id.header_news1);
        assertEquals("Flood waters reach the old market", text(main, R.id.txt_title));

        // opened with no news held, Home fetches them, then fills its headers and leaves them out of the feed
        NewsManager.getInstance().getNews().clear();
        final MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.await(() -> NewsManager.getInstance().gotNewsData() && text(fresh, R.id.header_news1_title).length() > 0);
        assertEquals("Volunteers rebuild a village school", text(fresh, R.id.header_news2_title));
        // Only two rows remain under the headers in this fresh feed.
        assertEquals(2, feed(fresh).size());
    }

    @Test
    public void searchFiltersTitleAndDescriptionThenCollapsingRestoresTheFeed() throws Exception {
        MainActivity main = startApp();
        // The search item is reached through the ActionMenuView in the window's decor view, where
        // the action bar's menu lives.
        MenuItem search = find(main.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        StandIns.await(() -> true);
        EditText field = (EditText) search.getActionView().findViewById(R.id.searchEditText);
        ListView results = (ListView) main.findViewById(R.id.list_search);

        // Upper-case PAINTERS still finds the street-art item, whose title lacks the word, so the
        // filter ignores case and looks beyond the title.
        field.setText("PAINTERS");
        StandIns.await(() -> true);
        // While a query is active the search container replaces the home list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_home).getVisibility());
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Street art covers the harbour wall", ((NewsAdapter) results.getAdapter()).getNewsItem(0).getTitle());

        field.setText("nothing like this");
        StandIns.await(() -> true);
        assertEquals(0, results.getAdapter().getCount());
        // An empty result shows the no-result view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_result).getVisibility());

        // Collapsing the action view hides the search and brings the home list back.
        search.collapseActionView();
        StandIns.await(() -> true);
        assertEquals(View.GONE, main.findViewById(R.id.search_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_home).getVisibility());
    }

    @Test
    public void pullToRefreshFetchesAgainAndRebuildsTheFeedOrShowsTheError() throws Exception {
        final MainActivity main = startApp();
        final ListView list = (ListView) main.findViewById(R.id.list_home);
        // Held for an identity check: once the news are cleared, a new object at index 2 marks the
        // rebuilt feed.
        final NewsItem before = feed(main).get(2);
        NewsManager.getInstance().getNews().clear();
        pull(list);
        StandIns.await(() -> feed(main).get(2) != before);
        assertEquals(before.getTitle(), feed(main).get(2).getTitle());
        assertEquals(5, feed(main).size());
        // Three tweets are held again after the refresh.
        assertEquals(3, NewsManager.getInstance().getAllTweets().size());

        // With the feed on a closed port a second pull ends in the error dialog, checked through
        // its description text.
        setting(France24.PREF_FEED_BASE_URL, "http://localhost:1");
        pull(list);
        StandIns.await(() -> dialog(main) != null);
        assertEquals(main.getString(R.string.network_error), ((TextView) dialog(main).getView().findViewById(R.id.txt_description)).getText().toString());
    }

    private static void pull(ListView list) {
        // A press near the top, a 300 ms drag to half the list's height and a release; the test
        // relies on that distance passing the list's refresh threshold.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, 100, list.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, list.getHeight() / 2f, 0));
    }

    @Test
    public void articleIsExtractedWhenItHasNoDescriptionAndCanBeAFavoriteAndOpenItsLink() throws Exception {
        final MainActivity main = startApp();
        // Item 1002 is a photo tweet: showing it waits for its image and leaves the description
        // empty.
        NewsItem photo = NewsManager.getInstance().getNewsById(1002L);
        main.showNews(photo.getId());
        StandIns.await(() -> true);
        StandIns.await(() -> ((ImageView) main.findViewById(R.id.image)).getDrawable() != null);
        assertEquals(photo.getTitle(), text(main, R.id.txt_title));
        assertEquals("", text(main, R.id.txt_description));
        main.onBackPressed();
        NewsItem tweet = NewsManager.getInstance().getNewsById(1001L);
        main.showNews(tweet.getId());
        // Item 1001's description is filled from its linked page, so the await polls until the
        // extracted text arrives.
        StandIns.await(() -> text(main, R.id.txt_description).contains("two metres"));
        assertEquals("@observers_en", text(main, R.id.txt_contributor));
        // a photo tweet is not extracted: its photo is no page
        assertNull(NewsManager.getInstance().getNewsById(1002L).getDescription());

        // The favorite click marks 1001 in FavoritesManager; the link button then replaces the
        // main fragment with a WebviewFragment on the article's page.
        click(main, R.id.btn_favorite);
        assertTrue(FavoritesManager.getInstance().isFavorite(NewsManager.getInstance().getNewsById(1001L)));
        click(main, R.id.btn_link);
        Fragment web = main.getCurrentMainFragment();
        assertTrue(web instanceof WebviewFragment);
        // content unwraps the support frame to reach the WebView itself.
        assertEquals(StandIns.feed.getBaseUrl() + "/articles/flood.html",
                shadowOf((android.webkit.WebView) content(web)).getLastLoadedUrl());
    }

    @Test
    public void videosAreListedNewestFirstAndATapPlaysTheMp4() throws Exception {
        MainActivity main = startApp();
        // with no videos held and the feed down, the error takes the spinner away; a refresh lists them
        NewsManager.getInstance().getVideos().clear();
        setting(France24.PREF_FEED_BASE_URL, "http://localhost:1");
        main.selectTabIndex(MainActivity.TAB_VIDEOS);
        StandIns.await(() -> dialog(main) != null);
        assertEquals(View.GONE, main.getCurrentMainFragment().getView().findViewById(R.id.loadingLayout).getVisibility());
        setting(France24.PREF_FEED_BASE_URL, StandIns.feed.getBaseUrl());
        ((VideosFragment) main.getCurrentMainFragment()).refresh();
        StandIns.await(() -> NewsManager.getInstance().gotVideosData());
        ListView list = (ListView) main.findViewById(R.id.list_home);
        // This list's adapter is the VideosAdapter itself, with no header wrapper, so click
        // positions equal item indexes.
        VideosAdapter videos = (VideosAdapter) list.getAdapter();
        assertEquals("Harbour mural, start to finish", videos.getItem(0).getTitle());
        assertEquals("Drone view of the flooded valley", videos.getItem(1).getTitle());
        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(StandIns.feed.getBaseUrl() + "/videos/valley.mp4", play.getData().toString());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void favoritesAreListedAndSurviveARestart() throws Exception {
        MainActivity main = startApp();
        // The third of the latest three articles is toggled into favorites directly, not through
        // the UI.
        NewsItem mural = NewsManager.getInstance().getLastFrance24(3).get(2);
        FavoritesManager.getInstance().toggle(mural);
        main.selectTabIndex(MainActivity.TAB_FAVORITES);
        StandIns.await(() -> true);
        ListView list = (ListView) content(main.getCurrentMainFragment());
        assertEquals(1, list.getAdapter().getCount());

        // Initializing FavoritesManager again, as at a restart, and building a new MainActivity
        // must still list the same item.
        FavoritesManager.initialize(RuntimeEnvironment.getApplication(), NewsManager.getInstance());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        restarted.selectTabIndex(MainActivity.TAB_FAVORITES);
        StandIns.await(() -> true);
        list = (ListView) content(restarted.getCurrentMainFragment());
        assertEquals(mural.getTitle(), ((NewsAdapter) list.getAdapter()).getNewsItem(0).getTitle());
        // Tapping the favorite opens its article.
        list.performItemClick(null, 0, 0);
        StandIns.await(() -> true);
        assertEquals(mural.getTitle(), text(restarted, R.id.txt_title));
    }

    private static void signIn() throws Exception {
        // Signs in before any screen starts, waiting first for the login and then for the user
        // that getUserInfo fetches.
        StandIns.signIn();
        StandIns.await(() -> TwitterManager.getInstance().isLoggedIn());
        TwitterManager.getInstance().getUserInfo();
        StandIns.await(() -> TwitterManager.getInstance().getUser() != null);
    }

    @Test
    public void contributeSendsATextTweetAndAPhotoTweetAndCountsThem() throws Exception {
        signIn();
        final MainActivity main = startApp();
        main.selectTabIndex(MainActivity.TAB_CONTRIBUTE);
        StandIns.await(() -> true);
        EditText text = (EditText) main.findViewById(R.id.edit_text);
        Button tweet = (Button) main.findViewById(R.id.btn_tweet);
        // The text starts with the hashtag prefix alone, and the button stays disabled until
        // something follows it.
        assertEquals("#obs ", text.getText().toString());
        assertFalse(tweet.isEnabled());

        text.append("the bridge is closed");
        assertTrue(tweet.isEnabled());
        tweet.performClick();
        // Success shows a plain AlertDialog; reset clears it so the next await waits for a new
        // one.
        StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.tweet_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Each successful tweet raises the stored contributions count by one.
        assertEquals(1, France24Preferences.getContributionsCount(main));
        ShadowAlertDialog.reset();

        click(main, R.id.btn_photo);
        // The photo button starts a chooser for a result, and the picked file is fed back through
        // receiveResult.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 1600 by 1200 PNG, large and landscape, so the checks below can see it was scaled
            // down and kept its orientation.
            android.graphics.Bitmap.createBitmap(1600, 1200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        StandIns.await(() -> main.findViewById(R.id.photo_view).getVisibility() == View.VISIBLE);
        // After the first tweet the text is back to the prefix, and the attached photo alone
        // enables the button.
        assertEquals("#obs ", text.getText().toString());
        assertTrue(tweet.isEnabled());
        // The last file listed in BASEDIR is taken as the image to send; decoding only its bounds
        // shows a JPEG narrower than 1600 px and still wider than tall.
        File[] sent = new File(France24.BASEDIR).listFiles();
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        jpeg.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sent[sent.length - 1].getPath(), jpeg);
        assertEquals("image/jpeg", jpeg.outMimeType);
        assertTrue(jpeg.outWidth < 1600 && jpeg.outWidth > jpeg.outHeight);
        File notAPhoto = File.createTempFile("notes", ".txt");
        Files.write(notAPhoto.toPath(), "not a photo".getBytes());
        // decodeSmall returns null for a file that is not an image.
        assertNull(PhotoUtils.decodeSmall(main, Uri.fromFile(notAPhoto)));
        tweet.performClick();
        StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.tweet_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(2, France24Preferences.getContributionsCount(main));
    }

    @Test
    public void profileSignsInOnTheAuthorizationPageShowingTheUserAndSignsOutOrSaysWhyItFailed() throws Exception {
        // The controller is kept so the callback can later be delivered to this running activity
        // through newIntent.
        ActivityController<MainActivity> app = launch();
        final MainActivity main = app.get();
        main.selectTabIndex(MainActivity.TAB_PROFILE);
        StandIns.await(() -> true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_sign_in).getVisibility());
        click(main, R.id.btn_sign_in);
        Intent page = StandIns.openedPage();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Sign-in opens the Twitter server's authorization page with the request token in its
        // query.
        assertTrue(page.getDataString().startsWith(StandIns.twitter.getBaseUrl() + "oauth/authorize?oauth_token="));
        // the browser follows the page to the callback, which Android hands to the running main screen
        Intent callback = new Intent(Intent.ACTION_VIEW, StandIns.browse(page)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The callback resolves to MainActivity in singleTask mode, so Android hands it to the
        // running instance, which app.newIntent simulates.
        ActivityInfo target = main.getPackageManager().resolveActivity(callback, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        app.newIntent(callback);
        StandIns.await(() -> text(main, R.id.txt_name).equals("Field Reporter"));
        // Once the callback completes the login, the profile shows the user's name and
        // contribution count.
        assertEquals("0 contributions", text(main, R.id.txt_contributions));
        assertEquals(View.GONE, main.findViewById(R.id.btn_sign_in).getVisibility());

        // Signing out shows the sign-in button again and clears the name.
        click(main, R.id.btn_sign_out);
        StandIns.await(() -> main.findViewById(R.id.btn_sign_in).getVisibility() == View.VISIBLE);
        assertEquals("", text(main, R.id.txt_name));

        // With the Twitter URL on a closed port, sign-in fails with a dialog naming the refused
        // connection, and the sign-in button stays visible.
        setting(TwitterManager.PREF_BASE_URL, "http://localhost:1/");
        click(main, R.id.btn_sign_in);
        StandIns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Connection refused"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_sign_in).getVisibility());
    }

    @Test
    public void aboutShowsTheBuildAndPoweredByOpensTheBrowser() throws Exception {
        MainActivity main = startApp();
        main.selectTabIndex(MainActivity.TAB_ABOUT);
        StandIns.await(() -> true);
        assertEquals("Build 2026-12-16 #1", text(main, R.id.buildnumber));
        // The powered-by view opens the browser through a VIEW intent.
        click(main, R.id.powered_by);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.studio.example", browser.getDataString());
    }
}
