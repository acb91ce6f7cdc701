/*
 * Keeps an in-memory store of news items, tweets and video items for the app and reports changes
 * to registered listeners. Feed requests go through the inherited request machinery, and
 * onRequestDone turns their completion into listener events. Article bodies are extracted on a
 * worker thread with boilerpipe, and the enriched item replaces the original under the same id.
 * Tweets arrive through processTweets, where shortened links are expanded and the results are
 * saved to shared preferences. initialize must run once before getInstance is used.
 */
package com.norderio.observers.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.toolbox.Log;
import com.android.toolbox.utils.RequestInfo;
import com.android.utils.StringUtility;
import com.norderio.observers.France24;
import com.norderio.observers.android.listeners.INewsExtractionListener;
import com.norderio.observers.android.listeners.INewsListeners;
import com.norderio.observers.json.France24VideoNewsHandler;
import com.norderio.observers.models.NewsItem;
import com.norderio.observers.models.NewsItemAdapter;
import com.norderio.observers.models.VideoNewsItem;
import com.norderio.observers.preferences.NewsItemPreferences;
import com.norderio.observers.xml.France24NewsRSSHandler;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Article;
import de.l3s.boilerpipe.extractors.CommonExtractors;
import de.l3s.boilerpipe.sax.ImageExtractor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

import twitter4j.MediaEntity;
import twitter4j.URLEntity;

public class NewsManager extends BaseManager {

	/**
	 * Request names stored in RequestInfo; onRequestDone compares against them to route a
	 * completed request to news or video handling.
	 */
	private static final String GETVIDEOS = "getVideos";

	private static final String GETTIPS = "getTips";

	private static final String GETNEWS = "getNews";

	private static final String TAG = NewsManager.class.getSimpleName();

	/**
	 * Events dispatched by notifySucribers; each one decides which listener interface is called
	 * and how aParams[0] is cast.
	 */
	private static enum Event {
		NEWS_RECEIVED, NEWS_ERROR, NEWS_EXTRACTION_DONE, NEWS_EXTRACTION_ERROR
	}

	/**
	 * Keyed by item id and wrapped as a synchronized map, because the extraction worker thread
	 * writes to it through onArticleExtracted.
	 */
	private Map<Long, NewsItem> mNews;
	/**
	 * A plain HashMap, unlike mNews.
	 */
	private Map<Long, VideoNewsItem> mVideos;
	private static NewsManager sInstance = null;
	private Context context;
	private DefaultRequestSettingsHandler mDefaultRequestSettingsHandler;

	private NewsManager(Context context,
			DefaultRequestSettingsHandler settings) {
		this.context = context;
		mNews = Collections.synchronizedMap(new HashMap<Long, NewsItem>());
		mVideos = new HashMap<Long, VideoNewsItem>();
		mDefaultRequestSettingsHandler = settings;
	}

