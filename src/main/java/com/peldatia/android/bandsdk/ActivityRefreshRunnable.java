package com.peldatia.android.bandsdk;

/**
 * Posted to the renew looper so renewal runs off the caller's thread.
 */
final class ActivityRefreshRunnable implements Runnable {

	private BandManager manager;

	ActivityRefreshRunnable(BandManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		manager.apiWorker.renewIfNearExpiry();
	}
}
