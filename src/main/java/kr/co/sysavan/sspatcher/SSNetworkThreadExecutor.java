package kr.co.sysavan.sspatcher;

public class SSNetworkThreadExecutor {

	private static SSOneThreadExecutor mInst = null;
    /**
     * Shared single-thread executor for network work; lazy creation is not synchronized.
     */
    public static SSOneThreadExecutor inst() {
	    if (mInst == null) {
	    	mInst = new SSOneThreadExecutor();
	    }
	    return mInst;
	}
    
	private SSNetworkThreadExecutor() {
		
	}
}
