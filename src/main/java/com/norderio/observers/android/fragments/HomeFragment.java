/*
 * Shows the home news feed: a header block with up to two lead articles and one lead video, then a
 * list, grid or staggered grid of items taken from the shared news manager, and a search overlay
 * driven by an action bar item. Which feed widgets exist depends on the inflated layout, and
 * whether the staggered grid is present changes how headers, search input and ordering are built.
 * News flows from the manager through setHeaderView, which picks the headers and fills mNews, and
 * then through setNewsLayout, which reorders a copy and hands it to the main adapter. A refresh
 * chains a news fetch, an optional video fetch and a Twitter timeline fetch through listener
 * callbacks. isRefreshing tells onNewsReceived which of these paths it is on, and the resulting
 * view updates are posted through mHandler.
 */
package com.norderio.observers.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.StaggeredGridView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.toolbox.Log;
import com.android.toolbox.ToolBox;
import com.android.toolbox.listeners.OnCustomClickListenerInterface;
import com.android.toolbox.social.twitter.TwitterManager;
import com.android.utils.KeyboardUtils;
import com.android.utils.StringUtility;
import com.norderio.observers.France24;
import com.norderio.observers.R;
import com.norderio.observers.android.adapters.NewsAdapter;
import com.norderio.observers.android.adapters.SGVAdapter;
import com.norderio.observers.android.listeners.INewsListeners;
import com.norderio.observers.managers.NewsManager;
import com.norderio.observers.managers.UrlImageExtractor;
import com.norderio.observers.models.NewsItem;
import com.norderio.observers.models.VideoNewsItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.woozzu.android.widget.RefreshableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import twitter4j.Status;

/**
 * Implements the listener interfaces itself so the fragment can register as the listener of the
 * news manager, the image extractor, the refreshable list and the Twitter manager. The news
 * manager and image extractor registrations are dropped in onPause and restored in onResume; the
 * Twitter one lasts only for a refresh.
 */
