package com.nhn.android.appstore.iap.result;

/** Stand-in for the N store SDK's result (see NIAPActivity): a JSON body and a JSON extra value. */
public class NIAPResult {
	public enum RequestType {
		PAYMENT("payment"), LICENSES("licenses");

		private final String mDesc;

		RequestType(String desc) {
			mDesc = desc;
		}

		public String getDesc() {
			return mDesc;
		}
	}

	private final RequestType mType;
	private final String mResult, mExtraValue;

	public NIAPResult(RequestType type, String result, String extraValue) {
		mType = type;
		mResult = result;
		mExtraValue = extraValue;
	}

	public RequestType getRequestType() {
		return mType;
	}

	public String getResult() {
		return mResult;
	}

	public String getExtraValue() {
		return mExtraValue;
	}
}
