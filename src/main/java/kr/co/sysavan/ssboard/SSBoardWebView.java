package kr.co.sysavan.ssboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONObject;

public class SSBoardWebView extends RelativeLayout {
	public static String TAG = "ssboard";
	
	private static Handler gHandler = null;
	private WebView mWebView = null;
	private RelativeLayout mLayout_LoadingFail = null;
	/**
	 * Set when loadUrl or reloadUrl starts a load and cleared by an error or a finished page;
	 * onPageFinished hides the failure overlay only while it is still set.
	 */
	private boolean mLoadingUrlNow = false;
	
	/**
	 * Headers sent with every load made through loadUrl, including loads redirected there by the
	 * client.
	 */
	private HashMap<String, String> mExtraHeader = new HashMap<String, String>();
	/**
	 * Set by first-step loads; onPageFinished clears the history once more after the new page is
	 * current, so goBack cannot return to pages shown before it.
	 */
	private boolean mPendingClearHistory = false;
	private ProgressDialog mProgressDlg = null;
	
	public interface OnSystemCommandListener {
		public void onCommandClose();
		public void onCommandEnableBackButton(boolean enable);
	}
	
	private OnSystemCommandListener mSystemCommandListener = null;
	private SSBoardResultListener mResultListener = null;

	public SSBoardWebView(Context context) {
		this(context, null);
	}

	public SSBoardWebView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public SSBoardWebView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		// The web client syncs cookies through CookieSyncManager.getInstance(), which needs this.
		CookieSyncManager.createInstance(context);

		// The inflated layout must contain wv_main, rl_loading_failed, rl_loading_now, btn_ok and
		// btn_retry, because later lookups assume all of them exist.
		View v = View.inflate(context, R.layout.ssboard_webview, null);
		addView(v);
		mWebView = (WebView) findViewById(R.id.wv_main);
		mWebView.setBackgroundColor(0xff000000);
		mLayout_LoadingFail = (RelativeLayout)findViewById(R.id.rl_loading_failed);
        if (gHandler == null) {
            gHandler = new Handler();
        }		
        
        findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSystemCommandListener != null) {
					mSystemCommandListener.onCommandClose();
				}
			}
		});
        
        findViewById(R.id.btn_retry).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadUrl();
			}
		});
        setLoadingFailPageVisible(false);
	}

	public void initializeWebView(SSBoardRequestConfig config, OnSystemCommandListener systemCommandListener) {
		// "true".equalsIgnoreCase returns false for null, so a missing key turns the option off;
		// only "true" in any letter case turns it on.
		boolean overviewMode = "true".equalsIgnoreCase(config.get("overview"));
		boolean overwriteUserAgent = "true".equalsIgnoreCase(config.get("overwriteuseragent"));
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new SSBoardWebViewClient());
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setLoadWithOverviewMode(overviewMode);
		mWebView.getSettings().setUseWideViewPort(overviewMode);
		// Every page is fetched from the network instead of from cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mWebView.setVerticalFadingEdgeEnabled(true);
		mWebView.setHorizontalFadingEdgeEnabled(false);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);	
		
		if (overwriteUserAgent) {
			// Replaces the whole user agent string rather than appending to it.
			mWebView.getSettings().setUserAgentString("SSBoard_aos");
		}
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Gives the WebView focus on each tap so page input fields can receive the keyboard;
		// returning false leaves the touch to the WebView.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		mWebView.setBackgroundColor(0xFF444444);
		// WebView timers are shared by all WebViews in the process, so this resumes them if
		// another view paused them.
		mWebView.resumeTimers();
		
		mSystemCommandListener = systemCommandListener;
		mResultListener = config.mResultListener;
		
		loadUrl(config.get("url") + "?" + config.makeURLParameters(getContext()), true);
	}

	public String getCurrentUrl() {
		return mWebView.getUrl();
	}

	public void stopLoad() {
		mWebView.stopLoading();
	}

	/**
	 * The null check makes repeated calls harmless, but after this every method that uses mWebView
	 * would throw NullPointerException.
	 */
	public synchronized void destroyWebView() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
	}

	/**
	 * A first-step load clears history now and again at page finish; the loading overlay stays up
	 * until onPageFinished or onReceivedError.
	 */
	public void loadUrl(String url, boolean fromFirstStep) {
		if (fromFirstStep) {
			mWebView.clearHistory();
			mPendingClearHistory = true;
		}
		mLoadingUrlNow = true;
		setLoadingNowPageVisible(mLoadingUrlNow);
		
		if (!isEmptyString(url) && url.equals(mWebView.getUrl())) {
			url = mWebView.getUrl();
		}
		mWebView.loadUrl(url, mExtraHeader);
	}
	
	/**
	 * Used by the retry button. The current URL is read before goBack moves the WebView, then
	 * loaded again without clearing history.
	 */
	public void reloadUrl() {
		mLoadingUrlNow = true;
		setLoadingNowPageVisible(mLoadingUrlNow);
		String curUrl = mWebView.getUrl();
		mWebView.goBack();
		loadUrl(curUrl, false);
	}
	
	public void goBack() {
		WebBackForwardList history = mWebView.copyBackForwardList();
		Log.d("btn_back", "historySize : " + history.getCurrentIndex() + " " + history.getSize());

		// After a first-step load has cleared history there is no back entry, so the call only
		// stops loading.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			mWebView.stopLoading();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Hides the soft keyboard before the WebView is destroyed; since destroyWebView runs here,
		// a detached instance cannot be reattached and reused.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		
		destroyWebView();
		super.onDetachedFromWindow();
	}
	
	/**
	 * The javascript: URL goes straight to the WebView, so it runs in the current page without the
	 * overlay or extra headers.
	 */
	public void executeJSFunction(String cmd) {
		mWebView.loadUrl("javascript:" + cmd);
	}
	
	public void executeComicoJSFunction(Map<?, ?> keyValueDic) {
		// For a map {"cmd":"open"} the page receives runCommand({"cmd":"open"}).
		JSONObject paramObj = makeJSonObjectFromMap(keyValueDic);
		String commandStr = "runCommand(" + paramObj.toString() + ")";
		SSLog.d("executeComicoJSFunction", commandStr);
		executeJSFunction(commandStr);
		
	}
	
	public class SSBoardWebViewClient extends WebViewClient {
		private static final String TAG = "webclient";
		/**
		 * Per-client state: both fields update on every call, skipped or not, so taps on one
		 * command URL every 1.5 seconds keep being skipped.
		 */
		private long lastTime = 0; 
		private String lastUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// the same URL again within 2 seconds: a web link loads again, a command is skipped
			boolean ok = true;
			long currTime=System.currentTimeMillis();
			// Example: a URL at 1000 ms and again at 2500 ms gives 2500 < 3000, so the second is
			// treated as a repeat.
			if (url.equalsIgnoreCase(lastUrl) && (currTime < lastTime + 2000)) {
				ok = false;
			}
			lastTime =currTime;
			lastUrl = url;
			if (ok) {
				SSLog.i(TAG, "urlLoading: " + url);
				if (url.startsWith("ssboard://")) {
					processBoardCommand(url);
				} else {
					SSBoardWebView.this.loadUrl(url, false);
				}
			} else if (!url.startsWith("ssboard://")) {
				SSBoardWebView.this.loadUrl(url, false);
			}
			
			CookieSyncManager.getInstance().sync();
			
			// Returning true keeps the WebView from navigating by itself, so every load goes
			// through this class's loadUrl.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			SSLog.i(TAG, "onReceivedError ercode:" + errorCode + " des:" + description 
					+ " failUrl:" + failingUrl + " weburl:" + view.getUrl());
			// onPageFinished still fires after an error; clearing the flag first keeps it from
			// hiding the failure overlay.
			mLoadingUrlNow = false;
			setLoadingFailPageVisible(true);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			SSLog.d(TAG, "onPageStarted url: " + url + " " + favicon);

            // Shown for every page start, including ones not started through loadUrl.
            setLoadingNowPageVisible(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			SSLog.d(TAG, "onPageFinished url: " + url);
			CookieSyncManager.getInstance().sync();
			
			if (mLoadingUrlNow) {
				mLoadingUrlNow = false;
				setLoadingFailPageVisible(false);
			}
			
			if (mPendingClearHistory) {
				view.clearHistory();
			}
			
			mPendingClearHistory = false;
			setLoadingNowPageVisible(false);
		}
		
		/**
		 * Uri.getQueryParameter returns null for a missing key; an empty string lets callers
		 * compare without a null check.
		 */
		String getSafeQueryParameter(Uri uri, String key) {
			String ret = uri.getQueryParameter(key);
			if (ret == null) {
				ret = "";
			}
			
			return ret;
		}

		/**
		 * Handles an ssboard:// command URL; only action=close is supported.
		 * 
		 * @param url
		 */
		protected void processBoardCommand(String url) {
			Uri uri = Uri.parse(url);
			if (SSBoardManager.DEBUG) {
				SSLog.d(TAG, "processBoardCommand  host: " + uri.getHost() + " query: " + uri.getQuery());
				// Debug builds show the raw query as a toast.
				Toast.makeText(getContext(), "" + uri.getQuery(), Toast.LENGTH_SHORT).show();     
			}
			
			String command = getSafeQueryParameter(uri, "action");
			if (command.equalsIgnoreCase("close")) {
				if (mSystemCommandListener != null) {
					mSystemCommandListener.onCommandClose();
				}
			} 
		}
	}
	
	public void setLoadingNowPageVisible(boolean visible) {
		View v = findViewById(R.id.rl_loading_now);
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setLoadingFailPageVisible(boolean visible) {
		mLayout_LoadingFail.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Sends a HEAD request on the calling thread and returns true only for status 200; other
	 * statuses and any exception give false. Android forbids network calls on the main thread, so
	 * this must run on a background thread.
	 */
	public static boolean precheckUrl(String url) {
		boolean ret = false;
		HttpURLConnection conn = null;
        try {
            URL http = new URL(url);
            conn = (HttpURLConnection) http.openConnection();
            conn.setRequestMethod("HEAD");
            ret = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
        	ret = false;
        } finally {
            if (conn != null) conn.disconnect();
        }
		return ret;
	}	
	
	/**
	 * Any earlier dialog is dismissed first; since it cannot be cancelled, only hideProgressDlg
	 * closes it.
	 */
	void showProgressDlg(String msg) {
		hideProgressDlg();
		mProgressDlg = new ProgressDialog(getContext());
		mProgressDlg.setCancelable(false);
		mProgressDlg.setMessage(msg);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDlg.show();
	}
	
	void hideProgressDlg() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		mProgressDlg = null;
	}
	
	public static boolean isEmptyString(String text) {
		// Whitespace-only text counts as empty.
		return text == null || text.trim().length() == 0;
	}
	
	/**
	 * makeKeyValueMap("a", 1, "b", 2) gives {a=1, b=2}; an odd argument count throws, and a
	 * repeated key keeps its last value.
	 */
	public static Map<Object, Object> makeKeyValueMap(Object... args) {
		if (args.length % 2 != 0)
			throw new IllegalStateException("parameter count must be even!");
		Map<Object, Object> ret = new HashMap<Object, Object>();
		for (int i = 0; i < args.length; i += 2) {
			ret.put(args[i], args[i + 1]);
		}
		return ret;
	}
	/**
	 * Keys are cast to String; any exception is logged and the entries added so far are returned.
	 * A null value removes its key in org.json's put.
	 */
	public static JSONObject makeJSonObjectFromMap(Map<?, ?> map) {
		JSONObject ret = new JSONObject();
		try {
			Set<?> set = map.entrySet();
			Iterator<?> iterator = set.iterator();
			while (iterator.hasNext()) {
				Entry<?, ?> entry = (Entry<?, ?>) iterator.next();
				ret.put((String) entry.getKey(), entry.getValue());
	        }
		} catch (Exception e) {
			SSLog.d("Utils", "error makeJSonObjectFromMap");
		}
		return ret;
	}


}
