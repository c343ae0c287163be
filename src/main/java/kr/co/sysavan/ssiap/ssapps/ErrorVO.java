package kr.co.sysavan.ssiap.ssapps;

/**
 * Result of a Samsung IAP call: status code (0 = ok, -1001 = upgrade needed), message and an extra
 * string (the upgrade URL).
 */
public class ErrorVO {
	private final int mErrorCode;
	private final String mErrorString;
	private final String mExtraString;

	/**
	 * extraString may be null. SamsungIapHelper.init passes null when the service call itself
	 * throws.
	 */
	public ErrorVO(int errorCode, String errorString, String extraString) {
		mErrorCode = errorCode;
		mErrorString = errorString;
		mExtraString = extraString;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorString() {
		return mErrorString;
	}

	public String getExtraString() {
		return mExtraString;
	}
}
