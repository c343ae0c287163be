/*
 * Full-screen activity form of the board: it rebuilds an SSBoardRequestConfig from the JSON in the
 * "config" extra, hands it to the layout's SSBoardWebView, and finishes when the page asks to
 * close.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSBoardActivity extends Activity {

	SSBoardWebView mBoardWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ssboard_dlg);
		
		SSBoardRequestConfig config = new SSBoardRequestConfig();
		try
		{
			JSONObject json = new JSONObject(getIntent().getStringExtra("config"));
			config.put(json);
		}
		catch(Exception e)
		{
			// A missing or malformed extra is only logged, leaving the config with its default
			// URL.
			Log.e("ssboard", "", e);
		}
		
		mBoardWebView = (SSBoardWebView)findViewById(R.id.board_webview);
		mBoardWebView.initializeWebView(config, new SSBoardWebView.OnSystemCommandListener() {
			
			// Back-button requests from the page are ignored here.
			@Override
			public void onCommandEnableBackButton(boolean enable) {}
			
			@Override
			public void onCommandClose() {
				SSBoardActivity.this.finish();
			}
		});
	}
}
