package kr.co.sysavan.ssiap.tstore;

/** The answer of the T store receipt confirm: status 0 and detail "0000" mean valid. */
public class VerifyReceipt {
	/**
	 * JsonConverter requires this key.
	 */
	public int status;
	/**
	 * Null when the answer has no detail.
	 */
	public String detail;
}
