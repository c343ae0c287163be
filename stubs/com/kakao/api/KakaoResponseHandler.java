package com.kakao.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Stand-in for the Kakao SDK 1.x response handler (the SDK is not served by any registry). Answers
 * arrive as messages on the main thread: what 0 = start, 1 = complete, 2 = error, with
 * arg1 = HTTP status, arg2 = Kakao status and obj = the JSON result.
 */
public abstract class KakaoResponseHandler extends Handler {
	private final Context context;

	public KakaoResponseHandler(Context context) {
		super(Looper.getMainLooper());
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	protected void onStart() {
	}

	protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			onStart();
			break;
		case 1:
			onComplete(msg.arg1, msg.arg2, (JSONObject) msg.obj);
			break;
		case 2:
			onError(msg.arg1, msg.arg2, (JSONObject) msg.obj);
			break;
		}
	}

	/** Sends start, then complete (status 0) or error (any other status), as the SDK answers. */
	void answer(int httpStatus, JSONObject result) {
		int status = result.optInt("status", -500);
		sendMessage(Message.obtain(this, 0));
		sendMessage(Message.obtain(this, status == 0 ? 1 : 2, httpStatus, status, result));
	}
}
