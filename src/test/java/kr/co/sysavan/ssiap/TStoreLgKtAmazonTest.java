package kr.co.sysavan.ssiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.feelingk.lguiab.LguIAPLib;
import com.kt.olleh.inapp.KTInAppActivity;
import com.skplanet.dodo.IapPlugin;

import kr.co.sysavan.ssiap.PurchaseManager.PublishingStore;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** T store, LG U+, KT olleh and Amazon, each against its SDK's unpaid stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TStoreLgKtAmazonTest {
	@After
	public void tearDown() throws Exception {
		StoreRun.end();
	}

	/** Unpaid: the purchase is cancelled and a restore finds nothing; then a paid one is owned. */
	private static StoreRun unpaidThenPaid(PublishingStore s, ResultType restored, Runnable pay) throws Exception {
		StoreRun run = new StoreRun(s, StoreItemType.SINGLE_PERMANENCY_ITEM);
		assertEquals(ResultType.ERROR_PURCHASE_CANCEL, run.purchase());
		assertFalse(run.owned());
		assertEquals(restored, run.restore());
		assertFalse(run.owned());
		// Switches the SDK to paid between the two rounds of the same run.
		pay.run();
		assertEquals(ResultType.SUCCESS, run.purchase());
		assertTrue(run.owned());
		return run;
	}

	@Test
	public void tStore() throws Exception {
		PurchaseManager.StoreConfig.SKTAppID = "OA00000001";
		StoreRun run = unpaidThenPaid(PublishingStore.SKTStore, ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM, () -> IapPlugin.setPurchased("gem"));
		assertEquals(ResultType.SUCCESS, run.restore());
	}

	@Test
	public void lgUplus() throws Exception {
		PurchaseManager.StoreConfig.OZAppID = "OZ0001";
		StoreRun run = unpaidThenPaid(PublishingStore.OZStore, ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM, () -> LguIAPLib.setPurchased("gem"));
		assertEquals(ResultType.SUCCESS, run.restore());
	}

	@Test
	public void ktOlleh() throws Exception {
		PurchaseManager.StoreConfig.AllehAppID = "KT0001";
		StoreRun run = unpaidThenPaid(PublishingStore.AllehStore, ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM, () -> KTInAppActivity.setPurchased("gem"));
		assertEquals(ResultType.SUCCESS, run.restore());
	}

	/** Amazon's restore reports SUCCESS even when nothing is owned; the next one starts at the saved offset. */
	@Test
	public void amazonAndItsRestoreOffset() throws Exception {
		StoreRun run = unpaidThenPaid(PublishingStore.AmazonStore, ResultType.SUCCESS, () -> PurchasingManager.setPurchased("gem"));
		assertEquals(ResultType.SUCCESS, run.restore());
		// Two restores of one purchase still leave one history entry.
		assertEquals(1, PurchaseManager.inst().getDatabase().getPurchasedHistoryList().size()); // one purchase, one token
		String saved = run.app.getSharedPreferences("amazon_standin-user", Context.MODE_PRIVATE).getString("offset", null);
		// After one purchase the saved offset is "1".
		assertEquals("1", saved);
		assertEquals(ResultType.SUCCESS, run.restore());
		// The later restore asked from the saved offset, not from BEGINNING.
		assertEquals(saved, PurchasingManager.getLastUpdatesOffset().toString());
	}
}
