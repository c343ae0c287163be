package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

/**
 * SSCoupon 을 Activity 로 실행시킬때 필요한 Activity Class
 */
public class SSCouponActivity extends Activity {
	/**
	 * WebView View Class
	 */
	SSCouponWebView mCouponWebView = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout provides the coupon_webview that is looked up below, so setContentView has to
		// run first.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sscoupon_dlg);
		
		/*
		 * WebView 초기화를 위한 Config 설정
		 */
		SSCouponRequestConfig config = new SSCouponRequestConfig();
		try {
			// A missing or malformed "config" extra makes this throw; it is logged and the config
			// keeps only the default URL its constructor set.
			JSONObject json = new JSONObject(this.getIntent().getStringExtra("config"));
			config.put(json);
		} catch (Exception e) {
			Log.e("sscoupon", "", e);
		}

		mCouponWebView = (SSCouponWebView)findViewById(R.id.coupon_webview);

		mCouponWebView.initializeWebView(config, new SSCouponWebView.OnSystemCommandListener() {
			@Override
			public void onCommandEnableBackButton(boolean enable) {
				//SSCouponActivty is activity. so do nothing now
			}

			@Override
			public void onCommandClose() {
				// The activity closes without setting a result, so the caller gets the default
				// result for its request code.
				SSCouponActivity.this.finish();
			}
			
		});

	}

}
