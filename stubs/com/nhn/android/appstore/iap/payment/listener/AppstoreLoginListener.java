package com.nhn.android.appstore.iap.payment.listener;

/** Stand-in for the N store SDK's login listener (see NIAPActivity). */
public interface AppstoreLoginListener {
	void checkloggedIn(boolean isLoggedIn);
}
