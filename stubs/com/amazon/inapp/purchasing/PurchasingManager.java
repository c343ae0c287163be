package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Amazon's IAP v1 SDK (com.amazon.inapp.purchasing), which no registry serves: only
 * the members AmazonStore calls. One signed-in user, not a sandbox. It answers unpaid: a purchase
 * fails (cancelled) and the purchase updates hold no receipt, unless a test has set a purchase with
 * {@link #setPurchased}. An update answers the receipts after the offset it is given; its offset is
 * the number of receipts so far. Answers come on the main thread to the registered observer.
 */
public final class PurchasingManager {
	static final String USER_ID = "standin-user";
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final List<String> sPurchased = new ArrayList<String>();
	private static PurchasingObserver sObserver;
	private static Offset sLastUpdatesOffset;

	private PurchasingManager() {
	}

	/** For tests only: the user has paid for this SKU. */
	public static synchronized void setPurchased(String sku) {
		if (!sPurchased.contains(sku))
			sPurchased.add(sku);
	}

	/** For tests only: the offset of the last purchase updates request. */
	public static synchronized Offset getLastUpdatesOffset() {
		return sLastUpdatesOffset;
	}

	public static void registerObserver(final PurchasingObserver observer) {
		sObserver = observer;
		sHandler.post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(false);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String id = UUID.randomUUID().toString();
		final PurchasingObserver o = sObserver;
		sHandler.post(new Runnable() {
			public void run() {
				o.onGetUserIdResponse(new GetUserIdResponse(id, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return id;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String id = UUID.randomUUID().toString();
		final PurchasingObserver o = sObserver;
		final PurchaseResponse r;
		synchronized (PurchasingManager.class) {
			r = sPurchased.contains(sku)
					? new PurchaseResponse(id, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, "token-" + sPurchased.indexOf(sku)))
					: new PurchaseResponse(id, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		}
		sHandler.post(new Runnable() {
			public void run() {
				o.onPurchaseResponse(r);
			}
		});
		return id;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String id = UUID.randomUUID().toString();
		final PurchasingObserver o = sObserver;
		Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		int end;
		synchronized (PurchasingManager.class) {
			sLastUpdatesOffset = offset;
			int from = Offset.BEGINNING.equals(offset) ? 0 : Integer.parseInt(offset.toString());
			for (int i = from; i < sPurchased.size(); i++)
				receipts.add(new Receipt(sPurchased.get(i), "token-" + i));
			end = sPurchased.size();
		}
		final PurchaseUpdatesResponse r = new PurchaseUpdatesResponse(id, receipts, new HashSet<String>(), Offset.fromString(String.valueOf(end)));
		sHandler.post(new Runnable() {
			public void run() {
				o.onPurchaseUpdatesResponse(r);
			}
		});
		return id;
	}
}
