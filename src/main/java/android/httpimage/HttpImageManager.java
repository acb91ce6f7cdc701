/*
 * Serves image views from a memory LRU, then the persisted BitmapCache, then HTTP; a download is
 * stored and then decoded back from the cache. Memory hits are delivered at once on the caller's
 * thread. Misses run on the pool and post their results or errors to the main thread. Each view's
 * last requested URL decides whether a result may still be set on it.
 */
package android.httpimage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Loads images from the network into image views: from memory first, then from the persisted
 * cache, then from the network (which fills both). Views are set on the main thread, and only if
 * they have not been given another URL since.
 */
public class HttpImageManager {

	/**
	 * The last constructed manager; null until one exists, and getInstance callers such as ToolBox
	 * need it set.
	 */
	private static HttpImageManager sInstance;

	private final BitmapCache mPersistence;
	private int mMemoryCacheSize = 40;
	/**
	 * Access order makes get count as use, so reads also change the map and must be locked. After
	 * each put, the least recently used entry drops once the size passes the limit, e.g. at the
	 * 41st bitmap with the default 40.
	 */
	private final LinkedHashMap<String, Bitmap> mMemoryCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > mMemoryCacheSize;
		}
	};
	/**
	 * Weak keys, so a view no longer referenced elsewhere is not held here.
	 */
	private final Map<ImageView, String> mWantedUrls = new WeakHashMap<ImageView, String>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * At most two threads run, since the queue is unbounded; queued work is taken newest first.
	 */
	private final PausableThreadPoolExecutor mExecutor = new PausableThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
			new LinkedBlockingStack<Runnable>());

	/**
	 * Becomes the instance that {@link #getInstance()} returns.
	 */
	public HttpImageManager(BitmapCache persistence) {
		mPersistence = persistence;
		sInstance = this;
	}

	public static HttpImageManager getInstance() {
		return sInstance;
	}

	public void setDecodingPixelConstraint(int maxNumOfPixels) {
		mPersistence.setDecodingPixelConstraint(maxNumOfPixels);
	}

	/** The number of bitmaps kept in memory. */
	public void setBitmapMemoryCacheSize(int size) {
		synchronized (mMemoryCache) {
			// Lowering the size evicts only one entry per later put, not all at once.
			mMemoryCacheSize = size;
		}
	}

	public void resume() {
		mExecutor.resume();
	}

	/** Forgets the URL a view waits for, so a load still running for it leaves it alone. */
	public void cancel(ImageView view) {
		synchronized (mWantedUrls) {
			mWantedUrls.remove(view);
		}
	}

	/**
	 * @return the bitmap when it is in memory (and set on the view at once), else null while it
	 *         loads
	 */
	public Bitmap loadImage(final LoadRequest request) {
		if (request.mView != null) {
			synchronized (mWantedUrls) {
				// Recorded before the cache check so that a slower earlier load for another URL
				// can no longer overwrite this view.
				mWantedUrls.put(request.mView, request.mUri);
			}
		}
		Bitmap bitmap;
		synchronized (mMemoryCache) {
			bitmap = mMemoryCache.get(request.mUri);
		}
		if (bitmap != null) {
			// A hit is delivered on the calling thread, so this call belongs on the main thread
			// when a view is given.
			deliver(request, bitmap);
			return bitmap;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap loaded = mPersistence.loadData(request.mUri);
					if (loaded == null) {
						// Stored and then decoded from the file so the bitmap gets the same
						// downsampling as a cache hit; a failed download throws before anything is
						// stored.
						mPersistence.storeData(request.mUri, download(request));
						loaded = mPersistence.loadData(request.mUri);
					}
					if (loaded == null) {
						throw new IOException("Can't decode " + request.mUri);
					}
					synchronized (mMemoryCache) {
						mMemoryCache.put(request.mUri, loaded);
					}
					final Bitmap result = loaded;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							deliver(request, result);
						}
					});
				} catch (final Throwable t) {
					// Any failure, including a decode failure, reaches the listener on the main
					// thread; the view is left as it is.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (request.mListener != null) {
								request.mListener.onLoadError(request, t);
							}
						}
					});
				}
			}
		});
		return null;
	}

	private void deliver(LoadRequest request, Bitmap bitmap) {
		if (request.mView != null) {
			synchronized (mWantedUrls) {
				// Only the URL most recently requested for the view, and not cancelled, may set
				// it; the listener is told either way.
				if (request.mUri.equals(mWantedUrls.get(request.mView))) {
					request.mView.setImageBitmap(bitmap);
				}
			}
		}
		if (request.mListener != null) {
			request.mListener.onLoadResponse(request, bitmap);
		}
	}

	private byte[] download(LoadRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.mUri).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " for " + request.mUri);
			}
			// This is -1 when the server gives no length, so progress totals can be -1.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				if (request.mListener != null) {
					request.mListener.onLoadProgress(request, total, out.size());
				}
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * An image to load, the view to show it in (or null) and who to tell.
	 */
	public static class LoadRequest {

		private final String mUri;
		private final ImageView mView;
		private final OnLoadResponseListener mListener;

		public LoadRequest(String uri, ImageView view, OnLoadResponseListener listener) {
			mUri = uri;
			mView = view;
			mListener = listener;
		}

		public String getUri() {
			return mUri;
		}
	}

	public interface OnLoadResponseListener {

		void onLoadResponse(LoadRequest r, Bitmap data);

		/** Called on the loading thread. */
		void onLoadProgress(LoadRequest r, long totalContentSize, long loadedContentSize);

		void onLoadError(LoadRequest r, Throwable t);
	}
}
