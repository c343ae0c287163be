/*
 * Runs tasks on a pool of three threads by default, each one priority step below normal. It uses
 * an unbounded queue, so threads beyond coreN are not started. keepAliveMs is in milliseconds.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SSThreadExecutor extends ThreadPoolExecutor {

	private static final int CORE_POOL_SIZE = 3;
	private static final int MAXIMUM_POOL_SIZE = 3;
	private static final long KEEP_ALIVE = 0;
	
	private static class DefThreadFactory implements ThreadFactory {
		/**
		 * Static, so thread numbers keep counting across every factory instance and executor.
		 */
		private static final AtomicInteger mCount = new AtomicInteger(1);
		private final String mName;
		public DefThreadFactory() {
			this("SSThreadExecutor");
		}
		public DefThreadFactory(String name) {
			mName = name;
		}
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, mName + " #" + mCount.getAndIncrement());
			t.setPriority(Thread.NORM_PRIORITY - 1);
			return t;
		}
	}

	public SSThreadExecutor() {					
		this(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE);	
	}
	
	public SSThreadExecutor(int coreN, int maxN, long keepAliveMs) {
		super(coreN, maxN, keepAliveMs, TimeUnit.MILLISECONDS
				, new LinkedBlockingQueue<Runnable>(), new DefThreadFactory());			
	}

}
