/*
 * Keeps one shared lookup from a news item's link to the main image URL of the page behind that
 * link. retrieveImageFor answers from the cache at once; otherwise it queues a background task and
 * returns null. The task fetches and parses the page with boilerpipe and caches the result, even
 * when it is null. It then posts to the Handler's thread a call to NewsManager with the article
 * and a call to every registered listener. The maps, stack and listener set are guarded by this
 * instance's monitor, and pause and resume hold or release queued work on the executor.
 */
package com.norderio.observers.managers;

import android.httpimage.LinkedBlockingStack;
import android.httpimage.PausableThreadPoolExecutor;
import android.os.Handler;

import com.android.toolbox.Log;
import com.norderio.observers.models.NewsItem;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.document.Article;
import de.l3s.boilerpipe.extractors.CommonExtractors;
import de.l3s.boilerpipe.sax.ImageExtractor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class UrlImageExtractor {
	
	private static final String TAG = UrlImageExtractor.class.getSimpleName();
			
	private static UrlImageExtractor instance = new UrlImageExtractor();
	
	private Stack<NewsItem> urls = new Stack<NewsItem>();
	private Map<NewsItem, String> newsCache = new HashMap<NewsItem, String>();
	private Map<String, String> urlCache = new HashMap<String, String>();
 	private Set<OnUrlImageExtractedListener> listeners = new HashSet<OnUrlImageExtractedListener>();
 	/**
 	 * Created while the singleton is built, so callbacks run on the looper of the thread that
 	 * first loads this class.
 	 */
 	private Handler handler = new Handler();
 	/**
 	 * Extraction tasks run here: one core thread, at most four, and extra threads end after ten
 	 * idle seconds.
 	 */
 	private PausableThreadPoolExecutor mExecutor = new PausableThreadPoolExecutor(1, 4, 10, TimeUnit.SECONDS, new LinkedBlockingStack<Runnable>());

	private UrlImageExtractor(){}
	
	public static UrlImageExtractor getInstance(){
		return instance;
	}
	
	/**
	 * Returns the cached image URL, which can be null when a page had no image, since a null
	 * result is cached too. On a miss it also returns null, and the real answer arrives later
	 * through OnUrlImageExtractedListener, so null alone does not tell a pending lookup from an
	 * empty one.
	 */
	public synchronized String retrieveImageFor(final NewsItem news){

		if (hasInCache(news)){
			return valueInCache(news);
		}

		// Equality is by item id, so removing and pushing again keeps one entry per item, placed
		// at the top.
		if (urls.contains(news)){
			urls.remove(news);
		}
		urls.push(news);
		
		mExecutor.execute(newExtractionCall(news));
	
		return null;
		
	}

	/**
	 * A hit also clears the item's needImageExtraction flag, so a cache check changes the item
	 * itself.
	 */
	private synchronized boolean hasInCache(NewsItem news){
		boolean inCache = urlCache.containsKey(news.getLink());
		if (inCache)
		{
			news.setNeedImageExtraction(false);
		}
		return inCache;
	}
	
	private synchronized String valueInCache(NewsItem news){
		return urlCache.get(news.getLink());
	}
		
	public synchronized void registerListener(OnUrlImageExtractedListener listener){
		listeners.add(listener);
	}
	
	public synchronized void unregisterListener(OnUrlImageExtractedListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Dispatch iterates over a copy, so a listener may register or unregister from inside its
	 * callback.
	 */
	private Collection<OnUrlImageExtractedListener> allListeners(){
		return new ArrayList<OnUrlImageExtractedListener>(listeners);
	}

	private synchronized void onUrlImageExtracted(final NewsItem news, final Article article){
		
		String imageUrl = null;
		
		// A main image is read only when the article has at least one image; a failed or imageless
		// page caches null for the link, and later lookups for it return null without fetching
		// again.
		if (article != null && article.getImages().size() > 0){
			imageUrl = article.getMainImageUrl();
		}
		
		// Caching by link lets distinct items that share a link reuse one extraction.
		urlCache.put(news.getLink(), imageUrl);
		newsCache.put(news, imageUrl);
		
		final String url = imageUrl;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (article != null) {
					NewsManager.getInstance().onArticleExtracted(news, article);
				}
				for(OnUrlImageExtractedListener listener : allListeners()){
					listener.onUrlImageExtracted(news, url);
				}
			}
		});
		
	}

	private synchronized void onUrlAlreadyExtracted(final NewsItem news, final String url){
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				for(OnUrlImageExtractedListener listener : allListeners()){
					listener.onUrlImageExtracted(news, url);
				}
			}
		});
		
	}
	
	private Runnable newExtractionCall(final NewsItem news){
		
		return new Runnable() {
			
			@Override
			public void run() {				
				// Checked again at run time, because the same item or another with the same link
				// may have been extracted after this task was queued; in that case listeners get
				// the cached value and no fetch happens.
				if (hasInCache(news)){
					onUrlAlreadyExtracted(news, valueInCache(news));
				}else{
					Article article = extractArticleFrom(news);
					onUrlImageExtracted(news, article);
				}

			}

			// Any exception while building the URL, fetching or parsing is caught and yields null,
			// which the caller then caches as no image.
			private Article extractArticleFrom(NewsItem news) {
				Article article = null;
				try {
					final BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
					final ImageExtractor ie = new ImageExtractor();
					ie.setBodyOnly(true);
					ie.setOutputHighlightOnly(true);
					
					Log.e(TAG, "[extractArticleFrom] link " +news.getLink());
					ie.process(new URL(news.getLink()), extractor);
					article = ie.getArticle();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return article;
			}
		};
	}

	/**
	 * Called on the Handler's thread; url is null when no image was found.
	 */
	public interface OnUrlImageExtractedListener{
		void onUrlImageExtracted(NewsItem news, String url);
	}

	public void pause() {
		Log.e(TAG, "[pause]");
		mExecutor.pause();		
	}

	public void resume() {
		Log.e(TAG, "[resume]");
		mExecutor.resume();		
	}

}
