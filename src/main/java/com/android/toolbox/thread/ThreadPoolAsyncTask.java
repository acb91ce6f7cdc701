/*
 * Runs AsyncTask subclasses on the framework's shared thread pool, or through plain execute below
 * HONEYCOMB_MR2.
 */
package com.android.toolbox.thread;

import android.os.Build;

import com.android.toolbox.Log;

public abstract class ThreadPoolAsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
	
	public void executeOnThreadPool(Params... params) {
		// THREAD_POOL_EXECUTOR is named explicitly so tasks run on the shared pool.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Log.e("ThreadPoolAsyncTask", "executeOnExecutor");
			executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} else {
			Log.e("ThreadPoolAsyncTask", "execute");
			execute(params);
		}
	}
}
