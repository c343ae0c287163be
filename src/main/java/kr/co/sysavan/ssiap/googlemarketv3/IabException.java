package kr.co.sysavan.ssiap.googlemarketv3;

/**
 * Thrown by the blocking IabHelper calls; carries the failing IabResult.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		// The exception message is the result's message; getResult gives the code.
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	public IabResult getResult() {
		return mResult;
	}
}
