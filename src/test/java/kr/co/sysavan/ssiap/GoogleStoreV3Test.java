package kr.co.sysavan.ssiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.android.vending.billing.InAppBillingStandIn;

import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.ssiap.db.DBForGoogleV3;
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's store (GoogleStoreV3), driven from SSGameIAP's static calls as GameActivity sets it up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleStoreV3Test.Natives.class)
public class GoogleStoreV3Test {
	/** Records the native callbacks of SSGameIAP. */
	@Implements(SSGameIAP.class)
	public static class Natives {
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		public static void SSGameIAP_ProductInfoResult(String id, String name, String price) { calls.add(id + " " + name + " " + price); }

		@Implementation
		public static void SSGameIAP_PurchaseProductResult(String id, int type) { calls.add(id + " " + type); }

		@Implementation
		public static void SSGameIAP_RestoreProductResult(String json, int type) { calls.add(json + " " + type); }
	}

	Application app;
	Activity game;
	InAppBillingStandIn play;
	KeyPair appKey;
	ActivityController<? extends Activity> store;
	boolean recreateWhilePlayIsShown;

	@Before
	public void setUp() throws Exception {
		Natives.calls.clear();
		app = RuntimeEnvironment.getApplication();
		play = new InAppBillingStandIn(app);
		play.addProduct("gem_pack", "Gems", "₩1,000");
		play.addProduct("no_ads", "No ads", "₩3,300");
		Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.BIND_PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(IabHelper.BIND_PACKAGE, "InAppBillingService"), play);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		appKey = g.generateKeyPair();

		game = Robolectric.buildActivity(Activity.class).setup().get();
		SSGameIAP.setApplication(app);
		SSGameIAP.setActivity(game);
		SSGameIAP.initIAP(android.util.Base64.encodeToString(appKey.getPublic().getEncoded(), android.util.Base64.NO_WRAP));
	}

	@After
	public void tearDown() throws Exception {
		PurchaseManager.deinitialize();
		Field f = PurchaseManager.class.getDeclaredField("gInstance");
		f.setAccessible(true);
		f.set(null, null);
		PurchaseManager.StoreConfig.ConfirmBeforePurchase = true;
		PurchaseManager.StoreConfig.TryRestoreWhenFirstPurchase = true;
	}

	/**
	 * The host: starts the store activity the manager asks for, plays the Play buy screen by
	 * handing its answer back as the activity result, pauses a finishing store, and runs the main
	 * looper until the native side has heard n callbacks and the store is gone.
	 */
	void host(int n) throws InterruptedException {
		for (int i = 0; i < 400 && (Natives.calls.size() < n || store != null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				store = Robolectric.buildActivity(GoogleStoreV3.class, started).setup();
			} else if (started != null) {
				int requestCode = shadowOf(store.get()).getLastIntentSenderRequest().requestCode;
				if (recreateWhilePlayIsShown) store.recreate();
				shadowOf(store.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, started);
			}
			if (store != null && store.get().isFinishing()) {
				store.pause().stop().destroy();
				store = null;
			}
			Thread.sleep(5);
		}
		assertEquals(Natives.calls.toString(), n, Natives.calls.size());
	}

	@Test
	public void requestProductsReportsTitleAndPrice() throws Exception {
		SSGameIAP.requestProducts("[\"gem_pack\",\"no_ads\"]");
		host(2);
		Collections.sort(Natives.calls);
		assertEquals("[gem_pack Gems ₩1,000, no_ads No ads ₩3,300]", Natives.calls.toString());
	}

	@Test
	public void unpaidPurchaseIsCancelledAndNothingOwned() throws Exception {
		SSGameIAP.purchaseItem("no_ads", "No ads", "₩3,300", 2);
		host(1);
		assertEquals("[no_ads 0]", Natives.calls.toString());
		assertTrue(PurchaseManager.inst().getPurchasedStoreItemIds().isEmpty());
		assertTrue(DBForGoogleV3.inst(app).getPurchasedItemList().isEmpty());
	}

	@Test
	public void paidPurchaseIsOwnedAndRestored() throws Exception {
		play.signPurchasesWith(appKey.getPrivate());
		SSGameIAP.purchaseItem("no_ads", "No ads", "₩3,300", 2);
		host(1);
		assertEquals("[no_ads 1]", Natives.calls.toString());
		assertEquals("no_ads", DBForGoogleV3.inst(app).getPurchasedItemList().iterator().next().store_item_id);
		assertEquals("[no_ads]", PurchaseManager.inst().getPurchasedStoreItemIds().toString());
		assertTrue(SSGameIAP.getExtraData().contains("\"price\":\"3300\""));
		// Bought again: already owned, which counts as purchased.
		SSGameIAP.purchaseItem("no_ads", "No ads", "₩3,300", 2);
		host(2);
		assertEquals("[no_ads 1, no_ads 1]", Natives.calls.toString());
	}

	@Test
	public void purchaseSurvivesRecreationWhilePlayIsShown() throws Exception {
		play.signPurchasesWith(appKey.getPrivate());
		recreateWhilePlayIsShown = true;
		SSGameIAP.purchaseItem("no_ads", "No ads", "₩3,300", 2);
		host(1);
		assertEquals("[no_ads 1]", Natives.calls.toString());
		assertEquals("[no_ads]", PurchaseManager.inst().getPurchasedStoreItemIds().toString());
	}

	@Test
	public void purchaseWithBadSignatureFails() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		play.signPurchasesWith(g.generateKeyPair().getPrivate());
		SSGameIAP.purchaseItem("no_ads", "No ads", "₩3,300", 2);
		host(1);
		assertEquals("[no_ads 3]", Natives.calls.toString());
		assertTrue(DBForGoogleV3.inst(app).getPurchasedItemList().isEmpty());
	}

	@Test
	public void withoutPlayBillingPurchaseAndRestoreFail() throws Exception {
		shadowOf(app).declareActionUnbindable(IabHelper.BIND_ACTION);
		SSGameIAP.purchaseItem("no_ads", "No ads", "₩3,300", 2);
		host(1);
		SSGameIAP.restoreNonConsumableItems();
		host(2);
		assertEquals("[no_ads 3, [] 3]", Natives.calls.toString());
	}

	@Test
	public void restoreReportsOwnedItems() throws Exception {
		// Bought earlier, on another device.
		play.signPurchasesWith(appKey.getPrivate());
		play.getBuyIntent(3, app.getPackageName(), "no_ads", "inapp", "{}");
		SSGameIAP.restoreNonConsumableItems();
		host(1);
		assertEquals("[[\"no_ads\"] 2]", Natives.calls.toString());
	}

	@Test
	public void consumableIsConsumedBeforeItIsBoughtAgainInTheNextRun() throws Exception {
		play.signPurchasesWith(appKey.getPrivate());
		play.getBuyIntent(3, app.getPackageName(), "no_ads", "inapp", "{}");
		SSGameIAP.purchaseItem("gem_pack", "Gems", "₩1,000", 1);
		host(1);
		tearDown();
		SSGameIAP.initIAP(android.util.Base64.encodeToString(appKey.getPublic().getEncoded(), android.util.Base64.NO_WRAP));
		SSGameIAP.purchaseItem("gem_pack", "Gems", "₩1,000", 1);
		host(2);
		assertEquals("[gem_pack 1, gem_pack 1]", Natives.calls.toString());
		// Only the consumable was consumed.
		assertEquals("[no_ads, gem_pack]", play.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());
	}
}
