/*
 * Runs requests on one fixed-size thread pool per category, built at construction from the
 * category handler, and tracks each submitted request's Future by request id so it can be
 * cancelled later. Submission, cancellation and shutdown are synchronized on the service, so the
 * id map is never changed concurrently. Futures are held through weak references, and entries are
 * removed only by the cancel methods, so finished requests keep their ids until then.
 */
package com.cytavex.tools.requests.threads;

import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestCategory;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestExecutorService {
	
	private static final String TAG = RequestExecutorService.class.getSimpleName();
	
	/**
	 * A cleared weak reference makes cancelRequest return false without dropping the id.
	 */
	private HashMap<Integer, WeakReference<Future<?>>> mRequestIdsToFutures = null;
	private HashMap<Integer, ThreadPoolExecutor> mExecutorsByCategoryId = null;
	private RequestCategoryHandler mCategoryHandler = null;
	
	public RequestExecutorService(RequestCategoryHandler categoriesDefinition) {

		mRequestIdsToFutures = new HashMap<Integer, WeakReference<Future<?>>>();
		mExecutorsByCategoryId = new HashMap<Integer, ThreadPoolExecutor>();
		
		mCategoryHandler = categoriesDefinition;
			
		createThreadPoolExecutors();
		
	}

	private void createThreadPoolExecutors() {

		ArrayList<RequestCategory> categories = mCategoryHandler.getCategories();

		for (RequestCategory category : categories) {
			
	        LinkedBlockingQueue<Runnable> waitingQueue = new LinkedBlockingQueue<Runnable>();
	        // Core and maximum sizes are both the category's thread count, and the queue is
	        // unbounded, so the pool never grows past that count and extra requests wait in order.
	        // The 25 s keep-alive does not end core threads.
	        ThreadPoolExecutor executor = new ThreadPoolExecutor(
	        		category.getThreadNumber(), 
	        		category.getThreadNumber(), 
	        		25, 
	        		TimeUnit.SECONDS, 
	        		waitingQueue, 
	        		new RequestThreadFactory(category.getName())
	        	);
			
			mExecutorsByCategoryId.put(category.getId(), executor);
			
		}
		
	}
	
	public synchronized void addRequest(Request request) {

		// A repeated id is ignored while its entry remains, even after the earlier request has
		// finished; ids are freed only by the cancel methods.
		if (!mRequestIdsToFutures.containsKey(request.getId())) {

			ThreadPoolExecutor executor = mExecutorsByCategoryId.get(request.getCategory().getId());
	        Future<?> future = executor.submit(request);
	        mRequestIdsToFutures.put(request.getId(), new WeakReference<Future<?>>(future));

		}
		
	}
	
	public synchronized boolean cancelRequest(int requestId, boolean mayInterruptIfRunning) {
		
		boolean result = false;
		
		if (mRequestIdsToFutures.containsKey(requestId)) {

			Future<?> future = mRequestIdsToFutures.get(requestId).get();

			if (future != null) {

				// A finished request can't be cancelled, so its entry is dropped and false is
				// returned.
				if (future.isDone()) {
					
					mRequestIdsToFutures.remove(requestId);					

				} else {
					
					result = future.cancel(mayInterruptIfRunning);
					
					if (result){
						mRequestIdsToFutures.remove(requestId);
					}
				}
				
			} 

		}
		
		return result;
		
	}

	public synchronized boolean cancelAllRequests(boolean mayInterruptIfRunning) {
		
		boolean result = true;
		
		for (WeakReference<Future<?>> futureRef : mRequestIdsToFutures.values()) {

			Future<?> future = futureRef.get();
			if (future != null) {
				
				// cancel returns false for futures that are already done or cancelled, so one
				// finished request that is still tracked makes the overall result false.
				if (!future.cancel(mayInterruptIfRunning)) {
					
					result = false;					

				}					
				
			}

		}
		
		// All ids are forgotten even if some cancels failed, so those requests can be added again.
		mRequestIdsToFutures.clear();

		return result;
		
	}

	public synchronized void shutdown() {

		for (ThreadPoolExecutor executor : mExecutorsByCategoryId.values()) {

			// This is an orderly shutdown: queued requests still run, but the executor rejects
			// later addRequest calls.
			executor.shutdown();
			
		}		
		
	}
	
	private class RequestThreadFactory implements ThreadFactory {

		private final AtomicInteger mCount = new AtomicInteger(1);
		private String mBaseName = null;
		
		public RequestThreadFactory(String categoryName) {
			
			mBaseName = "Thread for " + categoryName + " #";
			
		}

		@Override
		public Thread newThread(Runnable r) {
			
	        // Names threads like "Thread for <category> #1", numbered from 1 in each category.
	        return new Thread(r, mBaseName + mCount.getAndIncrement());
	        
		}
		
	}
	
}
