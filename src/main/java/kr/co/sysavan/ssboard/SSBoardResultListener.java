package kr.co.sysavan.ssboard;

/**
 * Told when the board view closes (SSBoardDialog.onDismiss).
 */
public interface SSBoardResultListener {
	/**
	 * No result is passed; only the closing is reported.
	 */
	public void onClose();
}