public class HomeFragment extends AbstractFragment implements View.OnClickListener, OnCustomClickListenerInterface,
        INewsListeners, TextView.OnEditorActionListener, UrlImageExtractor.OnUrlImageExtractedListener,
        RefreshableListView.OnRefreshListener, TwitterManager.ITwitterListener {
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Each feed widget is looked up in the inflated layout and stays null when that layout lacks
     * it, so their uses below are guarded by null checks.
     */
    private RefreshableListView mListView = null;
    private GridView mGridView;
    private StaggeredGridView mSGV;
    /**
     * Main feed adapter. It is created only while null, so it survives view recreation. It is an
     * SGVAdapter when the staggered grid exists, otherwise a plain NewsAdapter.
     */
    private NewsAdapter mNewsAdapter = null;
    /**
     * Separate adapter for search results; it gets a snapshot from getNewsToSearch each time the
     * search item expands and is then filtered by applySearch.
     */
    private NewsAdapter mSearchNewsAdapter;
    private AbsListView mSearchListView = null;

    private View mPhoneFooterView = null;
    private View mSearchContainer;
    /**
     * Header block views, looked up in mHeaderView. Each layout's tag holds the item it shows, set
     * in setHeaderView and read back in onClick.
     */
    private View mLayoutNews1;
    private TextView mTextTitleNews1;
    private TextView mTextAuthorNews1;
    private ImageView mImgNews1;

    private View mLayoutNews2;
    private TextView mTextTitleNews2;
    private TextView mTextAuthorNews2;
    private ImageView mImgNews2;

    private View mLayoutVideoNews1;
    private TextView mTextTitleVideoNews1;
    private TextView mTextAuthorVideoNews1;
    private ImageView mImgVideoNews1;

    /**
     * Spinner shown only while the first fetch runs; setNewsLayout and onNewsError hide it.
     */
    private View mLayoutProgressBarNews;
    private NewsManager mNewsManager = NewsManager.getInstance();
    private PullToRefreshGridView mPullRefreshGridView;
    private PullToRefreshStaggeredGridView mPullRefreshSGV;
    private EditText mSearchView;
    private MenuItem mSearchItem;
    private View mHeaderView;
    /**
     * Created in onCreate; the manager callbacks post their view updates through it instead of
     * touching views directly.
     */
    private Handler mHandler;
    private View mNoResultView;
    /**
     * Working list built by setHeaderView: the manager's news sorted, with the header articles
     * removed when there is no staggered grid, or with the lead video appended when there is one.
     * Callers copy it before setNewsLayout, because that method sorts its argument in place.
     */
    private List<NewsItem> mNews;

    /**
     * When true, the next onNewsReceived of a refresh fetches videos instead of the timeline; it
     * is cleared on use and in finishedRefreshing.
     */
    private boolean refreshVideos;
    /**
     * Set by both refresh entry points and cleared in finishedRefreshing; it separates the refresh
     * chain from the first load in the news callbacks.
     */
    private boolean isRefreshing;
    /**
     * Items currently shown in the header, kept so getNewsToSearch can search them even after they
     * were removed from mNews.
     */
    private NewsItem header1News;
    private NewsItem header2News;
    private VideoNewsItem videoNews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        // The handler binds to the thread running onCreate, which is the main thread for fragment
        // callbacks.
        mHandler = new Handler();
        setHasOptionsMenu(true);
    }

    /**
     * Looks up every view, wires the refresh listeners and fills the header at once from whatever
     * the manager already holds. Adapters and the header's attachment come later, in
     * onActivityCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mSearchContainer = view.findViewById(R.id.search_container);
        // The search overlay stays hidden until applySearch gets a non-empty query.
        mSearchContainer.setVisibility(View.GONE);
        mSearchListView = (AbsListView) view.findViewById(R.id.list_search);
        mNoResultView = view.findViewById(R.id.no_result);
        mSearchListView.setEmptyView(mNoResultView);
        mListView = (RefreshableListView) view.findViewById(R.id.list_home);
        if (mListView != null) {
            mListView.setOnRefreshListener(this);
        }
        mPullRefreshGridView = (PullToRefreshGridView) view.findViewById(R.id.pull_refresh_grid);
        if (mPullRefreshGridView != null) {
            mGridView = mPullRefreshGridView.getRefreshableView();
            // Pulling in either direction runs the same refresh chain.
            mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                @Override
                public void onPullDownToRefresh(
                        com.handmark.pulltorefresh.library.PullToRefreshBase<GridView> refreshView) {
                    HomeFragment.this.refresh();
                }

                @Override
                public void onPullUpToRefresh(
                        com.handmark.pulltorefresh.library.PullToRefreshBase<GridView> refreshView) {
                    HomeFragment.this.refresh();
                }
            });
        }
        mPullRefreshSGV = (PullToRefreshStaggeredGridView) view.findViewById(R.id.staggered_grid);
        if (mPullRefreshSGV != null) {
            mSGV = mPullRefreshSGV.getRefreshableView();
            mPullRefreshSGV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<StaggeredGridView>() {

                @Override
                public void onPullDownToRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
                    HomeFragment.this.refresh();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
                    HomeFragment.this.refresh();
                }

            });
            // Pauses image extraction while the staggered grid scrolls; see mScrollListener.
            mSGV.setOnScrollListener(mScrollListener);
        }
        mLayoutProgressBarNews = view.findViewById(R.id.loadingLayout);

        // Header views
        mHeaderView = inflater.inflate(R.layout.item_news_header, null);

        mLayoutNews1 = mHeaderView.findViewById(R.id.header_news1);
        mTextTitleNews1 = (TextView) mHeaderView.findViewById(R.id.header_news1_title);
        mTextAuthorNews1 = (TextView) mHeaderView.findViewById(R.id.header_news1_authors);
        mImgNews1 = (ImageView) mHeaderView.findViewById(R.id.header_news1_image);

        mLayoutNews2 = mHeaderView.findViewById(R.id.header_news2);
        mTextTitleNews2 = (TextView) mHeaderView.findViewById(R.id.header_news2_title);
        mTextAuthorNews2 = (TextView) mHeaderView.findViewById(R.id.header_news2_authors);
        mImgNews2 = (ImageView) mHeaderView.findViewById(R.id.header_news2_img);

        mLayoutVideoNews1 = mHeaderView.findViewById(R.id.header_video_news1);
        mTextTitleVideoNews1 = (TextView) mHeaderView.findViewById(R.id.header_video_news1_title);
        mTextAuthorVideoNews1 = (TextView) mHeaderView.findViewById(R.id.header_video_news1_authors);
        mImgVideoNews1 = (ImageView) mHeaderView.findViewById(R.id.header_video_news1_img);

        mLayoutNews1.setOnClickListener(this);
        mLayoutNews2.setOnClickListener(this);
        mLayoutVideoNews1.setOnClickListener(this);

        // Paired with unregisterListener in onPause; onResume registers again.
        UrlImageExtractor.getInstance().registerListener(this);
        // Besides filling the header, this sets mNews, which onActivityCreated copies when the
        // manager already has data.
        setHeaderView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mNewsAdapter == null) {
            if (mSGV != null) {
                // The SGVAdapter gets this fragment as its custom click listener, so staggered
                // grid taps arrive in OnCustomClick rather than through an item click listener.
                mNewsAdapter = new SGVAdapter(getActivity().getApplicationContext(), this);
            }
            else {
                mNewsAdapter = new NewsAdapter(getActivity().getApplicationContext());
            }
        }
        if (mSearchNewsAdapter == null) {
            mSearchNewsAdapter = new NewsAdapter(getActivity().getApplicationContext());
        }
        if (mSearchListView != null) {
            mSearchListView.setAdapter(mSearchNewsAdapter);
            mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mListeningActivity != null) {
                        // Search positions map straight onto adapter items because the search list
                        // has no header. The item's type decides whether the video or the article
                        // screen opens.
                        NewsItem news = mSearchNewsAdapter.getNewsItem(position);
                        if (news instanceof VideoNewsItem) {
                            mListeningActivity.showVideos(news.getId());
                        }
                        else {
                            mListeningActivity.showNews(news.getId());
                        }
                        // The keyboard is hidden from the search action view, which holds the edit
                        // text.
                        KeyboardUtils.hideKeyboard(mSearchItem.getActionView());
                    }

                }
            });
        }

        if (mListView != null) {
            // The header is added before setAdapter, since ListView on older platform versions
            // accepts headers only before an adapter is set.
            mListView.addHeaderView(mHeaderView);
            mListView.setHeaderDividersEnabled(false);
            mListView.setAdapter(mNewsAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the header view, so adapter index is position - 1: tapping
                    // position 3 opens adapter item 2, and tapping the header falls through to the
                    // header's own click listener.
                    if (mListeningActivity != null && position > 0) { // if 0 is
                                                                      // the
                                                                      // header
                        NewsItem news = mNewsAdapter.getNewsItem(position - 1);
                        mListeningActivity.showNews(news.getId());
                    }

                }
            });
        }

        if (mPullRefreshGridView != null) {
            ((ViewGroup) (mGridView.getParent())).addView(mHeaderView);
            if (mGridView != null) {
                mGridView.setAdapter(mNewsAdapter);
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mListeningActivity != null && position > 0) { // if 0
                                                                          // is
                                                                          // the
                                                                          // header
                            NewsItem news = mNewsAdapter.getNewsItem(position - 1);
                            mListeningActivity.showNews(news.getId());
                        }

                    }
                });
            }
        }
        if (mSGV != null) {
            // The staggered grid always shows four columns here.
            mSGV.setColumnCount(4);
            mSGV.setAdapter(mNewsAdapter);
        }
        // On the first load the fragment listens on the manager and fetches in the device locale's
        // language, and onNewsReceived fills the feed later. Otherwise mNews, already set by
        // setHeaderView in onCreateView, is shown at once.
        if (!mNewsManager.gotNewsData()) {
            mLayoutProgressBarNews.setVisibility(View.VISIBLE);
            mNewsManager.addListener(this);
            mNewsManager.fetchNews(France24.LANG.get(Locale.getDefault().getLanguage()));
        }
        else {
            setNewsLayout(new ArrayList<NewsItem>(mNews));
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.e(TAG, "onCreateOptionsMenu sherlock");
        inflater.inflate(R.menu.menu_phone_home, menu);

        mSearchItem = menu.findItem(R.id.menu_search);
        mSearchView = (EditText) mSearchItem.getActionView().findViewById(R.id.searchEditText);
        mSearchView.setOnEditorActionListener(this);
        mSearchView.clearFocus();

        mSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Posted so that focus and keyboard are requested after the action view
                        // has expanded. The search adapter gets a fresh snapshot of the feed at
                        // this point, so items that arrive later are searched only after the next
                        // expansion.
                        mSearchView.post(new Runnable() {
                            @Override
                            public void run() {
                                mSearchView.requestFocus();
                                KeyboardUtils.showKeyboard(mSearchView);
                                mSearchNewsAdapter.setData(getNewsToSearch());
                                applySearch(mSearchView.getText().toString());
                            }
                        });
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        KeyboardUtils.hideKeyboard(mSearchView);
                        // An empty query hides the overlay and shows the feed again.
                        applySearch("");
                        return true;
                    }
                });
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                applySearch(s.toString());
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.i(TAG, "onEditorAction");
        KeyboardUtils.hideKeyboard(v);
        return false;
    }

    /**
     * Builds what search looks through. Without the staggered grid the header items were taken out
     * of mNews, so they are put back first, in the order header 1, video, header 2, followed by
     * the adapter's items. Example: headers A and B, video V, adapter [t1, a1] gives [A, V, B, t1,
     * a1]. With the staggered grid the adapter already holds them.
     */
    private List<NewsItem> getNewsToSearch() {
        List<NewsItem> newsToSearch = new ArrayList<NewsItem>();
        if (mSGV == null) {
            if (header1News != null) {
                newsToSearch.add(header1News);
            }
            if (videoNews != null) {
                newsToSearch.add(videoNews);
            }
            if (header2News != null) {
                newsToSearch.add(header2News);
            }
        }

        newsToSearch.addAll(mNewsAdapter.getAllNews());
        return newsToSearch;
    }

    /**
     * A non-empty query shows the search overlay, hides whichever feed widgets exist and filters
     * the search adapter. An empty query reverses the visibility only and leaves the last filter
     * in the adapter.
     */
    private void applySearch(String searchString) {
        Log.i(TAG, "Search: " + searchString);
        if (StringUtility.notEmpty(searchString)) {
            mSearchContainer.setVisibility(View.VISIBLE);
            if (mListView != null) {
                mListView.setVisibility(View.GONE);
            }
            if (mPullRefreshGridView != null) {
                mPullRefreshGridView.setVisibility(View.GONE);
            }

            if (mPullRefreshSGV != null) {
                mPullRefreshSGV.setVisibility(View.GONE);
            }

            if (mSGV != null) {
                mSGV.setVisibility(View.GONE);
            }
            mSearchNewsAdapter.setSearchFilter(searchString);
        }
        else {
            mSearchContainer.setVisibility(View.GONE);
            if (mListView != null) {
                mListView.setVisibility(View.VISIBLE);
            }
            if (mPullRefreshGridView != null) {
                mPullRefreshGridView.setVisibility(View.VISIBLE);
            }

            if (mPullRefreshSGV != null) {
                mPullRefreshSGV.setVisibility(View.VISIBLE);
            }

            if (mSGV != null) {
                mSGV.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Sorts the manager's news by NewsItem's natural order and makes the first two non-tweet items
     * headers 1 and 2, setting their text, image and tag. The first video after sorting becomes
     * the lead video. mNews is left as the list the feed is built from.
     */
    private void setHeaderView() {
        mNews = mNewsManager.getAllNews();
        Collections.sort(mNews);
        int count = 0;
        if (mNews != null && !mNews.isEmpty()) {
            for (int i = 0; i < mNews.size(); i++) {
                NewsItem news = mNews.get(i);
                // Tweets never become headers, and count stops the selection after two items.
                if (news != null && !news.isTweet() && count < 2) {
                    if (count == 0) {
                        header1News = news;
                        mTextTitleNews1.setText(news.getTitle());
                        // contributorFor puts a default text in place of an empty contributor.
                        mTextAuthorNews1.setText(contributorFor(news));
                        ToolBox.downloadImage(news.getImageUrl(), mImgNews1);
                        mLayoutNews1.setTag(news);
                        // Removing index i slides the next item into i, and the i-- below makes
                        // the loop look at that index again. Example: [T1, A, B, C] with T1 a
                        // tweet: A becomes header 1 and the list is [T1, B, C]; B, now at index 1,
                        // becomes header 2, leaving [T1, C].
                        if (mSGV == null) {
                            // mSGV displays news in hero
                            // so if mSGV is null we have to
                            // remove it from the list
                            mNews.remove(i);
                        }
                        i--;
                    }
                    else if (count == 1) {
                        header2News = news;
                        mTextTitleNews2.setText(news.getTitle());
                        Log.i(TAG, "Contributor: " + news.getFirstContributor());
                        mTextAuthorNews2.setText(contributorFor(news));
                        ToolBox.downloadImage(news.getImageUrl(), mImgNews2);
                        mLayoutNews2.setTag(news);
                        if (mSGV == null) {
                            // mSGV displays news in hero
                            // so if mSGV is null we have to
                            // remove it from the list
                            mNews.remove(i);
                        }
                        i--;
                    }
                    count++;
                }
            }
        }

        // Only the first video after sorting is used. In the staggered grid it is also appended to
        // mNews, and alternateTweetsAndArticles then places it near the top.
        List<VideoNewsItem> heroVideoNews = mNewsManager.getAllVideos();
        Collections.sort(heroVideoNews);
        if (heroVideoNews != null && !heroVideoNews.isEmpty()) {
            VideoNewsItem video = heroVideoNews.get(0);
            if (video != null) {
                videoNews = video;
                mTextTitleVideoNews1.setText(video.getTitle());
                ToolBox.downloadImage(video.getImageUrl(), mImgVideoNews1);
                mLayoutVideoNews1.setTag(video);
                if (mSGV != null) {
                    // mSGV displays news in hero so
                    // if mSGV not null we have to insert it
                    // in the list
                    mNews.add(videoNews);
                }
            }
        }
    }

    /**
     * Falls back to the default contributor string when the first contributor is empty. The string
     * is read through mListeningActivity, so this needs an attached activity.
     */
    private String contributorFor(NewsItem newsItem) {
        return StringUtility.isEmpty(newsItem.getFirstContributor()) ? mListeningActivity.getString(R.string.default_contributor)
                : newsItem.getFirstContributor();
    }

    /**
     * Hides the spinner and gives the adapter the reordered items. It does nothing before
     * onActivityCreated has created the adapter.
     */
    private void setNewsLayout(List<NewsItem> news) {
        Log.e(TAG, "setNewsLayout size:" + news.size());
        if (mNewsAdapter != null) {
            mLayoutProgressBarNews.setVisibility(View.GONE);
            mNewsAdapter.setData(alternateTweetsAndArticles(news));

        }
    }

    /**
     * Sorts the list in place, splits it into tweet, article and video queues that keep the sorted
     * order, then interleaves them. The staggered grid starts with article, video, article. After
     * that the loop repeats tweet, tweet, article until tweets and articles are both used up;
     * videos are placed only in that staggered opening, so at most one appears. Example, list mode
     * with tweets t1..t3 and articles a1, a2: the result is t1, t2, a1, t3, a2.
     */
    private List<NewsItem> alternateTweetsAndArticles(List<NewsItem> newsItems) {
        List<NewsItem> finalItems = new ArrayList<NewsItem>();
        Queue<NewsItem> tweets = new LinkedList<NewsItem>();
        Queue<NewsItem> articles = new LinkedList<NewsItem>();
        Queue<NewsItem> videos = new LinkedList<NewsItem>();
        // This sort changes the caller's list, which is why callers pass a copy of mNews.
        Collections.sort(newsItems);
        for (NewsItem item : newsItems) {
            if (item instanceof VideoNewsItem) {
                videos.add(item);
            }
            else if (item.isTweet()) {
                tweets.add(item);
            }
            else {
                articles.add(item);
            }
        }

        if (mSGV != null) { // Only do that for the hero (StaggeredGScrollView)
            addIfPossible(articles, finalItems);
            addIfPossible(videos, finalItems);
            addIfPossible(articles, finalItems);
        }

        while (!tweets.isEmpty() || !articles.isEmpty()) {
            addIfPossible(tweets, finalItems);
            addIfPossible(tweets, finalItems);
            addIfPossible(articles, finalItems);
        }

        return finalItems;

    }

    /**
     * Takes the head of the queue only when there is one, so a round can come up short once a
     * queue runs dry, without adding empty entries.
     */
    private static <T> void addIfPossible(Queue<T> from, List<T> to) {
        if (!from.isEmpty()) {
            to.add(from.poll());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.e(TAG, "[onDestroyView]");
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        Log.e(TAG, "[onCreateAnimation] anim:" + anim + " tansit:" + transit + " enter:" + enter + " nextAnim:"
                + nextAnim);
        if (!enter) {
            if (nextAnim == 0) {
                Log.e(TAG, "[onCreateAnimation] cleaning fragment directly");
                if (mListView != null) {
                    mListView.setAdapter(null);
                }
                if (mGridView != null) {
                    mGridView.setAdapter(null);
                }
                if (mSGV != null) {
                    mSGV.setAdapter(null);
                }
                if (mSearchListView != null) {
                    mSearchListView.setAdapter(null);
                }
            }
            else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "[onCreateAnimation] cleaning fragment in runnable");
                        if (mListView != null) {
                            mListView.setAdapter(null);
                        }
                        if (mGridView != null) {
                            mGridView.setAdapter(null);
                        }
                        if (mSGV != null) {
                            mSGV.setAdapter(null);
                        }
                        if (mSearchListView != null) {
                            mSearchListView.setAdapter(null);
                        }
                    }
                }, 500);
            }
        }
        // The listener only logs the animation's start and end.
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Log.e(TAG, "[onAnimationStart] enter:" + enter);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e(TAG, "[onAnimationEnd] enter:" + enter);

            }

        };
        if (anim != null) {
            anim.setAnimationListener(listener);
        }
        else if (nextAnim != 0) {
            Log.e(TAG, "[onCreateAnimation] listener should be setted on stackAnimation");
            Animation stackAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), nextAnim);
            stackAnimation.setAnimationListener(listener);
            anim = stackAnimation;
        }
        else {
            Log.e(TAG, "[onCreateAnimation] listener should be setted on fadeTransitionAnimation");
            Animation fadeTransitionAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                    R.anim.empty);
            fadeTransitionAnimation.setAnimationListener(listener);
            anim = fadeTransitionAnimation;
        }
        return anim;
    }

    @Override
    public void onPause() {
        super.onPause();
        UrlImageExtractor.getInstance().unregisterListener(this);
        mNewsManager.removeListener(this);
        Log.i(TAG, "onPause");
        applySearch(null);
        KeyboardUtils.hideKeyboard(mSearchView);
    }

    @Override
    public void onResume() {
        super.onResume();
        UrlImageExtractor.getInstance().registerListener(this);
        mNewsManager.addListener(this);
        Log.i(TAG, "onResume");
        applySearch(null);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_news1:
                NewsItem news = (NewsItem) mLayoutNews1.getTag();
                if (news != null) {
                    mListeningActivity.showNews(news.getId());
                }
                break;

            case R.id.header_video_news1:
                VideoNewsItem video = (VideoNewsItem) mLayoutVideoNews1.getTag();
                if (video != null) {
                    mListeningActivity.showVideos(video.getId());
                }
                break;
            case R.id.header_news2:
                news = (NewsItem) mLayoutNews2.getTag();
                if (news != null) {
                    mListeningActivity.showNews(news.getId());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void update() {
        // Do nothing
    }

    @Override
    public void OnCustomClick(View aView, int position) {
        switch (aView.getId()) {
            case R.id.item_news_rootview:
                if (mListeningActivity != null) {
                    NewsItem news = mNewsAdapter.getNewsItem(position);
                    if (news instanceof VideoNewsItem) {
                        mListeningActivity.showVideos(news.getId());
                    }
                    else {
                        mListeningActivity.showNews(news.getId());
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onNewsReceived(final List<Long> ids) {
        if (isRefreshing) {
            France24.LANG lang = France24.LANG.get(Locale.getDefault().getLanguage());
            if (refreshVideos) {
                refreshVideos = false;
                mNewsManager.fetchVideos(lang);
            }
            else {
                TwitterManager.getInstance().addListener(this);
                TwitterManager.getInstance().getPublicUserTimeline(France24.getTwitterAccount(lang));
            }

        }
        else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The headers are rebuilt first, as after a refresh: the first news may come
                    // only now.
                    setHeaderView();
                    setNewsLayout(new ArrayList<NewsItem>(mNews));
                }
            });
        }

    }

    @Override
    public void onNewsError(String details) {
        mListeningActivity.popupError(mListeningActivity.getString(R.string.network_error));
        if (isRefreshing) {
            finishedRefreshing();
        }
        else {
            // The first fetch showed the spinner.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mLayoutProgressBarNews.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onUrlImageExtracted(NewsItem newsItem, String imageUrl) {
        if (imageUrl != null) {
            Log.i(TAG, "onUrlImageExtracted: " + imageUrl + " for " + newsItem.getId() + " - " + newsItem.getTitle());
            // Update Adapters
            if (mNewsAdapter != null) {
                mNewsAdapter.notifyDataSetChanged();
            }
            if (mSearchNewsAdapter != null) {
                mSearchNewsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh(RefreshableListView listView) {
        isRefreshing = true;
        mNewsManager.fetchNews(France24.LANG.get(Locale.getDefault().getLanguage()));
    }

    @Override
    public void OnTwitterLoggedIn() {
    }

    @Override
    public void OnTwitterLoggedOut() {
    }

    @Override
    public void OnTwitterUserInfoReceived() {
    }

    @Override
    public void OnTwitterTweetSent() {
    }

    @Override
    public void OnTwitterTweetError(String error) {
    }

    @Override
    public void OnTwitterUserTimelineReceived(List<Status> status) {
        mNewsManager.processTweets(status);
        finishedRefreshing();
    }

    @Override
    public void OnTwitterUserTimelineError(String error) {
        // On timeline failure the manager loads tweets by its own means, and the refresh still
        // ends.
        mNewsManager.loadTweets();
        finishedRefreshing();
    }

    /**
     * Ends the refresh chain: it clears both flags and stops listening to Twitter, then on the
     * main thread rebuilds header and feed from the manager and stops the indicator of each widget
     * that exists.
     */
    private void finishedRefreshing() {
        isRefreshing = false;
        refreshVideos = false;
        TwitterManager.getInstance().removeListener(this);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                setHeaderView();
                setNewsLayout(new ArrayList<NewsItem>(mNews));
                if (mListView != null) {
                    mListView.completeRefreshing();
                }
                if (mPullRefreshGridView != null) {
                    mPullRefreshGridView.onRefreshComplete();
                }
                if (mPullRefreshSGV != null) {
                    mPullRefreshSGV.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void OnTwitterLogginError(String details) {
    }

    /**
     * Shared by both pull-to-refresh listeners; the news manager's callbacks carry the chain on
     * from here.
     */
    private void refresh() {
        isRefreshing = true;
        mNewsManager.fetchNews(France24.LANG.get(Locale.getDefault().getLanguage()));
    }

    /**
     * Image URL extraction is paused while the staggered grid moves and resumed when it comes to
     * rest, which keeps that work away from scrolling. Other states are ignored.
     */
    private StaggeredGridView.OnScrollListener mScrollListener = new StaggeredGridView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(ViewGroup view, int scrollState) {
            Log.e(TAG, "[onScrollStateChanged] scrollState:" + scrollState);
            switch (scrollState) {
                // idle
                case 0:
                    UrlImageExtractor.getInstance().resume();
                    break;

                // touch scroll or fling
                case 1:
                case 2:
                    UrlImageExtractor.getInstance().pause();
                    break;

                default:
                    break;
            }

        }

        @Override
        public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            Log.e(TAG, "[onScroll] firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount
                    + " totalItemCount:" + totalItemCount);
        }
    };
}
