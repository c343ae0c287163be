package com.kt.olleh.inapp.net;

/** Stand-in for KT olleh's item status (see KTInAppActivity): no limits. */
public class ResDIStatus extends Response {
	public String getUseLimtCnt() {
		return "-1";
	}

	public String getDownLimtCnt() {
		return "-1";
	}
}
