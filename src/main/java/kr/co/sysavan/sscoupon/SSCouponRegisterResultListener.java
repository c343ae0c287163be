package kr.co.sysavan.sscoupon;

/**
 * Coupon 등록 결과를 받는 Listener. true 를 반환하면 next_url 이동을 직접 처리한 것으로 보고
 * SSCouponWebView 는 next_url 을 읽지 않는다.
 */
public interface SSCouponRegisterResultListener {
	public boolean onRegisterResultSuccess(SSCouponWebView webView, SSCouponManager.SSCoupon coupon, String nextUrl);

	/**
	 * status carries the failure; the return value means the same as on success.
	 */
	public boolean onRegisterResultFailed(SSCouponWebView webView, String status, String nextUrl);

	public void onClose();
}
