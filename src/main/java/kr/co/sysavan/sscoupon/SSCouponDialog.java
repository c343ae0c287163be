package kr.co.sysavan.sscoupon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * SSCoupon Dialog를 처리하는 Class
 * 
 * <pre>
 * SSCouponDialog dlg = new SSCouponDialog(parentActivity, config);
 * config 는 직접 설정하거나 Intent 로 부터 가져온다.
 * config = SSCouponManager.getCouponRequestConfigFromIntent(intent);
 * Dialog를 보여준다.
 * dlg.show();
 * 또는
 * SSCouponManager.startSSCouponDialog(parentActivity, config);
 * </pre>
 * 
 * 
 */
public class SSCouponDialog extends Dialog implements DialogInterface.OnDismissListener {
	/**
	 * WebView Class
	 */
	SSCouponWebView mCouponWebView = null;

	/**
	 * Coupon 설정 Class
	 */
	SSCouponRequestConfig mConfig = null;

	boolean mEnableBackButton = true;

	/**
	 * One Handler shared by all dialogs, created by the first constructor call and bound to that
	 * thread's Looper; every later dismiss is posted to that thread.
	 */
	static Handler gHandler = null;
	
	/**
	 * Contructor
	 * @param context Dialog 를 보여주기 위한 activity
	 * @param config Coupon 설정 Class. null이 될수 없음.
	 */
	public SSCouponDialog(Context context, SSCouponRequestConfig config) {
		// Full-screen translucent theme, so the WebView page supplies all visible chrome.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		if ( gHandler == null ) {
			gHandler = new Handler();
		}
		// The dialog listens to its own dismissal so the register listener hears about every close
		// path.
		setOnDismissListener(this);

		mConfig = config;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sscoupon_dlg);

		mCouponWebView = (SSCouponWebView)findViewById(R.id.coupon_webview);

		// The page can switch the back key off and on, and can close the dialog.
		mCouponWebView.initializeWebView(mConfig, new SSCouponWebView.OnSystemCommandListener() {
			public void onCommandEnableBackButton(boolean enable) {
				mEnableBackButton = enable;
			}

			@Override
			public void onCommandClose() {
				postDismiss();
			}
			
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is always consumed here; while the page has it disabled, pressing it does nothing
		// at all.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if ( mEnableBackButton ) {
				postDismiss();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Posting delays dismiss() until the current callback, such as a WebView command, has
	 * returned.
	 */
	void postDismiss() {
		gHandler.post(new Runnable() {
			public void run() {
				SSCouponDialog.this.dismiss();
			}
		});
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on any dismissal, including back, so onClose does not mean a coupon was registered.
		if ( mConfig != null && mConfig.mRegisterResultListener != null ) {
			mConfig.mRegisterResultListener.onClose();
		}
	}
}
