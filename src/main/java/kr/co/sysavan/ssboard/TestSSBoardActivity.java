/*
 * Test screen that edits board request settings, keeps them in the "settings" preferences, and
 * opens the board dialog. onCreate fills the fields from saved values or defaults. The test button
 * saves them, builds an SSBoardRequestConfig from the intent data and the form, and shows the
 * generated URL parameters in an alert. Only the alert's DO! button starts the board dialog.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import kr.co.sysavan.sspatcher.SSWebLog;

public class TestSSBoardActivity extends Activity {

	EditText met_URL;
	EditText met_APP_ID;
	EditText met_PLAYER_KEY;
	EditText met_BOARD_SET;
	EditText met_BOARD;
	EditText met_BOARD_TITLE;
	CheckBox mcb_OVERVIEWMODE;
	CheckBox mcb_OVERWRITEUSERAGENT;
	
	SharedPreferences mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ssboard_test_activity);

		met_URL = (EditText) findViewById(R.id.et_url);
		met_APP_ID = (EditText) findViewById(R.id.et_app_id);
		met_PLAYER_KEY = (EditText) findViewById(R.id.et_player_key);
		met_BOARD_SET = (EditText) findViewById(R.id.et_board_set);
		met_BOARD = (EditText) findViewById(R.id.et_board);
		met_BOARD_TITLE = (EditText) findViewById(R.id.et_board_title);
		mcb_OVERVIEWMODE = (CheckBox) findViewById(R.id.cb_overviewmode);
		mcb_OVERWRITEUSERAGENT = (CheckBox) findViewById(R.id.cb_overwriteuseragent);
		
		mPref = getSharedPreferences("settings", MODE_PRIVATE);
		met_URL.setText(mPref.getString("url", "http://board.example/"));
		met_APP_ID.setText(mPref.getString("app_id", "YOUR_APP_ID"));
		// When no key is saved, the default player key comes from SSWebLog.getUDID for this
		// activity.
		met_PLAYER_KEY.setText(mPref.getString("player_key", SSWebLog.getUDID(this)));
		met_BOARD_SET.setText(mPref.getString("board_set", "jellyking"));
		met_BOARD.setText(mPref.getString("board", "hellgate2"));
		met_BOARD_TITLE.setText(mPref.getString("board_title", "HELLGATE-2"));
		mcb_OVERVIEWMODE.setChecked(mPref.getBoolean("overviewmode", false));
		mcb_OVERWRITEUSERAGENT.setChecked(mPref.getBoolean("overwriteuseragent", false));

		findViewById(R.id.btn_test).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Saving first keeps the entered values even if the alert is dismissed without
			    // DO!.
			    commit();
				final SSBoardRequestConfig config = new SSBoardRequestConfig();
				Intent dataIntent = getIntent();
				if (dataIntent != null && dataIntent.getData() != null) {
					// The launching intent's data URI, when present, is added to the config before
					// the form values.
					config.put(dataIntent.getData());
				}
				
				config.setUrl(String.format("%s%s/%s/", 
						met_URL.getText().toString(), met_BOARD_SET.getText().toString(), met_BOARD.getText().toString()))
						.setAppId(met_APP_ID.getText().toString())
						.setPlayerKey(met_PLAYER_KEY.getText().toString())
						.setBoardTitle(met_BOARD_TITLE.getText().toString());
				// Stored as "true"/"false" strings because SSBoardWebView.initializeWebView
				// compares these keys against "true".
				config.put("overview", mcb_OVERVIEWMODE.isChecked() ? "true" : "false");
				config.put("overwriteuseragent", mcb_OVERWRITEUSERAGENT.isChecked() ? "true" : "false");

				// This is the same parameter string that initializeWebView appends after "?".
				String debugMsg = config.makeURLParameters(TestSSBoardActivity.this);
				
				new AlertDialog.Builder(TestSSBoardActivity.this)
					.setMessage(debugMsg)
					.setPositiveButton("DO!", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SSBoardManager.startSSBoardDialog(TestSSBoardActivity.this, config);
						}
					})
					.show();
			}
		});
	}
	
	void commit() {
	    // commit() writes the values synchronously before the config is built.
	    SharedPreferences.Editor edit = mPref.edit();
	    edit.putString("url", met_URL.getText().toString());
	    edit.putString("app_id", met_APP_ID.getText().toString());
	    edit.putString("player_key", met_PLAYER_KEY.getText().toString());
	    edit.putString("board_set", met_BOARD_SET.getText().toString());
	    edit.putString("board", met_BOARD.getText().toString());
	    edit.putString("board_title", met_BOARD_TITLE.getText().toString());
	    edit.putBoolean("overviewmode", mcb_OVERVIEWMODE.isChecked());
	    edit.putBoolean("overwriteuseragent", mcb_OVERWRITEUSERAGENT.isChecked());
	    edit.commit();
	}
}
