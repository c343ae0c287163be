package kr.co.sysavan.sscoupon;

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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONObject;

public class SSCouponWebView extends RelativeLayout {
    public static String TAG = "sscoupon";

    /**
     * Callbacks for page commands that the host screen must handle; both the "close" command and
     * the failure panel's OK button call onCommandClose.
     */
    public interface OnSystemCommandListener {
        public void onCommandClose();

        public void onCommandEnableBackButton(boolean enable);
    }

    /**
     * Routes every navigation back through the outer view and keeps the overlays in step with page
     * load events.
     */
    public class SSCouponWebViewClient extends WebViewClient {
        private final static String TAG = "webclient";

        /**
         * Time and URL of the last intercepted navigation, used to spot a repeat within two
         * seconds.
         */
        private long lastTime = 0;
        private String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ok = true;
            long currTime = System.currentTimeMillis();
            // A repeat is the same URL, compared ignoring case, within 2000 ms; a link at t=1000
            // and again at t=2500 is a repeat, but not at t=3100.
            if (url.equalsIgnoreCase(lastUrl) && currTime < lastTime + 2000) {
                ok = false;
            }

            // Updated on every call, repeat or not, so a link clicked steadily every second keeps
            // counting as a repeat.
            lastTime = currTime;
            lastUrl = url;

            if (ok) {
                SSLog.i(TAG, "urlLoading: " + url);

                if (url.startsWith("sscoupon://")) {
                    processCouponCommand(url);
                } else {
                    loadUrl(url, false);
                }
            } else if (!url.startsWith("sscoupon://")) {
                // a repeated web link loads again; a repeated command is skipped
                loadUrl(url, false);
            }
            // Returning true means the WebView never navigates by itself; each load goes through
            // loadUrl or a command handler.
            CookieSyncManager.getInstance().sync();
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            SSLog.i(TAG, "onReceivedError " + "ercode:" + errorCode + " des:"
                    + description + " failUrl:" + failingUrl + " weburl:"
                    + view.getUrl());

            // Clearing the flag first stops onPageFinished, which still fires after an error, from
            // hiding the failure panel again.
            mLoadingUrlNow = false;
            setLoadingFailPageVisible(true);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SSLog.d(TAG, "onPageStarted " + "url: " + url + " " + favicon);

            setLoadingNowPageVisible(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            SSLog.d(TAG, "onPageFinished " + "url: " + url);

            CookieSyncManager.getInstance().sync();

            // Hides the failure panel only when a load began through loadUrl and no error cleared
            // the flag in between.
            if (mLoadingUrlNow) {
                mLoadingUrlNow = false;
                setLoadingFailPageVisible(false);
            }

            // A first-step load clears history once at the start and again here, so the new page
            // becomes the oldest entry and back cannot leave it.
            if (mPendingClearHistory) {
                view.clearHistory();
            }

            mPendingClearHistory = false;

            setLoadingNowPageVisible(false);
        }

        /**
         * Turns a missing query parameter into "" so the command code can compare and load values
         * without null checks.
         */
        String getSafeQueryParameter(Uri uri, String key) {
            String ret = uri.getQueryParameter(key);
            if (ret == null) {
                ret = "";
            }
            return ret;
        }

