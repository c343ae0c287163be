package kr.co.sysavan.ssiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import kr.co.sysavan.ssiap.PurchaseManager.PublishingStore;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs PurchaseManager requests as the app does, and plays the Android host Robolectric leaves out:
 * it starts the store activity PurchaseManager asks for, runs the activities that one starts for a
 * result (the store's own, stand-ins) and hands their result back, and finishes the store activity
 * when it is closed.
 */
class StoreRun {
	final Application app = RuntimeEnvironment.getApplication();
	final Activity host;
	ActivityController<?> store;
	/**
	 * The listener may be called off the test thread while await polls, so the field is volatile.
	 */
	volatile ResultType result;

	/** A new process: a new PurchaseManager for this store, with one registered item "gem". */
	StoreRun(PublishingStore s, StoreItemType type) throws Exception {
		// Ends any manager an earlier run left, so the one initialized below is new.
		end();
		PurchaseManager.StoreConfig.ConfirmBeforePurchase = false;
		// Both are off, so a purchase goes straight to the store, with no prompt and no restore
		// first.
		PurchaseManager.StoreConfig.TryRestoreWhenFirstPurchase = false;
		PurchaseManager.initialize(app, s);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		PurchaseManager.inst().setCurrentActivity(host);
		PurchaseManager.inst().registerStoreItem(new StoreItem("gem", "GEM", "Gem", "1000", type));
	}

	/** Ends the process's PurchaseManager, so that the next initialize makes a new one. */
	static void end() throws Exception {
		PurchaseManager.deinitialize();
		Field f = PurchaseManager.class.getDeclaredField("gInstance");
		f.setAccessible(true);
		// Clearing the instance makes inst() after initialize return a new manager.
		f.set(null, null);
	}

	final PurchaseManager.OnCompleteStoreProcessListener listener = new PurchaseManager.OnCompleteStoreProcessListener() {
		public boolean OnCompleteStoreProcess(ResultType r) {
			result = r;
			return false;
		}
	};

	ResultType purchase() throws Exception {
		result = null;
		PurchaseManager.inst().purchaseItem("gem", listener, null);
		return await();
	}

	ResultType restore() throws Exception {
		result = null;
		PurchaseManager.inst().restoreAllItems(listener);
		return await();
	}

	/** Consumes the unconsumed items; true when the store consumed them. */
	boolean consume() throws Exception {
		result = null;
		PurchaseManager.inst().consumeItems(PurchaseManager.inst().getUnconsumedPurchaseItem(), (ok, done, sent) -> {
			result = ok ? ResultType.SUCCESS : ResultType.ERROR_ETC;
			return false;
		});
		return await() == ResultType.SUCCESS;
	}

	boolean owned() {
		return PurchaseManager.inst().isPurchasedItemByStoreItemID("gem");
	}

	/** Runs until the listener is called, then closes the store activity. */
	ResultType await() throws Exception {
		// Up to 400 polls, 20 ms apart. When time runs out the result stays null, and the caller's
		// assert reports it.
		for (int i = 0; i < 400 && result == null; i++) {
			idle();
			Thread.sleep(20);
		}
		// The store activity is closed after every request, success or not.
		PurchaseManager.inst().closeStoreActivity();
		idle();
		// A finishing activity is not taken down by Robolectric by itself. Here it is taken
		// through pause, stop and destroy.
		if (store != null && store.get().isFinishing())
			store.pause().stop().destroy();
		store = null;
		idle();
		return result;
	}

	void idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Every started intent is drained, since an activity run here may start another.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			if (next.getComponent() == null)
				continue; // a page outside the app (a store's web or app page)
			Class<?> c = Class.forName(next.getComponent().getClassName());
			if (PurchaseManager.IStoreActivity.class.isAssignableFrom(c)) {
				// Kept, so the results of activities it starts go back to it.
				store = Robolectric.buildActivity(c.asSubclass(Activity.class), next).setup();
			} else {
				// Only created. Its result code and intent are read once onCreate has run, and
				// given to the store activity that started it.
				Activity a = Robolectric.buildActivity(c.asSubclass(Activity.class), next).create().get();
				shadowOf(store.get()).receiveResult(next, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
