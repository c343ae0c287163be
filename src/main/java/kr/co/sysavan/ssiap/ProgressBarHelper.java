/*
 * Keeps at most one non-cancelable spinner dialog for an activity and remembers its text. The text
 * is saved into the instance-state bundle, and handleOnCreate shows the dialog again with that
 * text after the activity is recreated.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

class ProgressBarHelper {
	ProgressDialog mPbDialog;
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
		// Dismisses any current dialog first, so repeated calls never stack dialogs.
		if ( mPbDialog != null ) {
			mPbDialog.dismiss();
			mPbDialog = null;
		}

		mPbText = text;
		mPbDialog = new ProgressDialog(act);
		mPbDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPbDialog.setCancelable(false);
		mPbDialog.setMessage(text);
		mPbDialog.show();
	}
	
	public void handleHideProgressBar() {
		if ( mPbDialog != null ) {
			mPbDialog.dismiss();
			mPbDialog = null;
			mPbText = null;
		}
	}
	
	public boolean handleIsShownProgressBar() {
		// Going by the saved text, this stays true after a restore until the dialog is hidden.
		return mPbText != null;
	}
	
	protected void handleOnSaveInstanceState(Bundle outState) {
		outState.putString("mPbText", mPbText);
	}

}
