/*
 * Opens a coupon registration web page in a dialog and reports the redemption outcome to native
 * code. showRegisterPage identifies the player by its private key, or by device id when there is
 * none, adds condition pairs as JSON and posts the dialog start to the handler. Success and
 * failure come back through the queue set by setQueueMessage, which must be set beforehand,
 * together with the activity.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sscoupon.SSCouponRegisterResultListener;
import kr.co.sysavan.sscoupon.SSCouponRequestConfig;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApi;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameCoupon {
	public static interface SSGameCouponQueueMessage extends CommonGLQueueMessage {}
	static CommonGLQueueMessage mQueueMessage = null;
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that first initializes
	 * this class, so posted dialog starts run there.
	 */
	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private static Activity mAct = null;

	public static void setActivity(Activity act) {
		mAct = act;
	}

	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}

	public static void showRegisterPage(String receivedUrl, String... args) {
		String url = "https://api.coupon.example/coupon/webview/v1/";
		final String playerKey = SSApi.inst().getPrivateKey();

		final SSCouponRequestConfig config = new SSCouponRequestConfig();
		config.setUrl(url).setPublisher("sysavan");
		if (playerKey == null) {
			// player key가 없으면 uuid로 아이템을 넣을 수 있도록 함
			config.setDeviceId(SSWebLog.getUDID(mAct));
		}
		else {
			config.setPlayerKey(playerKey);
		}

		config.put("auto", "auto");
		config.put("overview", "true");
		config.put("overwriteuseragent", "false");
		config.setRegisterResultListener(mCouponListener);

		JSONObject cond_map = new JSONObject();
		try{
			// 짝이 맞지 않는 마지막 인자는 무시하도록 함.
			for (int i=0; i+1<args.length; i+=2) {
				cond_map.put(args[i], args[i+1]);
			}
		}catch (JSONException e) {
		}

		// The conditions travel as one JSON string, which is "{}" when no pairs were given.
		config.put("condition", cond_map.toString());
		mHandler.post ( new Runnable () {
			@Override
			public void run() {
				SSCouponManager.startSSCouponDialog(mAct, config);
			}
		});
	}

	private static SSCouponRegisterResultListener mCouponListener = new SSCouponRegisterResultListener() {
		@Override
		public boolean onRegisterResultSuccess(SSCouponWebView webView, SSCouponManager.SSCoupon cpn, String next_url) {
			// Only the coupon's item id reaches native code, and a failure reports an empty id
			// instead.
			final String itemID = cpn.itemID;
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					onSSGameCouponRegister(true, itemID);
				}
			});
			return false;
		}

		@Override
		public boolean onRegisterResultFailed(SSCouponWebView webView, String result, String next_url) {
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					onSSGameCouponRegister(false, "");
				}
			});
			return false;
		}

		// Closing the dialog sends nothing to native code; only register success or failure is
		// reported.
		@Override
		public void onClose() {
		}

	};

	public static native void onSSGameCouponRegister(boolean success, String itemId);

}
