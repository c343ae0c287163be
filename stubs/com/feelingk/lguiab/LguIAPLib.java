package com.feelingk.lguiab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for LG U+'s IAP library (com.feelingk.lguiab), which no registry serves: only the
 * members OZStore calls. It answers unpaid: the purchase dialog is cancelled and the whole-auth
 * list is empty, unless a test has set a purchase with {@link #setPurchased}. A paid purchase
 * completes; its completion popup, like an error popup, is confirmed. Answers come on the main thread.
 */
public class LguIAPLib extends Activity {
	public interface OnClientListener {
		void lguIABonError(int errorCode, int errorValue);

		void lguIABonItemAuthInfo(ProductItemInfo itemInfo);

		void lguIABonItemPurchaseComplete();

		boolean lguIABonItemQueryComplete();

		void lguIABonItemUseQuery(UseItemInfo useItemInfo);

		void lguIABonWholeQuery(List<ProductItemInfo> items);

		void lguIABonDlgClick();

		void lguIABonDlgPurchaseCancel();
	}

	private static final Set<String> sPurchased = new LinkedHashSet<String>();
	private final Handler mLibHandler = new Handler(Looper.getMainLooper());
	private OnClientListener mClient;

	/** For tests only: the user has paid for this product. */
	public static synchronized void setPurchased(String pid) {
		sPurchased.add(pid);
	}

	private static synchronized boolean isPurchased(String pid) {
		return sPurchased.contains(pid);
	}

	public void LguIAPLibInit(IAPLibSetting setting) {
		mClient = setting.listener;
	}

	public void lguIABpopPurchaseDlg(Activity act, String appId, final String pid, String a, String b, IAPLibSetting setting) {
		mLibHandler.post(new Runnable() {
			public void run() {
				if (isPurchased(pid)) {
					mClient.lguIABonItemPurchaseComplete();
					mClient.lguIABonDlgClick();
				} else {
					mClient.lguIABonDlgPurchaseCancel();
				}
			}
		});
	}

	public void lguIABsendItemWholeAuth() {
		final List<ProductItemInfo> items = new ArrayList<ProductItemInfo>();
		synchronized (LguIAPLib.class) {
			for (String pid : sPurchased)
				items.add(new ProductItemInfo(pid));
		}
		mLibHandler.post(new Runnable() {
			public void run() {
				mClient.lguIABonWholeQuery(items);
			}
		});
	}

	public void lguIABsendItemAuth(final String pid) {
		mLibHandler.post(new Runnable() {
			public void run() {
				if (isPurchased(pid))
					mClient.lguIABonItemAuthInfo(new ProductItemInfo(pid));
				else {
					mClient.lguIABonError(1, 9);
					mClient.lguIABonDlgClick(); // the error popup is confirmed
				}
			}
		});
	}
}
