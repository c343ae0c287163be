package com.kt.olleh.inapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kt.olleh.inapp.net.ResDIListExpand;
import com.kt.olleh.inapp.net.ResDIListExpandRecord;
import com.kt.olleh.inapp.net.ResDIStatus;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Stand-in for KT olleh's IAP SDK (com.kt.olleh.inapp), which no registry serves: only the members
 * AllehStore calls. It answers unpaid: a purchase is cancelled by the user (error "I001"), the
 * usable list is empty and an item's status is "no purchase" (error "A016"), unless a test has set
 * a purchase with {@link #setPurchased}. Answers come on the main thread.
 */
public class KTInAppActivity extends Activity {
	private static final Set<String> sPurchased = new LinkedHashSet<String>();
	private final Handler mKTHandler = new Handler(Looper.getMainLooper());
	private OnInAppListener mInAppListener;

	/** For tests only: the user has paid for this digital item. */
	public static synchronized void setPurchased(String diId) {
		sPurchased.add(diId);
	}

	private static synchronized boolean isPurchased(String diId) {
		return sPurchased.contains(diId);
	}

	public void init(OnInAppListener listener) {
		mInAppListener = listener;
	}

	public void purchase(String appId, final String diId) {
		mKTHandler.post(new Runnable() {
			public void run() {
				if (isPurchased(diId))
					mInAppListener.OnResultPurchase(diId);
				else
					mInAppListener.OnError("I001", "canceled by user");
			}
		});
	}

	public void getDIUsableList(String appId) {
		final Vector<ResDIListExpandRecord> records = new Vector<ResDIListExpandRecord>();
		synchronized (KTInAppActivity.class) {
			for (String diId : sPurchased)
				records.add(new ResDIListExpandRecord(diId));
		}
		mKTHandler.post(new Runnable() {
			public void run() {
				mInAppListener.OnResultAPI("getUseDiList", new ResDIListExpand(records));
			}
		});
	}

	public void getItemStatus(String appId, final String diId) {
		mKTHandler.post(new Runnable() {
			public void run() {
				if (isPurchased(diId))
					mInAppListener.OnResultAPI("getItemStatus", new ResDIStatus());
				else
					mInAppListener.OnError("A016", "no purchase");
			}
		});
	}
}
