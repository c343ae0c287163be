/*
 * Opens a web board page in a dialog and tells native code when the user closes it. showBoardPage
 * builds a request config from the board identifiers, the player key and optional user details,
 * then posts the dialog start to the handler. The close callback comes back through the queue set
 * by setQueueMessage, which must be set beforehand, together with the activity.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssboard.SSBoardManager;
import kr.co.sysavan.ssboard.SSBoardRequestConfig;
import kr.co.sysavan.ssboard.SSBoardResultListener;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApi;

public class SSGameBoard {
	public static interface SSGameBoardQueueMessage extends CommonGLQueueMessage {}
	static CommonGLQueueMessage mQueueMessage = null;
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that first initializes
	 * this class, so posted dialog starts run on that thread.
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

	public static void showBoardPage(String boardsetUid, String boardUid, String boardTitle) {
		// All three user fields are passed as null, so none of them is set on the config.
		showBoardPage(boardsetUid, boardUid, boardTitle, null, null, null);
	}

	public static void showBoardPage(
		String boardsetUid, String boardUid, String boardTitle,
		String userName, String userTitle, String userProfileImageUrl
	) {
		// Both identifiers are formatted with %s, so a null one appears in the path as the text
		// "null".
		final String url = String.format("https://board.service.test.example/%s/%s/", boardsetUid, boardUid);
		final String playerKey = SSApi.inst().getPrivateKey();

		final SSBoardRequestConfig config = new SSBoardRequestConfig();
		config.setUrl(url);
		config.setPlayerKey(playerKey);
		config.setBoardTitle(boardTitle);
		if(userName != null) config.setUserName(userName);
		if(userTitle != null) config.setUserTitle(userTitle);
		if(userProfileImageUrl != null) config.setUserProfileImageUrl(userProfileImageUrl);

		config.put("overview", "true");
		config.put("overwriteuseragent", "false");
		config.setRegisterResultListener(mBoardListener);
		mHandler.post ( new Runnable () {
			@Override
			public void run() {
				SSBoardManager.startSSBoardDialog(mAct, config);
			}
		});
	}

	private static SSBoardResultListener mBoardListener = new SSBoardResultListener() {
		@Override
		public void onClose() {
			// The close is handed to the engine's queue rather than reported directly on the
			// listener's thread.
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					onSSGameBoardViewClose();
				}
			});
		}
	};

	public static native void onSSGameBoardViewClose();
}