        protected void processCouponCommand(String url) {
            Uri uri = Uri.parse(url);
            if (SSCouponManager.DEBUG) {
                SSLog.d(TAG, "processCouponCommand " + " host: "
                        + uri.getHost() + " query: " + uri.getQuery());
                Toast.makeText(getContext(), "" + uri.getQuery(),
                        Toast.LENGTH_SHORT).show();
            }

            String action = getSafeQueryParameter(uri, "action");

            // The register result is handled on the shared handler, so it runs after
            // shouldOverrideUrlLoading has returned.
            if (action.equalsIgnoreCase("register")) {
                final String status = getSafeQueryParameter(uri, "status");
                final String next_url = getSafeQueryParameter(uri, "next_url");
                final String item_id = getSafeQueryParameter(uri, "item_id");
                final String coupon_code = getSafeQueryParameter(uri,
                        "coupon_code");

                gHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean customResultProcess = false;

                        // Only a status of "success", ignoring case, stores a coupon; any other
                        // value, including a missing one, goes to the failure callback.
                        if ("success".equalsIgnoreCase(status)) {
                            // The coupon records the code and item id from the URL, plus the
                            // current time in milliseconds.
                            SSCouponManager.SSCoupon cpn = new SSCouponManager.SSCoupon(coupon_code, item_id,
                                    Calendar.getInstance().getTimeInMillis());
                            SSCouponManager.addCoupon(cpn);

                            if (mRegisterResultListener != null) {
                                customResultProcess = mRegisterResultListener
                                        .onRegisterResultSuccess(
                                                SSCouponWebView.this, cpn,
                                                next_url);
                            }
                        } else {
                            if (mRegisterResultListener != null) {
                                customResultProcess = mRegisterResultListener
                                        .onRegisterResultFailed(
                                                SSCouponWebView.this, status,
                                                next_url);
                            }
                        }

                        // A listener that returns true takes over the result, and next_url is not
                        // loaded.
                        if (!customResultProcess) {
                            loadUrl(next_url, false);
                        }
                    }
                });
            } else if (action.equalsIgnoreCase("close")) {
                if (mSystemCommandListener != null) {
                    mSystemCommandListener.onCommandClose();
                }
            } else if (action.equalsIgnoreCase("set")) {
                String enable_backbutton = getSafeQueryParameter(uri,
                        "enable_backbutton");
                final String load_url = getSafeQueryParameter(uri, "load_url");

                // Only the exact value "false", ignoring case, disables the back button; a missing
                // or any other value enables it.
                if (mSystemCommandListener != null) {
                    mSystemCommandListener
                            .onCommandEnableBackButton(!"false"
                                    .equalsIgnoreCase(enable_backbutton));
                }

                // A blank or whitespace-only load_url means no page change.
                if (!isEmptyString(load_url)) {
                    gHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl(load_url, false);
                        }
                    });
                }
            } else if (action.equalsIgnoreCase("check_alreadyused")) {
                String coupon_code = getSafeQueryParameter(uri, "coupon_code");
                String yes_result_url = getSafeQueryParameter(uri,
                        "yes_next_url");
                String no_result_url = getSafeQueryParameter(uri, "no_next_url");

                // Unlike register, this branch loads the chosen page at once, inside the client
                // callback, without going through the handler.
                boolean hasCoupon = SSCouponManager.hasCoupon(coupon_code);

                if (SSCouponManager.DEBUG) {
                    Toast.makeText(getContext(), "hasCoupon : " + hasCoupon,
                            Toast.LENGTH_SHORT).show();
                }

                if (hasCoupon) {
                    loadUrl(yes_result_url, false);
                } else {
                    loadUrl(no_result_url, false);
                }

            }
        }
    }

    private WebView mWebView = null;
    private RelativeLayout mLayout_LoadingFail = null;
    private boolean mLoadingUrlNow = false;
    /**
     * Empty header map sent with every loadUrl call.
     */
    private HashMap<String, String> mExtraHeader = new HashMap<String, String>();;
    /**
     * Set by a first-step load and read and reset in onPageFinished.
     */
    private boolean mPendingClearHistory = false;

    private ProgressDialog mProgressDlg = null;

    /**
     * Static, so it is shared by every instance; it is created by the first constructor call and
     * bound to that thread's looper.
     */
    private static Handler gHandler = null;

    private OnSystemCommandListener mSystemCommandListener = null;
    private SSCouponRegisterResultListener mRegisterResultListener = null;

    /**
     * Child views are looked up only after the inflated layout has been added, since findViewById
     * searches this view's own children.
     */
    public SSCouponWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The web client syncs cookies through CookieSyncManager.getInstance(), which needs this.
        CookieSyncManager.createInstance(context);

        View v = View.inflate(context, R.layout.sscoupon_webview, null);
        addView(v);

        mWebView = (WebView) findViewById(R.id.wv_main);

        // init webview
        mWebView.setBackgroundColor(0xff000000);

        // init loading-fail layout and shared handler
        mLayout_LoadingFail = (RelativeLayout) findViewById(R.id.rl_loading_failed);

        // Only the first instance creates the handler; later instances reuse it.
        if (gHandler == null) {
            gHandler = new Handler();
        }

        // bind UI function
        findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSystemCommandListener != null) {
                    mSystemCommandListener.onCommandClose();
                }
            }
        });
        // Retry calls reloadUrl, which reloads the page that was current when the load failed.
        findViewById(R.id.btn_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadUrl();
            }
        });

        // The failure panel starts hidden and is shown only by onReceivedError.
        setLoadingFailPageVisible(false);
    }

    public SSCouponWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSCouponWebView(Context context) {
        this(context, null);
    }

    /**
     * Must run before any page work: it attaches the client that handles commands and listeners,
     * then loads the start URL as a first step. The config flags "overview" and
     * "overwriteuseragent" are on only when they equal "true", ignoring case.
     */
    public void initializeWebView(SSCouponRequestConfig config,
            OnSystemCommandListener systemCommandListener) {
        boolean overviewMode = "true"
                .equalsIgnoreCase(config.get("overview"));
        boolean overwriteUserAgent = "true".equalsIgnoreCase(config
                .get("overwriteuseragent"));

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new SSCouponWebViewClient());
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        // Overview mode and wide viewport are both set from the same flag, so wide pages are
        // zoomed out to fit only when it is on.
        mWebView.getSettings().setLoadWithOverviewMode(overviewMode);
        mWebView.getSettings().setUseWideViewPort(overviewMode);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setVerticalFadingEdgeEnabled(true);
        mWebView.setHorizontalFadingEdgeEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        if (overwriteUserAgent) {
            mWebView.getSettings().setUserAgentString("SSCoupon_aos");
        }

        // support keypad activity
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Taking focus on touch down and up lets page text fields bring up the keyboard; returning
        // false leaves the event for the WebView to handle.
        mWebView.setOnTouchListener(new OnTouchListener() {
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
        mWebView.setBackgroundColor(0xff444444);
        mWebView.resumeTimers();

        // other init
        mSystemCommandListener = systemCommandListener;
        mRegisterResultListener = config.mRegisterResultListener;

        // The start URL is the configured base followed by "?" and the parameters built from the
        // config.
        String url = "" + config.get("url");
        url += "?" + config.makeURLParameters(getContext());

        loadUrl(url, true);
    }

    public String getCurrentUrl() {
        return mWebView.getUrl();
    }

    public void stopLoad() {
        mWebView.stopLoading();
    }

    /**
     * Sets the field to null after destroy, so a second call does nothing.
     */
    public synchronized void destroyWebView() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Loads the webview.
     */
    public void loadUrl(String url, boolean fromFirstStep) {
        // Clears history now; onPageFinished clears it again once the new page has loaded.
        if (fromFirstStep) {
            mWebView.clearHistory();
            mPendingClearHistory = true;
        }

        // The loading overlay stays up until onPageFinished, and the in-progress flag lets
        // onPageFinished hide the failure panel.
        mLoadingUrlNow = true;
        setLoadingNowPageVisible(mLoadingUrlNow);

        if (!isEmptyString(url) && url.equals(mWebView.getUrl())) {
            url = mWebView.getUrl();
        }

        mWebView.loadUrl(url, mExtraHeader);
    }

    /**
     * Takes the current URL first, steps back, then loads that URL again as a normal,
     * non-first-step load.
     */
    public void reloadUrl() {
        mLoadingUrlNow = true;
        setLoadingNowPageVisible(mLoadingUrlNow);

        String curUrl = mWebView.getUrl();
        mWebView.goBack();
        loadUrl(curUrl, false);
    }

    /**
     * With no back entry, the call only stops any load in progress.
     */
    public void goBack() {
        WebBackForwardList history = mWebView.copyBackForwardList();
        Log.d("btn_back", "historySize : " + history.getCurrentIndex() + " "
                + history.getSize());

        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            mWebView.stopLoading();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        destroyWebView();
        super.onDetachedFromWindow();
    }

    /**
     * Loading a "javascript:" URL runs cmd in the current page.
     */
    public void executeJSFunction(String cmd) {
        mWebView.loadUrl("javascript:" + cmd);
    }

    /**
     * For example, a map {"a": 1} becomes the call runCommand({"a":1}).
     */
    public void executeComicoJSFunction(Map<?, ?> keyValueDic) {
        JSONObject paramObj = SSCouponWebView
                .makeJSonObjectFromMap(keyValueDic);
        String commandStr = "runCommand(" + paramObj.toString() + ")";

        SSLog.d("executeComicoJSFunction", commandStr);
        executeJSFunction(commandStr);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // static functions/////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////
    public static boolean precheckUrl(String url) {
        boolean ret = false;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url)
                    .openConnection();
            connection.setRequestMethod("HEAD");
            ret = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);

        } catch (Exception e) {

        } finally {
            if (connection != null) connection.disconnect();
        }

        return ret;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // UI functions/////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////
    public void setLoadingNowPageVisible(boolean visible) {
        // The overlay is found by id on each call instead of being kept in a field.
        View v = findViewById(R.id.rl_loading_now);
        v.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLoadingFailPageVisible(boolean visible) {
        mLayout_LoadingFail.setVisibility(visible ? VISIBLE : GONE);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Progress dialog functions/////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////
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

    // ///////////////////////////////////////////////////////////////////////////
    // static functions/////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Builds a map from alternating key and value arguments.
     */
    public static Map<Object, Object> makeKeyValueMap(Object... keyValList) {
        if ((keyValList.length % 2) != 0) {
            throw new IllegalStateException("parameter count must be even!");
        }

        Map<Object, Object> ret = new HashMap<Object, Object>();

        for (int i = 0; i < keyValList.length; i += 2) {
            ret.put(keyValList[i], keyValList[i + 1]);
        }

        return ret;
    }

    /**
     * Each key must be a String; a non-String key throws inside the loop, which is logged, and the
     * entries added before it are still returned.
     */
    public static JSONObject makeJSonObjectFromMap(Map<?, ?> map) {
        JSONObject ret = new JSONObject();

        try {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                ret.put((String) entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            SSLog.d("Utils", "error makeJSonObjectFromMap");
        }
        return ret;
    }

    /**
     * True for null, "" or whitespace only, so "  " counts as empty.
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().length() == 0;
    }

}
