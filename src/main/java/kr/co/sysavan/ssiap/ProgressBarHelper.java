package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

class ProgressBarHelper {
	ProgressDialog mPbVerify;
	String mPbText;
	
	public void handleOnCreate(Activity act, Bundle savedInstanceState) {
		if ( savedInstanceState != null ) {
			mPbText = savedInstanceState.getString("mPbText");
			if ( mPbText != null ) {
				handleShowProgressBar(act, mPbText);
			}
		}
	}
	
	public void handleShowProgressBar( Activity act, String text ) {
		if ( mPbVerify != null ) {
			mPbVerify.dismiss();
			mPbVerify = null;
		}

		mPbText = text;
		mPbVerify = new ProgressDialog(act);
		mPbVerify.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPbVerify.setCancelable(false);
		mPbVerify.setMessage(text);
		mPbVerify.show();
	}
	
	public void handleHideProgressBar() {
		if ( mPbVerify != null ) {
			mPbVerify.dismiss();
			mPbVerify = null;
			mPbText = null;
		}
	}
	
	public boolean handleIsShownProgressBar() {
		return mPbText != null;
	}
	
	protected void handleOnSaveInstanceState(Bundle outState) {
		outState.putString("mPbText", mPbText);
	}

}