	/**
	 * Throws IllegalStateException until initialize has created the instance.
	 */
	public static NewsManager getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException(NewsManager.class.getSimpleName()
					+ " should be initialized");
		}
		return sInstance;
	}

	/**
	 * Only the first call builds the instance; later calls are ignored, including any new context
	 * or settings they pass.
	 */
	public static void initialize(Context context,
			DefaultRequestSettingsHandler settings) {
		if (sInstance == null) {
			sInstance = new NewsManager(context, settings);
		}
	}

	@Override
	public void clear() {
		mNews.clear();
		mVideos.clear();
		super.clear();
	}

	/**
	 * Set to true only by a COMPLETE status in onRequestDone; clear() does not reset them.
	 */
	private boolean gotVideos = false;
	private boolean gotNews = false;

	/**
	 * Gets all the news
	 * 
	 * @return the map of news entry ids - entries
	 * @see NewsManager#getAllNews()
	 * @see NewsManager#getNewsById(long)
	 */
	public Map<Long, NewsItem> getNews() {
		// Returns the live map, so callers that change it change the manager's state.
		return mNews;
	}

	/**
	 * Gets all the news
	 * 
	 * @return the vector of news entries
	 * @see NewsManager#getNews()
	 * @see NewsManager#getNewsById(long)
	 */
	public Vector<NewsItem> getAllNews() {
		// A copy of the current values, so later changes to mNews do not show in the returned
		// vector.
		return new Vector<NewsItem>(mNews.values());
	}

	/**
	 * Gets all the news ids
	 * 
	 * @return the {@link List} of news ids
	 * @see NewsManager#getAllNews();
	 * @see NewsManager#getNews()
	 * @see NewsManager#getNewsById(long)
	 */
	public List<Long> getAllNewsIds() {
		List<Long> result = new ArrayList<Long>();
		if (mNews != null) {
			for (NewsItem news : mNews.values()) {
				result.add(news.getId());
			}
			return result;
		}
		return result;
	}

	/**
	 * Gets a news entry by its id
	 * 
	 * @param aNewsId
	 * @return the news entry
	 * @see NewsManager#getNews()
	 * @see NewsManager#getAllNews()
	 */
	public NewsItem getNewsById(long aNewsId) {
		return mNews.get(aNewsId);
	}

	/**
	 * Get only n last news items
	 * 
	 * @param aNumberOfItems
	 * @return a vector of Newsitems of size aNumberOfItems or less
	 */
	public Vector<NewsItem> getLastNews(int aNumberOfItems) {
		// Sorted by NewsItem's natural ordering, then cut to the first aNumberOfItems entries.
		Vector<NewsItem> result = new Vector<NewsItem>(getAllNews());
		Collections.sort(result);
		try {
			// With 10 items and a count of 20, subList throws IndexOutOfBoundsException and the
			// full sorted list is returned; a count of -1 gives fromIndex 0 > toIndex -1, so
			// IllegalArgumentException and a null result.
			result = new Vector<NewsItem>(result.subList(0, aNumberOfItems));
		} catch (IndexOutOfBoundsException e) {
			Log.err("Watch out! index out of bound when trying to create sublist: returning the full list");
		} catch (IllegalArgumentException e) {
			Log.err("Watch out! start index can't be greater than end index");
			result = null;
		}
		return result;
	}

	/**
	 * Filter only the non tweets news
	 * 
	 * @param aNumberOfItems
	 * @return a list of NewsItems of size aNumberOfItems or less
	 */
	public List<NewsItem> getLastFrance24(int aNumberOfItems) {
		Vector<NewsItem> all = new Vector<NewsItem>(getAllNews());
		Collections.sort(all);
		List<NewsItem> result = new ArrayList<NewsItem>();
		// The counter is decremented only for non-tweet items, so a count of 2 keeps the first two
		// non-tweets in sort order and skips every tweet.
		for (NewsItem newsItem : all) {
			if (!newsItem.isTweet()) {
				if (aNumberOfItems-- > 0) {
					result.add(newsItem);
				}
			}
		}
		return result;
	}

	/**
	 * Gets all the videos
	 * 
	 * @return the map of video news entry ids - entries
	 * @see NewsManager#getAllVideos()
	 * @see NewsManager#getVideosById(long)
	 */
	public Map<Long, VideoNewsItem> getVideos() {
		return mVideos;
	}

	/**
	 * Gets all the videos
	 * 
	 * @return the vector of video news entries
	 * @see NewsManager#getVideos()
	 * @see NewsManager#getVideosById(long)
	 */
	public Vector<VideoNewsItem> getAllVideos() {
		return new Vector<VideoNewsItem>(mVideos.values());
	}

	/**
	 * Gets all the videos ids
	 * 
	 * @return the {@link List} of videos ids
	 * @see NewsManager#getAllVideos();
	 * @see NewsManager#getVideos()
	 * @see NewsManager#getVideosById(long)
	 */
	private Object getAllVideosIds() {
		List<Long> result = new ArrayList<Long>();
		if (mVideos != null) {
			for (VideoNewsItem news : mVideos.values()) {
				result.add(news.getId());
			}
			return result;
		}
		return result;
	}

	/**
	 * Gets a video news entry by its id
	 * 
	 * @param aVideosId
	 * @return the video news entry
	 * @see NewsManager#getVideos()
	 * @see NewsManager#getAllVideos()
	 */
	public VideoNewsItem getVideosById(long aVideosId) {
		return mVideos.get(aVideosId);
	}

	/**
	 * Reports whether a video request has completed, not whether any videos are stored;
	 * gotVideosData checks the content.
	 */
	public boolean hasVideos() {
		return gotVideos;
	}

	public boolean hasNews() {
		return gotNews;
	}

	/**
	 * Check if what is to be used as application data has been loaded
	 * 
	 * @return true if data has been loaded
	 */
	public boolean gotNewsData() {
		return !mNews.isEmpty();
	}

	/**
	 * True once the item exists with a non-null description; extractNewsInfo sets an empty
	 * description for link-less items, so those count as loaded too.
	 */
	public boolean gotNewsItemData(long aNewsId) {
		return (mNews == null)
				|| (!mNews.isEmpty() && (mNews.get(aNewsId) != null) && (mNews
						.get(aNewsId).getDescription() != null));
	}

	/**
	 * Check if what is to be used as application data has been loaded
	 * 
	 * @return true if data has been loaded
	 */
	public boolean gotVideosData() {
		return !mVideos.isEmpty();
	}

	public void fetchNews(France24.LANG lang) {
		// Resets the inherited post data before issuing a GET; the RequestInfo name is what
		// onRequestDone uses to recognise the reply.
		mPostData = null;
		RequestInfo ri = new RequestInfo(GETNEWS);
		super.processRequest(France24.getUrlArticlesRSS(lang), ri, Request.HTTP_GET_REQUEST,
				new France24NewsRSSHandler(), true);
	}

	public void fetchVideos(France24.LANG lang) {
		mPostData = null;
		RequestInfo ri = new RequestInfo(GETVIDEOS);
		// Asks the base request handling for a JSON response, which France24VideoNewsHandler
		// parses.
		ri.addParam("responseFormatKey", ResponseFormat.JSON);
		super.processRequest(France24.getUrlVideos(lang), ri, Request.HTTP_GET_REQUEST,
				new France24VideoNewsHandler(), true);
	}

	/**
	 * Runs the extraction on a new thread, so listeners receive NEWS_EXTRACTION_DONE or
	 * NEWS_EXTRACTION_ERROR from that thread, not from the caller's.
	 */
	public void extractNewsInfo(final NewsItem newsItem) {
		Thread worker = new Thread(new Runnable() {

			private Article article = null;
			// Read when the Runnable is constructed, that is, when extractNewsInfo is called.
			private String articleUrl = newsItem.getLink();

			@Override
			public void run() {

				Log.e(TAG, "fetchNews.worker.run() : article url is "
						+ articleUrl);

				if (!TextUtils.isEmpty(articleUrl)) {
					try {
						URL url = new URL(articleUrl);
						BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;

						ImageExtractor ie = new ImageExtractor();
						// Limits processing to the page body and to the highlighted article
						// content.
						ie.setBodyOnly(true);
						ie.setOutputHighlightOnly(true);

						long startTime = System.currentTimeMillis();

						ie.process(url, extractor);

						long endtime = System.currentTimeMillis();

						long parsingTime = endtime - startTime;
						System.out.println("boilerpipe parsing time : "
								+ String.valueOf(parsingTime));

						article = ie.getArticle();

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (BoilerpipeProcessingException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					}

					// Each caught exception leaves article null, so any failure ends in
					// NEWS_EXTRACTION_ERROR.
					onPostExecute(article != null);
				} else {
					// Without a link there is nothing to extract; the empty description makes
					// gotNewsItemData true, and the DONE event lets waiting listeners continue.
					newsItem.setDescription("");
					notifySucribers(Event.NEWS_EXTRACTION_DONE,
							newsItem.getId());
				}
			}

			private void onPostExecute(boolean result) {
				Log.e(TAG, "fetchNews.work.onPostExecute : " + article);
				if (result) {
					System.out.println("link : " + article.getOriginalLink());
					System.out.println("title : " + article.getTitle());
					System.out.println("content : " + article.getContent());
					System.out.println("image : " + article.getMainImageUrl());
					System.out.println("html content : "
							+ article.getHtmlContent());

					onArticleExtracted(newsItem, article);
				} else {
					notifySucribers(Event.NEWS_EXTRACTION_ERROR,
							newsItem.getId());
				}
			}
		});
		worker.start();
	}

	/**
	 * Builds a replacement item from the extracted article and copies over the fields the article
	 * does not supply: id, contributor, title, image flag, date and author image.
	 */
	public void onArticleExtracted(NewsItem newsItem, Article article) {
		NewsItem news = new NewsItemAdapter(article, newsItem.isTweet());
		news.setId(newsItem.getId());
		news.setCopyRight(newsItem.getFirstContributor());
		news.setTitle(newsItem.getTitle());
		news.setIsImage(newsItem.isImage());
		news.setPublishDate(newsItem.getPublishDate());
		news.setAuthorImageLink(newsItem.getAuthorImageLink());
		// Marks the item as already processed.
		news.setNeedImageExtraction(false);

		// Overwrites the original entry under the same id, so getNewsById returns the enriched
		// item from now on.
		mNews.put(newsItem.getId(), news);

		// notify the UI
		notifySucribers(Event.NEWS_EXTRACTION_DONE, newsItem.getId());
		// Tweets are saved again so that the extracted content survives a reload through
		// loadTweets.
		if (news.isTweet()) {
			saveTweets();
		}
	}

	public void notifySucribers(Event aEvent, Object... aParams) {
		Log.out("Notifying all News subscribers event= " + aEvent);
		// Iterates over a copy of mListeners, so listeners added or removed during a callback do
		// not affect this loop.
		Vector<Object> subscriber = new Vector<Object>(mListeners);
		for (int i = 0; i < subscriber.size(); i++) {

			Object listener = subscriber.get(i);
			switch (aEvent) {
			case NEWS_RECEIVED:
				if (listener instanceof INewsListeners) {
					((INewsListeners) listener).onNewsReceived((List<Long>) aParams[0]);
				}
			break;
			case NEWS_ERROR:
				if (listener instanceof INewsListeners) {
					((INewsListeners) listener).onNewsError((String) aParams[0]);
				}
			break;
			case NEWS_EXTRACTION_DONE:
				if (listener instanceof INewsExtractionListener) {
					((INewsExtractionListener) listener)
							.onNewsExtractionDone((Long) aParams[0]);
				}
			break;
			case NEWS_EXTRACTION_ERROR:
				if (listener instanceof INewsExtractionListener) {
					((INewsExtractionListener) listener)
							.onNewsExtractionError((Long) aParams[0]);
				}
			break;
			default:
				break;
			}
		}
	}

	@Override
	public void onRequestDone(int id, Status aStatus, ErrorType aErrorType,
			String aDetails, int aHttpCode) {
		// Replies to request ids this manager did not record are ignored.
		if (mRequests.containsKey(id)) {
			RequestInfo requestInfo = mRequests.get(id);
			Log.err("received request id :" + id + " " + requestInfo.toString());
			if (requestInfo.getName().equals(GETNEWS)) {
				switch (aStatus) {
				case COMPLETE:
					gotNews = true;
					// Both news and video completions raise NEWS_RECEIVED; listeners can tell them
					// apart only by the ids they receive. Statuses other than COMPLETE and ERROR
					// raise no event.
					notifySucribers(Event.NEWS_RECEIVED, getAllNewsIds());
				break;
				case ERROR:
					notifySucribers(Event.NEWS_ERROR, aDetails);
				break;
				}
			}
			if (requestInfo.getName().equals(GETVIDEOS)) {
				switch (aStatus) {
				case COMPLETE:
					gotVideos = true;
					notifySucribers(Event.NEWS_RECEIVED,
							getAllVideosIds());
				break;
				case ERROR:
					notifySucribers(Event.NEWS_ERROR, aDetails);
				break;
				}
			}
		}
	}

	public List<NewsItem> getAllTweets() {
		List<NewsItem> tweets = new ArrayList<NewsItem>();
		for (NewsItem news : mNews.values()) {
			if (news.isTweet()) {
				tweets.add(news);
			}
		}
		return tweets;
	}

	public void saveTweets() {
		// The storage key depends on the device language, so tweets saved under one language are
		// not loaded under another.
		France24.LANG lang = France24.LANG.get(Locale.getDefault().getLanguage());
		NewsItemPreferences.saveAll(context, "tweets_" + lang, getAllTweets());
	}

	public void loadTweets() {
		// Cleaning old tweets, otherwise it won't be override in memory
		for (NewsItem tweets : getAllTweets()) {
			mNews.remove(tweets.getId());
		}
		// Loading tweets from preferences
		France24.LANG lang = France24.LANG.get(Locale.getDefault().getLanguage());
		List<NewsItem> newsItems = NewsItemPreferences.loadAll(context,
				"tweets_" + lang);
		addAll(newsItems);
	}

	/**
	 * Loads the saved tweets for the current language, keyed by id so processTweets can look them
	 * up.
	 */
	private Map<Long, NewsItem> loadSavedTweetMap() {
		Map<Long, NewsItem> newsMap = new HashMap<Long, NewsItem>();
		France24.LANG lang = France24.LANG.get(Locale.getDefault().getLanguage());
		List<NewsItem> newsItems = NewsItemPreferences.loadAll(context,
				"tweets_" + lang);
		for (NewsItem newsItem : newsItems) {
			newsMap.put(newsItem.getId(), newsItem);
		}

		return newsMap;
	}

	/**
	 * Turns statuses into tweet items, reusing saved copies where possible and expanding links,
	 * then writes the short-URL cache and the tweet list once at the end.
	 */
	public void processTweets(List<twitter4j.Status> statuses) {

		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor edit = preferences.edit();

		Map<Long, NewsItem> tweetsCache = loadSavedTweetMap();

		for (twitter4j.Status status : statuses) {
			// A retweet is replaced by the original status, so the item takes the original's id,
			// text and author.
			if (status.getRetweetedStatus() != null) {
				status = status.getRetweetedStatus();
			}

			Long id = status.getId();

			// Ids already in memory are skipped entirely, so their fields are not refreshed.
			if (!getNews().containsKey(id)) {
				NewsItem news;
				// A saved copy is reused as the object, but its date, text, author and links are
				// overwritten below from the status.
				if (tweetsCache.containsKey(id)) {
					news = tweetsCache.get(id);
					Log.i(TAG, "Using tweet from preferences...");
					getNews().put(id, news);
				} else {
					news = new NewsItem(true);
					news.setId(id);
					getNews().put(id, news);
					Log.e(TAG, "adding news id " + id);
				}

				news.setPublishDate(status.getCreatedAt());
				news.setTitle(status.getText());
				news.setCopyRight("@" + status.getUser().getScreenName());
				news.setAuthorImageLink(status.getUser().getProfileImageURL()
						.toString());
				Log.i(TAG, status.getUser().getScreenName() + " => "
						+ status.getUser().getProfileImageURL());
				Log.d(TAG,
						"tweet id:" + status.getId() + " created at : "
								+ status.getCreatedAt() + " message: "
								+ status.getText() + " source:"
								+ status.getSource() + " user:"
								+ status.getUser().getName());
				if (status.getURLEntities() != null) {
					Log.v(TAG, "\tprinting urlEntities:");
					List<URLEntity> asList = Arrays.asList(status
							.getURLEntities());

					// Each URL entity overwrites the link, so the last entity in the list is the
					// one kept.
					for (URLEntity entity : asList) {

						Log.v(TAG, "\t\t url:" + entity.getURL()
								+ " dispalyUrl:" + entity.getDisplayURL()
								+ " expandedURL:" + entity.getExpandedURL());
						try {
							// expand url if needed
							String originalUrl = entity.getExpandedURL()
									.toString();
							// Uses the status's own URL when the expanded form is empty.
							originalUrl = StringUtility.notEmpty(originalUrl) ? originalUrl
									: entity.getURL().toString();

							originalUrl = expandShortURLIfNeeded(originalUrl,
									edit);
							news.setLink(originalUrl);

							Log.e(TAG, "tweet link setted : " + news.getLink());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Only when no URL entity produced a link is the first media entity used, and the
				// item is then marked as an image.
				if (!news.hasLink()) {
					List<MediaEntity> mediaEntities = Arrays.asList(status
							.getMediaEntities());
					if (mediaEntities != null && mediaEntities.size() > 0) {
						MediaEntity mediaEntity = mediaEntities.get(0);
						String url = mediaEntity.getMediaURL();
						Log.w(TAG, "Found image " + url);
						news.setLink(url);
						news.setImageUrl(url);
						news.setIsImage(true);
					}
				}
			}
		}
		// Commits every expansion put into the editor by expandShortURL during this run.
		edit.commit();
		saveTweets();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("short_urls",
				Context.MODE_PRIVATE);
	}

	/**
	 * In-memory cache of short URL to expanded URL; it lives as long as the singleton and clear()
	 * does not empty it.
	 */
	private Map<String, String> shortUrlCache = new HashMap<String, String>();

	private String expandShortURLIfNeeded(String keyUrl, SharedPreferences.Editor edit)
			throws IOException {

		if (isShortUrl(keyUrl)) {
			return expandShortURL(keyUrl, edit);
		} else {
			return keyUrl;
		}
	}

	/**
	 * Checks if the url is a shortUrl..
	 * 
	 * @param candidate
	 *            url to test
	 * @return true if url to test is a short url.
	 */
	private boolean isShortUrl(String candidate) {
		boolean result = false;

		if (!TextUtils.isEmpty(candidate)) {
			String regex = "^http://[^.]{1,4}\\.[^/.]{1,3}/[a-zA-Z0-9]{4,8}$";
			if (candidate.matches(regex)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Get redirect using location
	 * 
	 * @param address
	 * @param edit
	 * @return expanded link from a short link.
	 * @throws IOException
	 */
	private String expandShortURL(String address, SharedPreferences.Editor edit)
			throws IOException {
		Log.e(TAG, "expandShortURL in :  " + address);
		String originalAdd = address;
		// Checks the memory cache first, then the "short_urls" preferences, and only then the
		// network; a preferences hit is not copied into the memory cache.
		if (shortUrlCache.containsKey(originalAdd)) {
			address = shortUrlCache.get(originalAdd);
		} else if (getPreferences().contains(originalAdd)) {
			Log.w(TAG, " from cache: "
					+ getPreferences().getString(originalAdd, null));
			address = getPreferences().getString(originalAdd, null);
		} else {
			URL url;
			String expandedURL;

			do {
				url = new URL(address);
				HttpURLConnection huc = (HttpURLConnection) url
						.openConnection();
				// Redirects are not followed, so the Location header of each hop can be read and
				// checked.
				huc.setInstanceFollowRedirects(false);
				huc.connect();
				expandedURL = huc.getHeaderField("Location");
				huc.getInputStream().close();
				Log.e(TAG, "expandShortURL out :  " + expandedURL);
				// An empty Location keeps the current address, and since isShortUrl is false for
				// empty input, the loop then ends.
				if (!TextUtils.isEmpty(expandedURL)) {
					address = expandedURL;
				}
			} while (isShortUrl(expandedURL));
			shortUrlCache.put(originalAdd, address);
			if (edit != null) {
				// Only staged in the editor; processTweets commits it after the loop.
				edit.putString(originalAdd, address);
			}

		}

		return address;
	}

	/**
	 * Items with an id already present replace the existing entry.
	 */
	public void addAll(List<NewsItem> newsItems) {
		for (NewsItem newsItem : newsItems) {
			mNews.put(newsItem.getId(), newsItem);
		}
	}

	public static boolean isYoutubeLink(String link) {
		return StringUtility.isEmpty(link) ? false : link
				.matches("\\w{4}[s]?://.*?(?:youtube.com.*?v=?|youtu.be\\/).*");
	}

	public static boolean isDailymotionLink(String link) {
		return StringUtility.isEmpty(link) ? false : link
				.matches("\\w{4}[s]?://.*?(?:dailymotion.com/video).*");
	}

	/**
	 * Gets the youtube ID in a youtube link
	 * 
	 * @param text
	 * @return the youtube video id
	 */
	public static List<String> getYoutubeVideoIds(String text) {
		Pattern pattern = Pattern
				.compile("\\w{4}[s]?://.*?(?:youtube.com.*?v=?|youtu.be\\/)(.*?)(?:\\\"|$|\\n|\\s|\\&|\\#)");
		Matcher matcher = pattern.matcher(text);
		List<String> listMatches = new ArrayList<String>();
		// Each match is added in order, so a text with several links returns several ids, and a
		// text with none returns an empty list.
		while (matcher.find()) {

			String youtubeId = matcher.group(1);
			Log.e(TAG, "found youtube id:" + youtubeId);
			listMatches.add(youtubeId);
		}
		return listMatches;
	}
}
