package kr.co.sysavan.ssiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.sec.android.iap.IAPService;

import java.lang.reflect.Field;

import kr.co.sysavan.ssiap.PurchaseManager.PublishingStore;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemType;
import kr.co.sysavan.sspatcher.SSApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;
import standin.PlayerApi;

/** Samsung Apps and Naver's N store, against unpaid stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SamsungNStoreTest {
	/**
	 * Only the N store test starts a server, so the other test leaves this null.
	 */
	GameServer gs;

	@After
	public void tearDown() throws Exception {
		if (gs != null)
			gs.stop();
		// These settings are static and can outlive the test that set them. Each is put back to
		// the value the other tests assume.
		SSServerNStorePurchaseListAPI.RESTORE_FROM_SSSERVER = false;
		PurchaseManager.StoreConfig.SamsungUsePurchaseVerify = false;
		IAPService.setServerReachable(true);
		IAPService.setUpgradeRequired(false);
		// Drops the PurchaseManager instance, so the next test's initialize makes a new one.
		StoreRun.end();
	}

	@Test
	public void samsungUnpaidThenPaidAndConsumed() throws Exception {
		PurchaseManager.StoreConfig.SamsungGroupID = "100000000001";
		StoreRun run = new StoreRun(PublishingStore.SamsungStore, StoreItemType.COUNTABLE_ITEM);
		// The Samsung IAP package on the device: installed, its service bound by action.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.sec.android.iap";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(run.app.getPackageManager()).installPackage(pi);
		// Robolectric hands out the Connector only for an intent equal to this one, action and
		// package both.
		shadowOf(run.app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.sec.android.iap.service.iapService").setPackage(pi.packageName),
				new ComponentName(pi.packageName, IAPService.class.getName()), new IAPService.Connector());

		// The IAP service cancels until setPurchased, so nothing is paid and the restore finds
		// nothing.
		assertEquals(ResultType.ERROR_PURCHASE_CANCEL, run.purchase());
		assertEquals(ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM, run.restore());
		assertFalse(run.owned());

		IAPService.setPurchased("gem");
		// Paid, but with verification on a result without a verify URL cannot be verified: it fails.
		PurchaseManager.StoreConfig.SamsungUsePurchaseVerify = true;
		assertEquals(ResultType.ERROR_SYSTEM_ERROR, run.purchase());
		assertFalse(run.owned());
		PurchaseManager.StoreConfig.SamsungUsePurchaseVerify = false;
		assertEquals(ResultType.SUCCESS, run.purchase());
		assertTrue(run.owned());

		// A restore that cannot reach Samsung's server fails and keeps the owned item.
		IAPService.setServerReachable(false);
		assertEquals(ResultType.ERROR_ETC, run.restore());
		// Reloading the stored list shows that the failed restore did not drop the item from
		// storage.
		PurchaseManager.inst().loadPurchasedItemList();
		assertTrue(run.owned());
		IAPService.setServerReachable(true);

		// The store asks for an IAP upgrade and the user says yes: the request ends.
		IAPService.setUpgradeRequired(true);
		// The request is made directly here, so the earlier result is cleared by hand. Otherwise
		// await would return it at once.
		run.result = null;
		PurchaseManager.inst().restoreAllItems(run.listener);
		AlertDialog upgrade = null;
		// Polls up to 200 times, 20 ms apart. It skips the ProgressDialog shown while waiting and
		// takes the upgrade prompt.
		for (int i = 0; i < 200 && upgrade == null; i++) {
			run.idle();
			Thread.sleep(20);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && !(d instanceof ProgressDialog))
				upgrade = d;
		}
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ResultType.ERROR_SYSTEM_ERROR, run.await());
		IAPService.setUpgradeRequired(false);
		// The gem paid above is a COUNTABLE_ITEM and stays unconsumed until consume.
		assertEquals(1, PurchaseManager.inst().getUnconsumedPurchaseItem().size());
		assertTrue(run.consume());
		assertTrue(PurchaseManager.inst().getUnconsumedPurchaseItem().isEmpty());
	}

	/** A new process for the N store: PurchaseManager and the list API's session are new. */
	private static StoreRun nstoreProcess() throws Exception {
		// These fields are static. Resetting them makes the next run log in anew instead of
		// keeping the earlier session. The password is set non-null, the rest null.
		for (String name : new String[] { "PLAYER_ID", "PLAYER_EMAIL", "PLAYER_PASSWORD", "mDB" }) {
			Field f = SSServerNStorePurchaseListAPI.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("PLAYER_PASSWORD") ? "PLAYER_PASSWORD_PLACEHOLDER" : null);
		}
		return new StoreRun(PublishingStore.NStore, StoreItemType.SINGLE_PERMANENCY_ITEM);
	}

	/**
	 * The N store keeps its purchase list on the player server. Unpaid: the payment is cancelled; a
	 * restore owns nothing (the stand-in store cannot sign its license list, so it ends in
	 * ERROR_ETC). A list a test put on the server is read back by a restore, past an incomplete
	 * record; a new session on a restored device writes the local list back to the server.
	 */
	@Test
	public void nstorePurchaseListOnThePlayerServer() throws Exception {
		gs = GameServer.start();
		PurchaseManager.StoreConfig.NStoreID = "NSTORE01";
		SSServerNStorePurchaseListAPI.RESTORE_FROM_SSSERVER = true;
		// As SSGameIServiceAPI sets up the player API; the stand-in server speaks plain HTTP.
		SSApi.inst().setApplication(RuntimeEnvironment.getApplication());
		SSApi.inst().setTestUrl(true);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("tester", "com.nhn.android.naveraccount"));
		StoreRun run = nstoreProcess();

		assertEquals(ResultType.ERROR_PURCHASE_CANCEL, run.purchase());
		assertEquals(ResultType.ERROR_ETC, run.restore());
		assertFalse(run.owned());

		// The restore above registered the only player the server holds.
		PlayerApi.Player player = gs.player.players.values().iterator().next();
		// T0 has no pid, so the restore skips it and owns gem from T1.
		player.meta.put("NSTORE01", "[{\"tid\":\"T0\"},{\"tid\":\"T1\",\"pid\":\"gem\"}]");
		run.restore();
		assertTrue(run.owned());

		player.meta.clear();
		// Marks this device as restored, so the next process writes its local list back to the
		// server.
		PurchaseManager.inst().markRestoreFromMarketHistoryFlag(true);
		run = nstoreProcess();
		// meta was just cleared, so it turns non-empty only when the new session writes. That
		// takes up to 200 polls, 20 ms apart.
		for (int i = 0; i < 200 && player.meta.isEmpty(); i++) {
			run.idle();
			Thread.sleep(20);
		}
		// Only the complete record comes back. String.valueOf turns a missing key into "null", so
		// a failure still shows the value.
		assertEquals("[{\"tid\":\"T1\",\"pid\":\"gem\"}]", String.valueOf(player.meta.get("NSTORE01")));
	}
}
