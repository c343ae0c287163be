package kr.co.sysavan.ssiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.android.vending.billing.MarketBillingStandIn;

import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteStoreProcessListener;
import kr.co.sysavan.ssiap.PurchaseManager.PublishingStore;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreConfig;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemType;
import kr.co.sysavan.ssiap.googlemarket.Consts;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

/** PurchaseManager's other options: Google billing v2, the test store and the restore from the SS server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerOptionsTest {
	Application app;
	Activity game;
	ActivityController<? extends Activity> store;
	GameServer gs;
	/**
	 * Results are kept in arrival order for the string comparisons.
	 */
	final List<ResultType> results = new ArrayList<ResultType>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		StoreConfig.ConfirmBeforePurchase = true;
		StoreConfig.TryRestoreWhenFirstPurchase = true;
	}

	@After
	public void tearDown() throws Exception {
		if (gs != null) gs.stop();
		PurchaseManager.deinitialize();
		Field f = PurchaseManager.class.getDeclaredField("gInstance");
		f.setAccessible(true);
		f.set(null, null);
		StoreConfig.TestAlwasySuccessMode = false;
		StoreConfig.RestoreFromSSServer = false;
		StoreConfig.AppIdsForRestoreFromSSServer.clear();
		// The restore URL and flags are put back because tests share these statics.
		SSServerRestoreAPI.ServerUrl = "https://api.restore-backend.example";
	}

	void start(PublishingStore s) {
		PurchaseManager.initialize(app, s);
		PurchaseManager.inst().setCurrentActivity(game);
		// Every test buys or restores this one item, store id no_ads with item uid NO_ADS.
		PurchaseManager.inst().registerStoreItem(new StoreItem("no_ads", "NO_ADS", "No ads", "₩3,300", StoreItemType.SINGLE_PERMANENCY_ITEM));
	}

	/** A listener that reports, and leaves the closing to the manager's default dialog. */
	OnCompleteStoreProcessListener listener() {
		return new OnCompleteStoreProcessListener() {
			public boolean OnCompleteStoreProcess(ResultType result) {
				results.add(result);
				return true;
			}
		};
	}

	/**
	 * The host and its user: starts the store activity that the manager asks for, says yes to
	 * each dialog, pauses a finishing store, and runs the main looper until n results are in and
	 * the store is gone.
	 */
	@SuppressWarnings("unchecked")
	void host(int n) throws Exception {
		for (int i = 0; i < 400 && (results.size() < n || store != null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				// The store activity class is read from the intent because it differs per store.
				store = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				// This accepts the purchase confirmation and the manager's result dialogs.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			if (store != null && store.get().isFinishing()) {
				store.pause().stop().destroy();
				store = null;
			}
			Thread.sleep(5);
		}
		assertEquals(results.toString(), n, results.size());
	}

	@Test
	public void googleMarketV2AnswersUnpaid() throws Exception {
		Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		// Binding the v2 billing action connects the GoogleStore to this service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), new MarketBillingStandIn(app));
		start(PublishingStore.GoogleStore);

		PurchaseManager.inst().purchaseItem("no_ads", listener(), null);
		host(1);
		PurchaseManager.inst().restoreAllItems(listener());
		host(2);

		// Under v2, the purchase is cancelled. The restore succeeds but finds nothing owned.
		assertEquals("[ERROR_PURCHASE_CANCEL, SUCCESS]", results.toString());
		assertTrue(PurchaseManager.inst().getPurchasedStoreItemIds().isEmpty());
	}

	@Test
	public void testStoreAlwaysSucceeds() throws Exception {
		StoreConfig.TestAlwasySuccessMode = true;
		start(PublishingStore.GoogleStoreV3);

		PurchaseManager.inst().purchaseItem("no_ads", listener(), null);
		host(1);

		assertEquals("[SUCCESS]", results.toString());
		assertTrue(PurchaseManager.inst().isPurchasedItemByStoreItemID("no_ads"));
		// Both ids of the registered item report it as owned.
		assertTrue(PurchaseManager.inst().isPurchasedItemByItemUID("NO_ADS"));
	}

	@Test
	public void restoreFromSSServerRestoresTheStoredUids() throws Exception {
		gs = GameServer.start();
		// The restore server holds no_ads for this device's UDID under app id zombiebubble.
		gs.restore.store("zombiebubble", SSWebLog.getUDID(app), "no_ads");
		SSServerRestoreAPI.ServerUrl = "http://api.restore-backend.example";
		StoreConfig.AppIdsForRestoreFromSSServer.add("zombiebubble");
		// The store side succeeds without any billing service.
		StoreConfig.TestAlwasySuccessMode = true;
		start(PublishingStore.GoogleStoreV3);

		// This listener closes the store itself; the next restore leaves that to the default dialog.
		PurchaseManager.inst().restoreAllItemsFromSSServer(new OnCompleteStoreProcessListener() {
			public boolean OnCompleteStoreProcess(ResultType result) {
				results.add(result);
				// This listener closes the store itself and returns false.
				PurchaseManager.inst().closeStoreActivity();
				return false;
			}
		});
		host(1);

		assertEquals("[SUCCESS]", results.toString());
		assertEquals("[no_ads]", PurchaseManager.inst().getPurchasedStoreItemIds().toString());

		PurchaseManager.inst().restoreAllItemsFromSSServer(listener());
		host(2);

		// A full restore while the restore server is down keeps what the server restored before.
		StoreConfig.RestoreFromSSServer = true;
		// With the server stopped, the SS-server part of the full restore cannot reach it.
		gs.stop();
		gs = null;
		PurchaseManager.inst().restoreAllItems(listener());
		host(3);

		assertEquals("[SUCCESS, SUCCESS, SUCCESS]", results.toString());
		assertEquals("[no_ads]", PurchaseManager.inst().getPurchasedStoreItemIds().toString());
	}
}
