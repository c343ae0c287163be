package kr.co.sysavan.sspatcher;

public class SSNetworkThreadExecutor {

	private static SSOneThreadExecutor mInst = null;
    /**
     * Shared single-thread executor for network work, created once under the class lock.
     */
    public static synchronized SSOneThreadExecutor inst() {
	    if (mInst == null) {
	    	mInst = new SSOneThreadExecutor();
	    }
	    return mInst;
	}
    
	private SSNetworkThreadExecutor() {
		
	}
}
