package com.peldatia.android.bandsdk;

/**
 * Posted to the renew looper so renewal runs off the caller's thread.
 */
final class RenewIfNearExpiryRunnable implements Runnable {

	private BandManager manager;

	RenewIfNearExpiryRunnable(BandManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		// The worker decides at run time whether renewal is due.
		manager.apiWorker.renewIfNearExpiry();
	}
}
