/*
 * A thread pool whose workers wait on a condition before each task while the paused flag is set;
 * pause and resume flip the flag under one lock.
 */
package android.httpimage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool whose work waits while it is paused.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

	private boolean mPaused;
	private final ReentrantLock mLock = new ReentrantLock();
	private final Condition mUnpaused = mLock.newCondition();

	public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		// Only tasks not yet started wait; running tasks finish regardless.
		mLock.lock();
		try {
			while (mPaused) {
				mUnpaused.await();
			}
		} catch (InterruptedException ie) {
			// An interrupt ends the wait and is set again on the worker, so the task then runs
			// with its thread interrupted.
			t.interrupt();
		} finally {
			mLock.unlock();
		}
	}

	public void pause() {
		mLock.lock();
		try {
			mPaused = true;
		} finally {
			mLock.unlock();
		}
	}

	public void resume() {
		mLock.lock();
		try {
			mPaused = false;
			mUnpaused.signalAll();
		} finally {
			mLock.unlock();
		}
	}
}
