/*
 * Runs submitted tasks one at a time, in submission order, on a single worker thread with an
 * unbounded queue. The thread factory keeps a reference to the last thread it made, so
 * setThreadPriority can change the running thread and also applies to threads created later. The
 * default constructor numbers its threads "SSOneThreadExecutor #1", "#2", and so on; the named one
 * gives every thread the same name.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SSOneThreadExecutor extends ThreadPoolExecutor {

	private static final int CORE_POOL_SIZE = 1;
	private static final int MAXIMUM_POOL_SIZE = 1;
	private static final int KEEP_ALIVE = 10;
	private Thread mSingleThread = null;
	private int mPriority = Thread.NORM_PRIORITY;
	
	public SSOneThreadExecutor() {
		super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS
				, new LinkedBlockingQueue<Runnable>());
		setThreadFactory(new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r) {
				// Later threads replace the stored reference, so getThread returns the newest one.
				mSingleThread = new Thread(r, "SSOneThreadExecutor #" + mCount.getAndIncrement());
				mSingleThread.setPriority(mPriority);
				return mSingleThread;
			}
		});
	}
	
	public SSOneThreadExecutor(final String executorName) {
		super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS
				, new LinkedBlockingQueue<Runnable>());
		initThreadFactory(executorName);
	}
	
	private void initThreadFactory(final String executorName) {
		setThreadFactory(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				mSingleThread = new Thread(r, executorName);
				mSingleThread.setPriority(mPriority);
				return mSingleThread;
			}
		});
	}
	
	/**
	 * Takes effect at once on the current thread, if there is one, and also on any thread the
	 * factory creates later.
	 */
	public void setThreadPriority(int prior) {
		mPriority = prior;
		if (mSingleThread != null) {
			mSingleThread.setPriority(mPriority);
		}
	}
	
	public Thread getThread() {
		return mSingleThread;
	}

}
