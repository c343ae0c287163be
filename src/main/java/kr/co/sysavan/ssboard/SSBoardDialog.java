/*
 * Dialog form of the board: it shows the same web view layout over a translucent full-screen
 * theme, lets the page switch whether Back closes it, and reports each dismissal to the config's
 * result listener.
 */
package kr.co.sysavan.ssboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public class SSBoardDialog extends Dialog implements DialogInterface.OnDismissListener
{
	/**
	 * Shared by all instances and bound to the looper of the thread that constructs the first
	 * dialog.
	 */
	static Handler gHandler = null;
	SSBoardWebView mBoardWebView = null;
	
	SSBoardRequestConfig mConfig = null;
	boolean mEnableBackButton = true;

	public SSBoardDialog(Context context, SSBoardRequestConfig config) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		if (gHandler == null) {
			gHandler = new Handler();
		}
		setOnDismissListener(this);
		
		mConfig = config;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ssboard_dlg);
		
		mBoardWebView = (SSBoardWebView)findViewById(R.id.board_webview);
		mBoardWebView.initializeWebView(mConfig, new SSBoardWebView.OnSystemCommandListener() {
			@Override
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
		// Back is always consumed, but it closes the dialog only while the page allows it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mEnableBackButton) 
				postDismiss();
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	
	/**
	 * Defers dismiss to a later message on gHandler instead of dismissing inside the caller.
	 */
	void postDismiss() {
		gHandler.post(new Runnable() {
			@Override
			public void run() {
				SSBoardDialog.this.dismiss();
			}
		});
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs for every dismissal, whether from Back, a page close or a direct dismiss call; the
		// listener is optional.
		if (mConfig != null && mConfig.mResultListener != null)
			mConfig.mResultListener.onClose();
	}
}
