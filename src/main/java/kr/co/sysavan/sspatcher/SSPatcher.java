/*
 * Runs an app-startup patch sequence. A singleton holds the settings. A chain of handler-posted
 * states fetches a versioned JSON config from mVersionUrl, fetches or reuses a list file, asks a
 * listener which files differ, and downloads them with MD5 checks. It ends by showing update or
 * notice dialogs and calling the completion listener. The version config and list file are cached
 * through FileHelper, so a failed network step falls back to the last saved copy. Server-defined
 * events from the config are filtered by time zone, language, installed URL schemes and a
 * paid-user property, and checkEventsInternal shows at most one per call while tracking exposures
 * in an SQLite history table. Callers set the application, config and listeners before startPatch;
 * the GL-thread listener pauses the chain until resumeOnCheckToBeUpdatedFileByGLThread is called.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.cipher.SSXXTea;
import kr.co.sysavan.sspatcher.strings.StringRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry points act on the single instance from inst(). State steps posted by
 * commandDispatcher run later on mHandler's thread, so a setter called after startPatch can still
 * affect steps that are queued but not yet run.
 */
public class SSPatcher {

    public static final String TAG = "sspatcher";
    /**
     * Created lazily by inst() and kept for the life of the process; nothing here clears it.
     */
    private static SSPatcher mInst = null;

    /**
     * Name, under FileHelper's local storage, of the cached copy of the last usable version config
     * JSON. It is read at the start of StateDownloadVersion and by the StateEnd and load-for-safe
     * fallbacks.
     */
    private final String VersionConfigLocalFileName = "version.json";
    private final static String GOOGLEANALYTICS_COMMON_TRACKING_ID = "UA-XXXXXXXX-X";

    /*
     * 초기화시 AppProperty 에서 반드시 패치서버 접속시 paid 상태값을 전달해야한다.
     * 이 값의 상태에 따라, 이벤트 실행조건을 만족하는지를 판단한다.
     * 이 속성에 키값은 APP_PROPERTY_PAID_KEY 값이고, value 값은
     * 아래 APP_PROPERTY_PAID_VALUE_FREE_USER, APP_PROPERTY_PAID_VALUE_PAID_USER 값만 사용할 수 있다
     */
    public final static String APP_PROPERTY_PAID_KEY = "paid_user";
    public final static String APP_PROPERTY_PAID_VALUE_FREE_USER = "free";
    public final static String APP_PROPERTY_PAID_VALUE_PAID_USER = "paid";

    /**
     * Built by setConfig as base/cmsId_variant or set directly; startPatch refuses to run while it
     * is null.
     */
    private String mVersionUrl = null;
    /**
     * Assigned by commandDispatcher right after posting a step, so it names the step that is
     * queued, which may not have run yet.
     */
    private PatchState mCurrState = PatchState.StateNone;

    // application 설정에서 처리
    private Application mApplication = null;
    /**
     * Owner window for the progress dialog, the alerts and the event overlay views;
     * requestKillProcess finishes it when set.
     */
    private Activity mParentActivity = null;
    /**
     * Appears in the version URL, and its substrings choose the store launcher in moveToAppStore.
     */
    private String mCmsId = null;
    private String mAppStoreId = null;

    /**
     * new Handler() binds to the Looper of the thread that runs the constructor, which is the
     * first caller of inst(). Every state step is posted here and so runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Current version config. It is preloaded from the cached file and replaced by a fresh
     * download only when that download parses with ver != -1. A network failure sets it to null so
     * that StateEnd reloads the cache.
     */
    private VersionConfig mLatestVerConfig = null;

    /**
     * StateDownloadList assigns both list fields the same ListConfig instance; StateDiffList
     * passes their data strings to the check listeners.
     */
    private ListConfig mPrevListConfig = null;
    private ListConfig mLatestListConfig = null;

    private OnPatchCompleteListener mPatchCompleteListener = null;
    private OnCheckToBeUpdatedFileListener mCheckToBeUpdatedFileListener = null;
    private OnFirstTimeAppInstallListener mFirstTimeAppInstallListener = null;
    private OnDownloadStatusListener mDownloadStatusListener = null;
    private OnEventPopupClosedListener mEventPopupClosedListener = null;
    private OnCheckToBeUpdatedFileByGLThreadListener mCheckToBeUpdatedFileByGLThreadListener = null;

    /**
     * Constructed with the singleton; setApplication and startPatch hand it the Application used
     * for local file access.
     */
    private FileHelper mFileHelper = null;

    /**
     * Replaced with an empty list by each startPatch, so it is null until the first start;
     * StateDiffList clears it again before the listeners fill it.
     */
    private DownloadList mDownloadList = null;

    /**
     * When false, StateDownloadList accepts a cached list file whose MD5 differs from
     * listDataHash; per-file downloads in StateCheckFileAndDownload still compare hashes.
     */
    private Boolean mChecksumEnabled = true;
    private Boolean mShowSplashWindow = true;

    /**
     * Must be set before a version config is parsed. getVersionInfoFromJSon reads encrypt_listdata
     * only when this is true; otherwise it uses listdata and forces encryption off.
     */
    private Boolean mEncryptMode = false;

    /**
     * Splash dialog created in StateBegin. It stays null when the splash is disabled, and StateEnd
     * dismisses and clears it once a version config exists.
     */
    private ProgressDialog mUpdateDialog = null;
    /**
     * App versionName as a double, filled by setConfig. For comparisons with the app_info version
     * it is multiplied by 1000 and truncated to int, so 1.5 becomes 1500.
     */
    private double mLocalAppVersion = 0.0;

    /**
     * Event history store, created in setApplication; the event checks and resetEventHistory
     * depend on it being set.
     */
    private SSPatcherDBHelper mDB = null;
    /**
     * When true, StateEnd skips the fatal dialog that otherwise ends the app when no version
     * config could be obtained.
     */
    private boolean mStartableWithoutVersionInfo = false;
    /**
     * When true, StateEnd runs processDefaultOnPatchComplete (update and notice dialogs) before
     * calling the completion listener.
     */
    private boolean mProcessDefaultOnPatchComplete = true;

    /**
     * Reset by startPatch. processDefaultOnPatchComplete sets it true for the forced-update and
     * notice dialogs and false for the optional update dialog.
     */
    public boolean shownPopup = false;

    public enum SplashWindowType {
        ProgressBarType, SpinType
    }

    ;

    /**
     * Only ProgressBarType gets the horizontal bar that StateDiffList and changeProgressBarStatus
     * advance; SpinType shows just the message.
     */
    private SplashWindowType mSplashWindowType = SplashWindowType.ProgressBarType;

    /**
     * On API 14 or higher, file downloads run on a fresh SSThreadExecutor that is shut down after
     * the last file; otherwise they share SSNetworkThreadExecutor.
     */
    private boolean mBoostDownloadMode = true;

    /**
     * Keys are lower-cased on put and on get, so "Paid_User" and "paid_user" name the same entry;
     * checkEventsInternal reads the paid_user key from it.
     */
    private ConcurrentHashMap<String, String> mAppPropertyHashMap = new ConcurrentHashMap<String, String>();

    /**
     * unity 엔진과 호환하기 위한 파일 목록 확인 리스너.
     * unity 모드에서는 다운로드 목록을 채우는 대신 이 리스너만 호출된다.
     */
    private OnCheckToBeUpdatedFileUnityListener mCheckToBeUpdatedFileUnityListener = null;
    /**
     * When true, StateDiffList calls the Unity listener and stops there; no download step is
     * dispatched from that branch.
     */
    private boolean mUnityMode = false;

    private long mPatchStartTime = System.currentTimeMillis();

    /**
     * Full-screen overlay of the image event currently shown; hideEventDialog detaches it and
     * clears this reference.
     */
    private RelativeLayout mEventDialog = null;

    /**
     * Private, so instances come only from inst().
     */
    private SSPatcher() {
        mFileHelper = new FileHelper();
    }

    /**
     * Creates the singleton on the first call and returns the same one afterwards; the thread
     * making that first call owns mHandler.
     */
    public static SSPatcher inst() {
        if (mInst == null)
            mInst = new SSPatcher();

        return mInst;
    }

    public void setEncryptMode(Boolean m) {
        mEncryptMode = m;
    }

    public boolean isShownPopup() {
        return shownPopup;
    }

    /* EncryptMode */
    enum EncryptType {
        /**
         * Compared by ordinal with the integer encrypt_type in the JSON, so None is 0 and XXTea is
         * 1; reordering these constants changes what the server values mean.
         */
        None, XXTea
    }

    ;

    /**
     * Matched by ordinal against encrypt_key: 0 is None, and 1 selects SSXXTea.DefaultKey in
     * readListDataFromFile.
     */
    enum EncryptKey {
        None, XXTeaDefault
    }

    ;

    /**
     * Image events draw a bitmap overlay with tap areas; Alert events use a platform AlertDialog.
     */
    enum EventDialogType {
        Alert, Image
    }

    ;

    /* EventExposeType */
    enum EventExposeType {
        /**
         * Times limits shows with a countdown, Period waits a number of hours between shows, and
         * UntilOk repeats until the OK button is pressed; checkEventsInternal applies these rules.
         */
        Times, Period, UntilOk
    }

    ;

    public enum NetworkMode {
        /**
         * getNetworkMode returns only None, Wifi or ThreeG; StateCheckNetwork also tests for
         * Airplane, but that method does not produce it.
         */
        None, Airplane, Wifi, ThreeG
    }

    ;

    /**
     * Null until StateDownloadList, StateEnd or loadLastestVerConfigsAndListConfigForSafe has
     * filled it.
     */
    public final ListConfig getListConfig() {

        return mLatestListConfig;
    }

    public final VersionConfig getVersionConfig() {
        return mLatestVerConfig;
    }

    /* State Machine */
    enum PatchState {
        /**
         * Patch steps in their usual order. commandDispatcher moves between them, and several
         * failures jump straight to StateEnd.
         */
        StateNone, StateBegin,
        StateCheckAirplainMode, StateCheckNetwork,
        StateDownloadVersion, StateDownloadList, StateDiffList,
        StateCheckFileAndDownload, StateEnd
    }

    ;

    /**
     * Parsed form of the version JSON. The Field constants are its keys, and the defaults below
     * stand when an optional key is absent.
     */
    public class VersionConfig {
        public static final String FieldVersion = "version";
        public static final String FieldNotice = "notice";
        public static final String FieldListData = "listdata";
        public static final String FieldEncryptListData = "encrypt_listdata";
        public static final String FieldUrl = "url";
        public static final String FieldChecksum = "checksum";
        public static final String FieldLocalPath = "localpath";
        public static final String FieldEncryptType = "encrypt_type";
        public static final String FieldEncryptKey = "encrypt_key";
        public static final String FieldAppInfo = "app_info";
        public static final String FieldForceUpdate = "force_update";
        public static final String FieldUpdateUrl = "update_url";
        public static final String FieldActionLogCntPerOnce = "action_log_cnt_per_once";
        public static final String FieldEvent = "event";
        public static final String FieldTxt = "txt";
        public static final String FieldPositiveBtnTxt = "positive_btn_txt";
        public static final String FieldNegativeBtnTxt = "negative_btn_txt";
        public static final String FieldAdInfo = "ad_info";
        public static final String FieldStartDate = "start_date";
        public static final String FieldEndDate = "end_date";

        /**
         * -1 marks a config that must not replace the current one. 0 ends the run after saving it,
         * without fetching the list. Larger values go on to the list step.
         */
        public int ver = -1;
        public String notice = "";
        public String listDataUrl = "";
        public String listDataHash = "";
        public String listDataLocalPath = "";
        public int encryptType = EncryptType.None.ordinal();
        public int encryptKey = EncryptKey.None.ordinal();

        /**
         * Minimum app version from app_info; it is compared with mLocalAppVersion after both are
         * multiplied by 1000 and truncated.
         */
        public double appInfoVer = -1;    // 최소 버전정보 -> double 형 값으로 처리
        public String appInfoUpdateUrl = "";
        public Boolean appInfoforceUpdate = false;
        public String appInfoNotice = "";
        public int appInfoActionLogCntPerOnce = 0;

        /**
         * Null when the JSON has no event array. Otherwise it holds only the events whose time
         * zone and language conditions matched this device at parse time.
         */
        public ArrayList<Event> eventList;
    }

    public void setShowSplashWindow(Boolean b) {
        mShowSplashWindow = b;
    }

    public void setSplashWindowType(SplashWindowType swt) {
        mSplashWindowType = swt;
    }

    public void setChecksumEnabled(Boolean b) {
        mChecksumEnabled = b;
    }

    // 다이얼로그를 띄울 부모 activity 설정
    public void setParentActivity(Activity act) {
        mParentActivity = act;
    }

    /**
     * Call before setConfig, which reads the package info and web-log defaults from this
     * Application, and before startPatch, which refuses to run without it.
     */
    public void setApplication(Application a) {
        mApplication = a;

        mDB = new SSPatcherDBHelper(mApplication);

        mFileHelper.setApplication(mApplication);
    }

    // version 데이터 파일을 다운로드할 url 주소 설정
    public void setVersionUrl(String versionUrl) {
        mVersionUrl = versionUrl;
    }

    // version 데이터 파일을 다운로드할 url 주소 반환
    public final String getVersionUrl() {
        return mVersionUrl;
    }

    /**
     * Overload without a variant; passes null as the variant to SSWebLog.
     */
    public void setConfig(String versionUrlBase, String cmsId, String appStoreId) {
        setConfig(versionUrlBase, cmsId, appStoreId, null);
    }

    /**
     * Records the two ids, initialises SSWebLog, parses the app version name into mLocalAppVersion
     * and builds mVersionUrl.
     */
    public void setConfig(String versionUrlBase, String cmsId, String appStoreId, String variant) {

        SSLog.d(TAG, String.format("CMSID:%s", cmsId));

        mCmsId = cmsId;
        mAppStoreId = appStoreId;

        SSWebLog loger = SSWebLog.inst();
        loger.setDefaultInfo(mApplication, mCmsId, mAppStoreId, variant);

        // Stays "0.0" when the package is not found, which gives mLocalAppVersion 0.0.
        String appVer = "0.0";
        try {
            appVer = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SSLog.e(TAG, e.getMessage());
        }

        try {
            mLocalAppVersion = Double.valueOf(appVer);
        } catch (NumberFormatException e) {
            mLocalAppVersion = 0.0;
        }

        // Version names with two or more separators fail Double.valueOf. This step turns commas
        // into dots, keeps the first dot and drops the rest, so the name still reads as one
        // double.
        if (mLocalAppVersion == 0.0) {
            try {
                String checkAppVer = appVer.replace(",", ".");
                int ff = checkAppVer.indexOf(".");
                int fl = checkAppVer.lastIndexOf(".");

                // The empty branch keeps 0.0 when there is no separator, a leading separator or a
                // single one; "1,5" is such a case.
                if (ff <= 0 || fl <= 0 || ff == fl) {

                } else {
                    // Example: "1.0.3" gives s1 "1" and s2 "03", so s3 is "1.03" and
                    // mLocalAppVersion is 1.03.
                    String s1 = checkAppVer.substring(0, ff);
                    String s2 = checkAppVer.substring(ff).replace(".", "");
                    String s3 = s1 + "." + s2;
                    mLocalAppVersion = Double.valueOf(s3);
                }
            } catch (Exception e) {
            }
        }

        // Base B, id C and variant V give B/C_V; the variant comes from SSWebLog.getVariant with
        // "unknown" as its argument.
        mVersionUrl = String.format("%s/%s_%s", versionUrlBase, cmsId, SSWebLog.inst().getVariant("unknown"));


    }

    public void setStartableWithoutVersionInfo(boolean b) {
        mStartableWithoutVersionInfo = b;
    }

    public void setProcessDefaultOnPatchComplete(boolean b) {
        mProcessDefaultOnPatchComplete = b;
    }

    /**
     * Called in StateDiffList when neither Unity mode nor a GL-thread listener applies; the chain
     * then continues to the download step by itself.
     */
    public void setOnCheckToBeUpdatedFileListener(OnCheckToBeUpdatedFileListener l) {
        mCheckToBeUpdatedFileListener = l;
    }

    public void setOnPatchCompleteListener(OnPatchCompleteListener l) {
        mPatchCompleteListener = l;
    }

    /**
     * Takes precedence over the plain listener. After it fills the list, the host must call
     * resumeOnCheckToBeUpdatedFileByGLThread to continue.
     */
    public void setOnCheckToBeUpdatedFileByGLThreadListener(OnCheckToBeUpdatedFileByGLThreadListener l) {
        mCheckToBeUpdatedFileByGLThreadListener = l;
    }

    /**
     * Fired in StateDownloadVersion when reading the cached version config gives empty text.
     */
    public void setOnFirstTimeAppInstallListener(OnFirstTimeAppInstallListener l) {
        mFirstTimeAppInstallListener = l;
    }

    /**
     * Receives (finished, total) counts from StateCheckFileAndDownload, starting with 0 and the
     * total.
     */
    public void setOnDownloadStatusListener(OnDownloadStatusListener l) {
        mDownloadStatusListener = l;
    }

    /**
     * Receives true after an OK press and false after an event popup is closed or cancelled.
     */
    public void setOnEventPopupClosedListener(OnEventPopupClosedListener l) {
        mEventPopupClosedListener = l;
    }

    /**
     * Reports Wifi for an active Wi-Fi network and ThreeG for a mobile one with a known subtype.
     * It reports None otherwise, including when a system service or the active network is missing.
     */
    public NetworkMode getNetworkMode() {
        NetworkMode nmode = NetworkMode.None;

        ConnectivityManager connectivityManager = (ConnectivityManager) mApplication.getSystemService(Activity.CONNECTIVITY_SERVICE);
        TelephonyManager teleManager = (TelephonyManager) mApplication.getSystemService(Activity.TELEPHONY_SERVICE);

        if (connectivityManager == null || teleManager == null) {
            nmode = NetworkMode.None;
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork == null) {
                nmode = NetworkMode.None;
            } else {
                int type = activeNetwork.getType();
                int subtype = activeNetwork.getSubtype();

                if (type == ConnectivityManager.TYPE_WIFI)
                    nmode = NetworkMode.Wifi;
                else if (type == ConnectivityManager.TYPE_MOBILE && subtype != TelephonyManager.NETWORK_TYPE_UNKNOWN)
                    nmode = NetworkMode.ThreeG;
                else
                    nmode = NetworkMode.None;
            }
        }
        return nmode;
    }

    /**
     * Returns null on any JSONException: text that is not JSON, a missing listdata block (when it
     * is used), a missing app_info, or a kept event that lacks a required field. Optional keys
     * fall back to their defaults.
     */
    private VersionConfig getVersionInfoFromJSon(String jsonString) {
        VersionConfig latestVer = new VersionConfig();

        // Lower-case language code, for example "en". It picks localized keys such as "notice.en"
        // and is matched against each event's language list.
        String langCode = Locale.getDefault().getLanguage().toLowerCase();

        int timeZone = 0;
        {
            TimeZone tz = TimeZone.getDefault();
            // Raw offset in seconds, without daylight saving. A zone one hour ahead of UTC gives
            // 3600, and that exact integer must appear in an event's timezone array.
            timeZone = tz.getRawOffset() / 1000;
        }

        try {
            JSONObject joOri = new JSONObject(jsonString);
            LocalizedJSONObject jo = new LocalizedJSONObject(joOri, langCode);

            latestVer.ver = jo.optInt(VersionConfig.FieldVersion, -1);
            latestVer.notice = jo.optString(VersionConfig.FieldNotice, "");

            LocalizedJSONObject joListData = null;
            Boolean useEncrypt = true;

            // look encrypted data
            joListData = jo.optJSONObject(VersionConfig.FieldEncryptListData);
            // The encrypted block is used only when it exists and mEncryptMode is on. Otherwise
            // the plain listdata block is required, and getJSONObject throws if it is absent.
            if (joListData == null || mEncryptMode == false) {
                useEncrypt = false;
                joListData = jo.getJSONObject(VersionConfig.FieldListData);
            }

            if (joListData != null) {
                latestVer.listDataUrl = joListData.optString(VersionConfig.FieldUrl, "");
                latestVer.listDataHash = joListData.optString(VersionConfig.FieldChecksum, "");
                latestVer.listDataLocalPath = joListData.optString(VersionConfig.FieldLocalPath, "");

                // Encryption settings come only from the encrypted block; the plain block always
                // yields None for both type and key.
                if (useEncrypt == true) {
                    latestVer.encryptType = joListData.optInt(VersionConfig.FieldEncryptType, EncryptType.None.ordinal());
                    latestVer.encryptKey = joListData.optInt(VersionConfig.FieldEncryptKey, EncryptKey.None.ordinal());
                } else {
                    latestVer.encryptType = EncryptType.None.ordinal();
                    latestVer.encryptKey = EncryptKey.None.ordinal();
                }
            }

            // app_info is mandatory: without it getJSONObject throws and the whole config is
            // rejected.
            LocalizedJSONObject joAppInfo = jo.getJSONObject(VersionConfig.FieldAppInfo);

            latestVer.appInfoNotice = joAppInfo.optString(VersionConfig.FieldNotice, "");
            latestVer.appInfoVer = joAppInfo.optDouble(VersionConfig.FieldVersion, -1);
            // Only the integer 1 means a forced update; any other value, or no value, means the
            // update is optional.
            latestVer.appInfoforceUpdate = (joAppInfo.optInt(VersionConfig.FieldForceUpdate, 0) == 1);
            latestVer.appInfoUpdateUrl = joAppInfo.optString(VersionConfig.FieldUpdateUrl, "");
            latestVer.appInfoActionLogCntPerOnce = joAppInfo.optInt(VersionConfig.FieldActionLogCntPerOnce, 0);

            // Events are filtered here, so those that fail the device checks are not stored and
            // checkEventsInternal never sees them.
            JSONArray joEventList = jo.optJSONArray(VersionConfig.FieldEvent);
            latestVer.eventList = null;
            if (joEventList != null) {
                ArrayList<Event> eventList = new ArrayList<Event>();
                for (int i = 0; i < joEventList.length(); i++) {
                    LocalizedJSONObject joEvent = new LocalizedJSONObject(joEventList.getJSONObject(i), langCode);
                    JSONArray condTimeZone = joEvent.optJSONArray(Event.FieldTimeZone);
                    JSONArray condLanguage = joEvent.optJSONArray(Event.FieldLanguage);
                    int condOkCnt = 0;

                    // A missing timezone array counts as a match; a present one needs an entry
                    // equal to the device offset.
                    if (condTimeZone != null) {
                        for (int j = 0; j < condTimeZone.length(); j++) {
                            int cond = condTimeZone.getInt(j);
                            if (cond == timeZone) {
                                condOkCnt++;
                                break;
                            }
                        }
                    } else {
                        condOkCnt++;
                    }

                    // Same rule for languages, compared case-insensitively with langCode.
                    if (condLanguage != null) {
                        for (int j = 0; j < condLanguage.length(); j++) {
                            String cond = condLanguage.getString(j);

                            if (cond.compareToIgnoreCase(langCode) == 0) {
                                condOkCnt++;
                                break;
                            }
                        }
                    } else {
                        condOkCnt++;
                    }

                    // Both checks must pass, so condOkCnt must reach 2; otherwise the event is
                    // dropped without error.
                    if (condOkCnt != 2)
                        continue;

                    Event event = new Event();

                    // These three are required. The dates are 14-digit yyyyMMddHHmmss strings that
                    // checkEventsInternal parses with Long.parseLong.
                    event.eventId = joEvent.getString(Event.FieldEventId);
                    event.startDate = joEvent.getString(Event.FieldStartDate);
                    event.endDate = joEvent.getString(Event.FieldEndDate);
                    event.url = joEvent.optString(Event.FieldUrl, "");
                    event.urlInApp = joEvent.optBoolean(Event.FieldUrlInApp, false);

                    // These defaults mean no scheme check (the "not" rule is ignored while the
                    // scheme is empty), no launch of an installed app and no paid filter.
                    event.conditionCheckScheme = null;
                    event.conditionCheckSchemeInstalled = "not";
                    event.conditionRunInstalledApp = false;
                    event.conditionPaid = "both";

                    LocalizedJSONObject condObj = joEvent.optJSONObject(Event.FieldCondition);
                    if (condObj != null) {
                        event.conditionCheckScheme = condObj.optString(Event.FieldCondition_CheckScheme, null);
                        event.conditionCheckSchemeInstalled = condObj.optString(Event.FieldCondition_CheckSchemeInstalled, "not");
                        event.conditionRunInstalledApp = condObj.optBoolean(Event.FieldCondition_RunInstalledApp, false);
                        event.conditionPaid = condObj.optString(Event.FieldCondition_Paid, "both");
                    }

                    // The dialog object and its type are required; any type other than "image"
                    // (case-insensitive) is treated as an alert.
                    LocalizedJSONObject joDialog = joEvent.getJSONObject(Event.FieldDialog);
                    String dialogType = joDialog.getString(Event.FieldDialogType);
                    event.dialog = new EventDialog();
                    if (dialogType.compareToIgnoreCase(Event.FieldDialogTypeImage) == 0) {
                        event.dialog.type = EventDialogType.Image;

                        LocalizedJSONObject joImage = joDialog.getJSONObject(Event.FieldDialogTypeImage);
                        event.dialog.imageLocalPath = joImage.getString(VersionConfig.FieldLocalPath);
                        event.dialog.imageChecksum = joImage.getString(VersionConfig.FieldChecksum);
                        event.dialog.imageUrl = joImage.getString(VersionConfig.FieldUrl);

                        // Rects arrive as [x, y, width, height], so [10, 20, 100, 50] becomes
                        // Rect(10, 20, 110, 70). ok_rect is optional, but an image dialog must
                        // have close_rect.
                        JSONArray ok = joDialog.optJSONArray(Event.FieldDialogOkRect);
                        JSONArray close = joDialog.getJSONArray(Event.FieldDialogCloseRect);

                        if (ok != null)
                            event.dialog.imageOk = new Rect(ok.getInt(0), ok.getInt(1), ok.getInt(0) + ok.getInt(2), ok.getInt(1) + ok.getInt(3));

                        event.dialog.imageClose = new Rect(close.getInt(0), close.getInt(1), close.getInt(0) + close.getInt(2), close.getInt(1) + close.getInt(3));

                    } else {
                        // Alert dialogs need title, message and close_btn. ok_btn may be empty,
                        // and then no positive button is added later.
                        event.dialog.type = EventDialogType.Alert;
                        event.dialog.title = joDialog.getString(Event.FieldTitle);
                        event.dialog.message = joDialog.getString(Event.FieldMessage);
                        event.dialog.okBtn = joDialog.optString(Event.FieldDialogOkBtn, "");
                        event.dialog.closeBtn = joDialog.getString(Event.FieldCloseBtn);
                    }

                    // An unrecognised type leaves exposeType null. That matches none of the repeat
                    // rules, so such an event shows only when it has no history or when forced.
                    LocalizedJSONObject joExpose = joEvent.getJSONObject(Event.FieldExpose);
                    String type = joExpose.getString(Event.FieldExposeType);
                    if (type.compareToIgnoreCase(Event.FieldExposeTypePeriod) == 0)
                        event.exposeType = EventExposeType.Period;
                    else if (type.compareToIgnoreCase(Event.FieldExposeTypeTimes) == 0)
                        event.exposeType = EventExposeType.Times;
                    else if (type.compareToIgnoreCase(Event.FieldExposeTypeUntilOk) == 0)
                        event.exposeType = EventExposeType.UntilOk;

                    // Required: hours between shows for Period, total number of shows for Times;
                    // UntilOk does not use it.
                    event.exposeValue = joExpose.getInt(Event.FieldExposeValue);

                    eventList.add(event);
                }
                latestVer.eventList = eventList;
            }

        } catch (JSONException e) {
            // Any JSON error discards the whole config, including the events already parsed.
            latestVer = null;
        }

        return latestVer;
    }

    /**
     * 이벤트 실행조건 세팅시, paid_user 필드값을 체크하는 경우에 대해서만 지원됨.
     */
    public void clearAppPropert() {
        // Removes every property, including paid_user, so paid-filtered events then treat the user
        // as free.
        mAppPropertyHashMap.clear();
    }

    /**
     * The key is lower-cased. A null key throws NullPointerException here, and ConcurrentHashMap
     * also rejects a null value.
     */
    public void addAppProperty(String key, String value) {
        String s = key.toLowerCase();
        mAppPropertyHashMap.put(s, value);
    }

    public String getAppProperty(String key) {
        String s = key.toLowerCase();
        return mAppPropertyHashMap.get(s);
    }

    /**
     * Leaves the views alone when no overlay is shown. parent must be the layout the overlay was
     * added to.
     */
    public void hideEventDialog(RelativeLayout parent) {
        if (mEventDialog != null) {
            mEventDialog.setVisibility(View.GONE);
            mEventDialog.removeAllViews();
            parent.removeView(mEventDialog);
        }
        mEventDialog = null;
    }

    /**
     * Shows at most one eligible event and records the exposure; returns true when something was
     * shown.
     */
    public boolean checkEvents(RelativeLayout parent) {
        return checkEventsInternal(parent, true, false);
    }

    /**
     * Deletes every row of the history table, so each event counts as never shown; does nothing
     * before setApplication.
     */
    public void resetEventHistory() {
        if (mDB == null)
            return;

        SQLiteDatabase db = mDB.getWritableDatabase();

        db.delete(SSPatcherDBHelper.getEventHistoryTableName(), null, null);

        db.close();
    }

    /**
     * Walks mLatestVerConfig.eventList in order and shows the first event that passes the scheme,
     * paid, date-window and repeat checks. With updateDb false it shows without writing history;
     * with forceExpose true it skips the repeat rules but not the other checks. Returns false when
     * no config is loaded or no event qualifies.
     */
    public Boolean checkEventsInternal(RelativeLayout parent, Boolean updateDb, Boolean forceExpose) {
        Boolean r = false;

        SQLiteDatabase db = null;
        String sql = null;

        if (mLatestVerConfig == null)
            return r;

        if (mLatestVerConfig.eventList != null) {
            // Any earlier image overlay is removed before a new one may be added.
            hideEventDialog(parent);

            Calendar c = Calendar.getInstance();
            // Current local time as a 14-digit number in yyyyMMddHHmmss order. Zero-padding keeps
            // numeric order equal to time order, which the start/end and Period comparisons rely
            // on.
            final String s = String.format("%04d%02d%02d%02d%02d%02d",
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DATE),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND)
            );

            long currTime = Long.parseLong(s);
            // Epoch milliseconds; stored as _attime and used for the one-hour gap between shows.
            long currTimeMili = c.getTime().getTime();

            for (Event event : mLatestVerConfig.eventList) {
                long startTime = Long.parseLong(event.startDate);
                long endTime = Long.parseLong(event.endDate);

                // With no scheme condition or no Application, the installed check is skipped.
                if (TextUtils.isEmpty(event.conditionCheckScheme) || mApplication == null) {
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.conditionCheckScheme));
                        // The scheme counts as installed when some activity resolves an
                        // ACTION_VIEW intent for it.
                        boolean installed = !(mApplication.getPackageManager().queryIntentActivities(intent, 0).isEmpty());

                        SSLog.d(TAG, "CheckUrlScheme : " + event.conditionCheckScheme + " -> installed : " + installed);

                        // "both" skips the test. "installed" requires the app to be present. Any
                        // other value, including the default "not", requires it to be absent.
                        if ("both".equalsIgnoreCase(event.conditionCheckSchemeInstalled)) {
                        } else {
                            Boolean cond = "installed".equalsIgnoreCase(event.conditionCheckSchemeInstalled);
                            if (cond != installed)
                                continue;
                        }

                        // Points the OK action at the installed app's scheme. This changes the
                        // Event object itself, so later calls see the new url too.
                        if (installed && event.conditionRunInstalledApp) {
                            event.url = event.conditionCheckScheme;
                        }
                    } catch (Exception ee) {
                        // A failed check is logged and the event stays eligible.
                        SSLog.e(TAG, "CheckUrlScheme Exception", ee);
                    }
                }

                // 앱의 paid user 여부에 대해서도 체크해서 처리함
                if (TextUtils.isEmpty(event.conditionPaid)
                        || "both".equalsIgnoreCase(event.conditionPaid)) {
                } else {
                    // A paid condition other than "both" must equal the app's paid_user property,
                    // ignoring case.
                    String appPrp_Paid = getAppProperty(SSPatcher.APP_PROPERTY_PAID_KEY);

                    // paid_user 값이 설정되지 않은 경우, free 사용자로 여기도록 함
                    if (TextUtils.isEmpty(appPrp_Paid)) {
                        appPrp_Paid = SSPatcher.APP_PROPERTY_PAID_VALUE_FREE_USER;
                        SSLog.e(TAG, "AppPropery 'paid' is not defined.");
                    }

                    if (!event.conditionPaid.equalsIgnoreCase(appPrp_Paid))
                        continue;
                }

                // Inclusive window: the event is shown only when start <= now <= end in the
                // 14-digit form.
                if (currTime < startTime || currTime > endTime)
                    continue;

                // One row per event id, holding the repeat state in _data and the last show time
                // in _attime.
                sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?",
                        SSPatcherDBHelper.getEventHistoryTableName());
                db = mDB.getReadableDatabase();

                Cursor cr = null;
                String _data = null;
                String _attime = null;

                cr = db.rawQuery(sql, new String[]{event.eventId});
                // No row means the event has never been recorded, so _data and _attime stay null.
                if (cr.getCount() == 0) {
                } else {
                    cr.moveToFirst();
                    _data = cr.getString(1);
                    _attime = cr.getString(2);
                }

                cr.close();

                db.close();

                long dataVal = 0;
                long atTimeVal = 0;
                // Any parse failure sets dataVal to 0; atTimeVal stays 0 unless _attime itself was
                // parsed.
                try {
                    dataVal = Long.parseLong(_data);
                    atTimeVal = Long.parseLong(_attime);
                } catch (NumberFormatException e) {
                    dataVal = 0;
                }

                Boolean expose = false;

                // A first sighting is shown at once. Otherwise more than one hour (3,600,000 ms)
                // must have passed since the last show before the type rule is tried.
                if (_data == null && _attime == null) {
                    expose = true;
                } else if ((atTimeVal + (60 * 60 * 1000)) < currTimeMili) {
                    // Period: now must be past the stored next-show time. Times: the remaining
                    // count must be above 0. UntilOk: _data must still be 0, meaning OK has not
                    // been pressed.
                    if (event.exposeType == EventExposeType.Period) {
                        if (currTime > dataVal)
                            expose = true;
                    } else if (event.exposeType == EventExposeType.Times) {
                        if (dataVal > 0)
                            expose = true;
                    } else if (event.exposeType == EventExposeType.UntilOk) {
                        if (dataVal == 0)
                            expose = true;
                    }
                }

                // Forcing bypasses only the one-hour gap and the type rules; the scheme, paid and
                // date checks above still apply.
                if (forceExpose == true)
                    expose = true;

                if (expose == false)
                    continue;

                // show dialog
                {
                    final String eventId = event.eventId;
                    final String url = event.url;
                    final EventExposeType exposeType = event.exposeType;

                    // An image event needs its bitmap already on disk; the patch queues event
                    // images in its download list.
                    if (event.dialog.type == EventDialogType.Image) {
                        if (FileHelper.inst().checkFileExistInLocal(event.dialog.imageLocalPath)) {

                            Bitmap bm = null;
                            String imagePath = FileHelper.inst().convertToLocalFilePath(event.dialog.imageLocalPath);
                            // Out-of-memory or other decode errors skip to the next event without
                            // showing or recording this one.
                            try {
                                bm = BitmapFactory.decodeFile(imagePath);
                            } catch (OutOfMemoryError oe) {
                                continue;
                            } catch (Exception ee) {
                                continue;
                            }

                            // Semi-transparent black layer (alpha 170 of 255) covering the parent.
                            // It holds the dialog and is what hideEventDialog removes.
                            final RelativeLayout bg = new RelativeLayout(mParentActivity);
                            mEventDialog = bg;
                            bg.setBackgroundColor(Color.argb(170, 0, 0, 0));

                            // 배경 터치가 아래 뷰로 전달되지 않도록 빈 리스너를 둔다
                            bg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });

                            // Fills the parent so that taps outside the image reach the empty
                            // click listener instead of the views below.
                            parent.addView(bg, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                            // resize popup size...
                            float rate = 1;
                            {
                                // Scale that fits the image inside the display while keeping its
                                // aspect ratio. A 720x1280 image on a 1080x1920 display gives
                                // width and height rates of 1.5, so rate is 1.5; if the display
                                // cannot be read, rate stays 1.
                                int imageWidth = bm.getWidth();
                                int imageHeight = bm.getHeight();

                                try {
                                    WindowManager wm = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
                                    Display d = wm.getDefaultDisplay();

                                    float widthRate = 1;
                                    float heightRate = 1;

                                    widthRate = (float) d.getWidth() / imageWidth;
                                    heightRate = (float) d.getHeight() / imageHeight;

                                    rate = Math.min(widthRate, heightRate);
                                } catch (Exception e) {
                                }
                            }

                            // Leaves 5% slack: the example above gives a 1026x1824 dialog, centred
                            // in the overlay.
                            float margin = 0.95f;
                            int bgWidth = (int) (bm.getWidth() * rate * margin);
                            int bgHeight = (int) (bm.getHeight() * rate * margin);

                            final RelativeLayout dlg = new RelativeLayout(mParentActivity);

                            RelativeLayout.LayoutParams dlgLayout = new RelativeLayout.LayoutParams(bgWidth, bgHeight);

                            dlgLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

                            dlg.setBackgroundColor(Color.TRANSPARENT);
                            bg.addView(dlg, dlgLayout);

                            ImageView img = new ImageView(mParentActivity);
                            img.setImageBitmap(bm);
                            // FIT_XY stretches the bitmap to exactly the dialog box.
                            img.setScaleType(ImageView.ScaleType.FIT_XY);

                            dlg.addView(img, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


                            if (event.dialog.imageOk != null) {

                                View btn = new View(mParentActivity);

                                // Tap areas are given in image pixels and scaled by rate: [100,
                                // 200, 300, 260] at rate 1.5 becomes [150, 300, 450, 390].
                                Rect okRect = new Rect(event.dialog.imageOk);
                                okRect.set((int) (okRect.left * rate),
                                        (int) (okRect.top * rate), (int) (okRect.right * rate), (int) (okRect.bottom * rate));

                                RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(okRect.width(), okRect.height());
                                // An invisible view, placed by margins inside the dialog, acts as
                                // the button.
                                btnLayout.leftMargin = okRect.left;
                                btnLayout.topMargin = okRect.top;

                                dlg.addView(btn, btnLayout);
                                btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // Pressing OK marks an UntilOk event done by writing
                                                // '1', so the dataVal == 0 rule blocks it from then
                                                // on. The time written is the check time captured
                                                // earlier, not the time of the press.
                                                if (exposeType == EventExposeType.UntilOk) {
                                                    SQLiteDatabase db = mDB.getWritableDatabase();
                                                    String sql = String.format(
                                                            "UPDATE %s SET _data = '1', _attime = ? WHERE _event_id=?",
                                                            SSPatcherDBHelper.getEventHistoryTableName());

                                                    db.execSQL(sql, new Object[]{String.valueOf(currTimeMili), eventId});
                                                    db.close();
                                                }

                                                SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "ok");
                                                // The overlay is removed before the listener runs
                                                // and the URL is launched.
                                                hideEventDialog(parent);

                                                if (mEventPopupClosedListener != null) {
                                                    mEventPopupClosedListener.onClosed(true);
                                                }

                                                // FLAG_ACTIVITY_NEW_TASK is needed because the
                                                // activity is started from the Application context
                                                // rather than an Activity.
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                mApplication.startActivity(intent);

                                            }
                                        }

                                );
                            }

                            // Close area, scaled the same way. Closing logs the press but leaves
                            // the history row as it is.
                            if (event.dialog.imageClose != null) {
                                Rect closeRect = new Rect(event.dialog.imageClose);
                                closeRect.set((int) (closeRect.left * rate),
                                        (int) (closeRect.top * rate), (int) (closeRect.right * rate), (int) (closeRect.bottom * rate));

                                View btn = new View(mParentActivity);
                                RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(closeRect.width(), closeRect.height());
                                btnLayout.leftMargin = closeRect.left;
                                btnLayout.topMargin = closeRect.top;

                                dlg.addView(btn, btnLayout);

                                btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "close");
                                                hideEventDialog(parent);

                                                if (mEventPopupClosedListener != null)
                                                    mEventPopupClosedListener.onClosed(false);
                                            }
                                        }
                                );
                            }
                        } else {
                            // The image is not downloaded yet: the event is neither shown nor counted.
                            continue;
                        }

                    } else {

                        // OK handler for the alert form; it mirrors the image OK area, including
                        // the UntilOk write.
                        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (exposeType == EventExposeType.UntilOk) {
                                    SQLiteDatabase db = mDB.getWritableDatabase();

                                    String sql = String.format(
                                            "UPDATE %s SET _data = '1', _attime = ? WHERE _event_id=?",
                                            SSPatcherDBHelper.getEventHistoryTableName());

                                    db.execSQL(sql, new Object[]{String.valueOf(currTimeMili), eventId});

                                    db.close();
                                }

                                SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "ok");

                                if (mEventPopupClosedListener != null)
                                    mEventPopupClosedListener.onClosed(true);

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mApplication.startActivity(intent);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                        builder.setMessage(event.dialog.message);
                        builder.setTitle(event.dialog.title);
                        // Buttons with empty labels are left off. A dialog with neither button can
                        // still be dismissed with back, which runs the cancel listener below.
                        if (event.dialog.okBtn.length() > 0) {
                            builder.setPositiveButton(event.dialog.okBtn, l);
                        }
                        if (event.dialog.closeBtn.length() > 0) {
                            builder.setNegativeButton(event.dialog.closeBtn, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SSLog.d(TAG, "close");

                                    SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "close");

                                    if (mEventPopupClosedListener != null)
                                        mEventPopupClosedListener.onClosed(false);
                                }
                            });
                        }
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                SSLog.d(TAG, "cancel");
                                SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "close");
                                if (mEventPopupClosedListener != null)
                                    mEventPopupClosedListener.onClosed(false);
                            }
                        });

                        builder.show();
                    }

                    // Records this show. The row is inserted on first sight and updated
                    // afterwards, with _attime set to the check time.
                    if (updateDb == true) {
                        Boolean isUpdate = true;

                        // Updates only when both columns were read from an existing row; otherwise
                        // a new row is inserted.
                        if (_data == null || _attime == null)
                            isUpdate = false;

                        // Stores the next allowed time as now plus exposeValue hours, in the same
                        // 14-digit form; with 24 it is the same clock time on the next day.
                        if (event.exposeType == EventExposeType.Period) {
                            Calendar cc = Calendar.getInstance();
                            cc.add(Calendar.HOUR_OF_DAY, event.exposeValue);

                            _data = String.format("%04d%02d%02d%02d%02d%02d",
                                    cc.get(Calendar.YEAR),
                                    cc.get(Calendar.MONTH) + 1,
                                    cc.get(Calendar.DATE),
                                    cc.get(Calendar.HOUR_OF_DAY),
                                    cc.get(Calendar.MINUTE),
                                    cc.get(Calendar.SECOND)
                            );
                        } else if (event.exposeType == EventExposeType.Times) {
                            // Counts down the remaining shows. With exposeValue 3 the first show
                            // stores 2, then 1, then 0; after that dataVal > 0 fails, so the event
                            // is shown three times in all.
                            if (_data == null) {
                                _data = String.valueOf(event.exposeValue - 1);
                            } else {
                                _data = String.valueOf(Long.parseLong(_data) - 1);
                            }
                        } else if (event.exposeType == EventExposeType.UntilOk) {
                            // UntilOk keeps 0 until the OK handler writes '1'. The handler runs
                            // only after a press, after this write, so its UPDATE finds the row.
                            _data = "0";
                        }

                        db = mDB.getWritableDatabase();

                        Object[] args;
                        if (isUpdate == true) {
                            sql = String.format("UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?",
                                    SSPatcherDBHelper.getEventHistoryTableName());
                            args = new Object[]{String.valueOf(_data), String.valueOf(currTimeMili), event.eventId};
                        } else {
                            sql = String.format("INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)",
                                    SSPatcherDBHelper.getEventHistoryTableName()
                            );
                            args = new Object[]{event.eventId, String.valueOf(_data), String.valueOf(currTimeMili)};
                        }

                        db.execSQL(sql, args);
                        db.close();
                    }

                    // Only the first qualifying event is shown per call.
                    r = true;
                    break;
                }
            }
        }

        return r;
    }

    /**
     * Returns the list data text, taken from dataFileFromWeb when it is given and from the cached
     * list file otherwise, and decrypted when the version config says so. Requires
     * mLatestVerConfig to be set, and returns "" when decoding does not report success.
     */
    public String readListDataFromFile(byte[] dataFileFromWeb) {
        Boolean plainMode = (mLatestVerConfig.encryptType == EncryptType.None.ordinal());
        String localPath = mLatestVerConfig.listDataLocalPath;
        String r = "";

        if (plainMode) {
            // new String(bytes) decodes with the platform default charset.
            if (dataFileFromWeb != null)
                r = new String(dataFileFromWeb);
            else
                r = mFileHelper.readTextFileFromLocal(localPath);
        } else {
            byte[] downloadedData;
            // The web bytes are copied first, so the array passed to decode is not the caller's;
            // StateDownloadList later writes the caller's array to disk.
            if (dataFileFromWeb != null)
                downloadedData = dataFileFromWeb.clone();
            else
                downloadedData = mFileHelper.readFileFromLocal(localPath);

            if (downloadedData != null && downloadedData.length > 0
                    && mLatestVerConfig.encryptType == EncryptType.XXTea.ordinal()) {
                // Filled from SSXXTea.DefaultKey when encrypt_key selects XXTeaDefault.
                int[] k = new int[4];
                if (mLatestVerConfig.encryptKey == EncryptKey.XXTeaDefault.ordinal()) {
                    k[0] = SSXXTea.DefaultKey[0];
                    k[1] = SSXXTea.DefaultKey[1];
                    k[2] = SSXXTea.DefaultKey[2];
                    k[3] = SSXXTea.DefaultKey[3];
                }

                // A positive result from decode counts as success, and the buffer is then read as
                // text; otherwise r stays empty.
                if (SSXXTea.decode(downloadedData, k[0], k[1], k[2], k[3]) > 0)
                    r = new String(downloadedData);
            }
        }

        return r;
    }

    /**
     * Second half of StateDiffList in GL-thread mode. The host calls it after its listener has
     * filled the download list; event images are appended and the download step starts. Requires a
     * loaded version config and a DownloadList from startPatch.
     */
    public void resumeOnCheckToBeUpdatedFileByGLThread() {
        if (mLatestVerConfig.eventList != null) {
            for (Event event : mLatestVerConfig.eventList) {
                if (event.dialog.type == EventDialogType.Image &&
                        event.dialog.imageUrl != null &&
                        event.dialog.imageLocalPath != null &&
                        event.dialog.imageChecksum != null) {
                    mDownloadList.addDownloadElement(
                            event.dialog.imageUrl,
                            event.dialog.imageChecksum,
                            event.dialog.imageLocalPath,
                            true
                    );
                }
            }
        }

        commandDispatcher(PatchState.StateCheckFileAndDownload);
    }

    /**
     * Which fields are used depends on type: title, message and button labels for Alert; image
     * path, checksum, URL and tap Rects for Image.
     */
    public class EventDialog {
        public EventDialogType type;

        public String title;
        public String message;

        public String okBtn;
        public String closeBtn;

        public String imageLocalPath;
        public String imageChecksum;
        public String imageUrl;

        /**
         * Tap areas in image pixel coordinates; when imageOk is null the image has no OK action.
         */
        public Rect imageOk;
        public Rect imageClose;
    }

    /**
     * One server event that passed parsing and the device filters; checkEventsInternal may replace
     * its url.
     */
    public class Event {
        public static final String FieldEventId = "event_id";
        public static final String FieldStartDate = "start_date";
        public static final String FieldEndDate = "end_date";
        public static final String FieldTimeZone = "timezone";
        public static final String FieldLanguage = "language";
        public static final String FieldDialog = "dialog";
        public static final String FieldDialogType = "type";
        public static final String FieldDialogTypeAlert = "alert";
        public static final String FieldDialogTypeImage = "image";
        public static final String FieldTitle = "title";
        public static final String FieldMessage = "message";
        public static final String FieldokBtn = "ok_btn";
        public static final String FieldCloseBtn = "close_btn";
        public static final String FieldExpose = "expose";
        public static final String FieldExposeType = "type";
        public static final String FieldExposeTypePeriod = "period";
        public static final String FieldExposeTypeTimes = "times";
        public static final String FieldExposeTypeUntilOk = "until_ok";
        public static final String FieldExposeValue = "value";
        public static final String FieldUrl = "url";
        public static final String FieldUrlInApp = "url_in_app";

        public static final String FieldDialogOkRect = "ok_rect";
        public static final String FieldDialogCloseRect = "close_rect";
        public static final String FieldDialogOkBtn = "ok_btn";
        public static final String FieldDialogCloseBtn = "close_btn";

        public static final String FieldCondition = "condition";
        public static final String FieldCondition_CheckScheme = "check_scheme";
        /**
         * The installed key accepts "installed" or "both"; any other value acts as "not".
         */
        public static final String FieldCondition_CheckSchemeInstalled = "installed";
        public static final String FieldCondition_RunInstalledApp = "run_installed_app";
        public static final String FieldCondition_Paid = "paid";

        public String eventId;
        public String startDate;
        public String endDate;
        public String url;
        public Boolean urlInApp;
        public EventDialog dialog;
        public EventExposeType exposeType;
        public int exposeValue;

        public String conditionCheckScheme;
        public String conditionCheckSchemeInstalled;
        public boolean conditionRunInstalledApp;
        public String conditionPaid;
    }

    /**
     * RelativeLayout subclass with a slot for a background image and an event id; its three
     * constructors pass straight to the matching RelativeLayout constructors.
     */
    public class ImageDialog extends RelativeLayout {
        public ImageView backgroundImage;
        public String eventId;

        public ImageDialog(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ImageDialog(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ImageDialog(Context context) {
            super(context);
        }
    }

    /**
     * Wraps a JSONObject so that each lookup first tries the key with the language appended, for
     * example "notice.en", and falls back to the plain key. Nested objects are wrapped with the
     * same language.
     */
    class LocalizedJSONObject {

        private JSONObject mJO;
        private String mLangCode;

        public LocalizedJSONObject(JSONObject jo, String langCode) {
            mJO = jo;
            mLangCode = langCode;
        }

        /**
         * When it's impossible to read an object for the default key, an Exception would be thrown.
         */
        public Object get(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.get(localizedName);
            } else {
                return mJO.get(name);
            }
        }

        /**
         * When it's impossible to read an object for the default key, an Exception would be thrown.
         */
        public boolean getBoolean(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.getBoolean(localizedName);
            } else {
                return mJO.getBoolean(name);
            }
        }

        /**
         * When it's impossible to read an object for the default key, an Exception would be thrown.
         */
        public double getDouble(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.getDouble(localizedName);
            } else {
                return mJO.getDouble(name);
            }
        }

        /**
         * When it's impossible to read an object for the default key, an Exception would be thrown.
         */
        public int getInt(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.getInt(localizedName);
            } else {
                return mJO.getInt(name);
            }
        }

        /**
         * When it's impossible to read an object for the default key, an Exception would be thrown.
         */
        public JSONArray getJSONArray(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.getJSONArray(localizedName);
            } else {
                return mJO.getJSONArray(name);
            }
        }

        /**
         * When it's impossible to read an object for the default key, an Exception would be thrown.
         */
        public LocalizedJSONObject getJSONObject(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return new LocalizedJSONObject(mJO.getJSONObject(localizedName), mLangCode);
            } else {
                return new LocalizedJSONObject(mJO.getJSONObject(name), mLangCode);
            }
        }

        /**
         * When it's impossible to read an object for the default key, an Exception would be thrown.
         */
        public long getLong(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.getLong(localizedName);
            } else {
                return mJO.getLong(name);
            }
        }

        /**
         * When it's impossible to read an object for the default key, an Exception would be thrown.
         */
        public String getString(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.getString(localizedName);
            } else {
                return mJO.getString(name);
            }
        }

        public Object opt(String name) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.opt(localizedName);
            } else {
                return mJO.opt(name);
            }
        }

        public boolean optBoolean(String name, boolean fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.optBoolean(localizedName, fallback);
            } else {
                return mJO.optBoolean(name, fallback);
            }
        }

        public double optDouble(String name, double fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.optDouble(localizedName, fallback);
            } else {
                return mJO.optDouble(name, fallback);
            }
        }

        public int optInt(String name, int fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.optInt(localizedName, fallback);
            } else {
                return mJO.optInt(name, fallback);
            }
        }

        public long optLong(String name, long fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.optLong(localizedName, fallback);
            } else {
                return mJO.optLong(name, fallback);
            }
        }

        public String optString(String name, String fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.optString(localizedName, fallback);
            } else {
                return mJO.optString(name, fallback);
            }
        }

        public JSONArray optJSONArray(String name) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return mJO.optJSONArray(localizedName);
            } else {
                return mJO.optJSONArray(name);
            }
        }

        /**
         * Returns null only when neither key is present, which is how callers detect a missing
         * object.
         */
        public LocalizedJSONObject optJSONObject(String name) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            if (mJO.has(localizedName)) {
                return new LocalizedJSONObject(mJO.optJSONObject(localizedName), mLangCode);
            } else if (mJO.has(name)) {
                return new LocalizedJSONObject(mJO.optJSONObject(name), mLangCode);
            } else {
                return null;
            }
        }
    }

    /**
     * Parsed list file: ver -1 marks a missing or unusable version, and data is the string handed
     * to the check listeners.
     */
    public class ListConfig {
        public static final String FieldVersion = "version";
        public static final String FieldData = "data";

        public int ver = -1;
        public String data = "";
    }

    /**
     * Holds the files the check listeners ask for (list) and the local paths to remove
     * (listDelete); downloadCnt counts finished entries during StateCheckFileAndDownload.
     */
    public class DownloadList {
        public int downloadCnt = 0;
        public ArrayList<DownloadElement> list;
        public ArrayList<String> listDelete;

        public HashSet<String> download_url_localpath_set;

        public DownloadList() {
            downloadCnt = 0;
            list = new ArrayList<DownloadElement>();
            listDelete = new ArrayList<String>();
            download_url_localpath_set = new HashSet<String>();
        }

        /**
         * A null or empty localPath falls back to the url. An entry whose url plus localPath text
         * was already added is ignored, so an event image queued twice downloads once.
         */
        public void addDownloadElement(String url, String hash, String localPath, Boolean deleteLocalFileIfInvalid) {
            if (localPath == null) {
                localPath = url;
            } else if (localPath.length() == 0) {
                localPath = url;
            }

            String url_localPath = url + localPath;
            if (download_url_localpath_set.contains(url_localPath) == true) {
                return;
            }

            download_url_localpath_set.add(url_localPath);

            DownloadElement de = new DownloadElement();
            de.url = url;
            de.hash = hash;
            de.localPath = localPath;
            de.deleteLocalFileIfInvalid = deleteLocalFileIfInvalid;

            list.add(de);
        }

        /**
         * These paths are deleted at the start of StateCheckFileAndDownload, before any download.
         */
        public void addRemoveElement(String localPath) {
            listDelete.add(localPath);
        }
    }

    public class DownloadElement {
        public String url = "";
        public String hash = "";
        public String localPath = "";
        /**
         * When true, a local file whose MD5 differs from hash is deleted before the new copy is
         * fetched.
         */
        public Boolean deleteLocalFileIfInvalid = true;
    }

    public interface OnPatchCompleteListener {
        public void onComplete();
    }

    public interface OnFirstTimeAppInstallListener {
        public void onFirstTime();
    }

    public interface OnDownloadStatusListener {
        public void onDownloadStatus(int downloadCnt, int downloadTotalCount);
    }

    public interface OnEventPopupClosedListener {
        public void onClosed(boolean isOk);
    }

    /**
     * latestFile and prevFile are the data strings of the latest and previous ListConfig; the
     * implementation adds the files to fetch or remove to downloadList.
     */
    public interface OnCheckToBeUpdatedFileListener {
        public Boolean onCheck(String latestFile, String prevFile, DownloadList downloadList);
    }

    public interface OnCheckToBeUpdatedFileByGLThreadListener {
        public boolean onCheck(String latestData, String prevData, DownloadList downloadList);
    }

    public interface OnCheckToBeUpdatedFileUnityListener {
        public boolean onCheck(String latestData, String prevData);
    }

    /**
     * Posts the work for nextState to mHandler and returns at once. Each posted step decides and
     * dispatches the next one, so the chain advances one message at a time on the handler thread.
     */
    public void commandDispatcher(PatchState nextState) {
        switch (nextState) {
            case StateBegin:
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        LiteFileDownloadManager dm = new LiteFileDownloadManager();
                        dm.getStatus();

                        // The splash is built on the handler thread and uses mParentActivity as
                        // its window owner.
                        if (mShowSplashWindow == true) {
                            if (mSplashWindowType == SplashWindowType.SpinType) {
                                mUpdateDialog = new ProgressDialog(mParentActivity);
                                mUpdateDialog.setMessage(StringRes.getStrings(mApplication).check_update());
                            } else if (mSplashWindowType == SplashWindowType.ProgressBarType) {
                                mUpdateDialog = new ProgressDialog(mParentActivity);
                                mUpdateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                // Max 1 and progress 0 until StateDiffList sets progress to 1;
                                // changeProgressBarStatus later resets the max to the file count.
                                mUpdateDialog.setMax(1);
                                mUpdateDialog.setProgress(0);
                                mUpdateDialog.setMessage(StringRes.getStrings(mApplication).check_update());
                            }

                            mUpdateDialog.setCanceledOnTouchOutside(false);

                            mUpdateDialog.show();
                        }

                        commandDispatcher(PatchState.StateCheckAirplainMode);
                    }
                });

                break;

            case StateCheckAirplainMode:
                // No check is made here; this state only forwards to the network check.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        commandDispatcher(PatchState.StateCheckNetwork);

                    }
                });

                break;

            case StateCheckNetwork:
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        NetworkMode nmode = getNetworkMode();
                        // With no usable network the run ends at once, and StateEnd falls back to
                        // the cached config.
                        if (nmode == NetworkMode.Airplane || nmode == NetworkMode.None) {
                            String s = "";

                            if (nmode == NetworkMode.Airplane)
                                s = StringRes.getStrings(mApplication).network_airplane();
                            else
                                s = StringRes.getStrings(mApplication).network_not_available();

                            SSLog.d(TAG, s);
                            commandDispatcher(PatchState.StateEnd);
                        } else {
                            commandDispatcher(PatchState.StateDownloadVersion);
                        }
                    }
                });

                break;

            case StateDownloadVersion:
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        VersionConfig latestVer = null;

                        {
                            // The cached config is loaded first, so mLatestVerConfig holds it
                            // while the download is in flight and after an invalid download.
                            String prevFile = mFileHelper.readTextFileFromLocal(VersionConfigLocalFileName);
                            if (prevFile.length() > 0) {
                                latestVer = getVersionInfoFromJSon(prevFile);
                            } else {

                                // An empty cache read is treated as a first install and reported
                                // to the listener, and mLatestVerConfig then starts as null.
                                if (mFirstTimeAppInstallListener != null) {
                                    mFirstTimeAppInstallListener.onFirstTime();
                                }
                            }
                        }

                        mLatestVerConfig = latestVer;

                        LiteFileDownloadManager dm = new LiteFileDownloadManager();
                        SSLog.d(TAG, String.format("StateDownLoadVersion:%s", mVersionUrl));
                        dm.setConfig(mVersionUrl, LiteFileDownloadManager.TimeOutConnect, LiteFileDownloadManager.TimeOutRead);
                        dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {

                            @Override
                            public void onComplete(int httpStatusCode, Boolean downloaded, Boolean timeout) {
                                // A timeout or failed download clears the config so that StateEnd
                                // reloads the cached file.
                                if (timeout == true || downloaded == false) {
                                    String s = "";
                                    if (timeout == true)
                                        s = StringRes.getStrings(mApplication).network_timeout();
                                    else
                                        s = StringRes.getStrings(mApplication).network_file_not_downloaded();


                                    mLatestVerConfig = null;
                                    commandDispatcher(PatchState.StateEnd);
                                } else if (downloaded == true && httpStatusCode == 200) {
                                    VersionConfig latestVer = null;

                                    {
                                        String latestFile = dm.getHttpText();
                                        Boolean validJson = false;
                                        latestVer = getVersionInfoFromJSon(latestFile);

                                        if (latestVer != null)
                                            validJson = true;

                                        // Unparsable downloaded text leaves the cached config in
                                        // mLatestVerConfig and ends the run.
                                        if (validJson == false) {
                                            String s = StringRes.getStrings(mApplication).network_file_invalid();
                                            commandDispatcher(PatchState.StateEnd);
                                        } else {
                                            // 유효한 값으로 바꿈
                                            if (latestVer.ver != -1) {
                                                // Only a usable config (ver != -1) replaces the
                                                // current one and overwrites the cache file.
                                                mLatestVerConfig = latestVer;
                                                mFileHelper.writeTextFileToLocal(latestFile, VersionConfigLocalFileName);

                                                // ver == 0 -> 리스트 다운로드 없이 종료
                                                if (latestVer.ver == 0) {
                                                    commandDispatcher(PatchState.StateEnd);
                                                } else {
                                                    // Example: app 1.5 gives 1500, and a server minimum
                                                    // of 2.0 gives 2000, so the list step is skipped and
                                                    // processDefaultOnPatchComplete shows the update
                                                    // dialog.
                                                    int clientVer = (int) (mLocalAppVersion * 1000);
                                                    int serverMinVer = (int) (latestVer.appInfoVer * 1000);
                                                    if (clientVer >= serverMinVer)
                                                        commandDispatcher(PatchState.StateDownloadList);
                                                    else
                                                        commandDispatcher(PatchState.StateEnd);
                                                }
                                            } else {
                                                commandDispatcher(PatchState.StateEnd);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        // Runs on the shared network executor; the completion callback dispatches
                        // the next state.
                        dm.execute(SSNetworkThreadExecutor.inst());
                    }
                });

                break;

            case StateDownloadList:
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mLatestVerConfig != null) {
                            final String localPath = mLatestVerConfig.listDataLocalPath;
                            // The expected hash is trimmed and lower-cased; the comparison below
                            // also ignores case.
                            String hash = mLatestVerConfig.listDataHash.trim().toLowerCase();

                            Boolean fileOk = false;
                            Boolean prevOk = false;
                            {
                                // A cached list file is reused when its MD5 matches listDataHash
                                // (or checksums are disabled) and its content still parses as
                                // JSON.
                                if (mFileHelper.checkFileExistInLocal(localPath)) {
                                    String md5 = mFileHelper.getMD5InLocal(localPath);

                                    if (md5.equalsIgnoreCase(hash) || mChecksumEnabled == false)
                                        fileOk = true;
                                }
                            }

                            final ListConfig latestList = new ListConfig();
                            final Boolean plainMode = (mLatestVerConfig.encryptType == EncryptType.None.ordinal()) ? true : false;

                            if (fileOk) {
                                // No web bytes are passed, so readListDataFromFile reads the
                                // cached file and decrypts it as needed.
                                String prevFile = readListDataFromFile(null);
                                if (prevFile.length() > 0) {
                                    try {
                                        JSONObject jo = new JSONObject(prevFile);
                                        latestList.ver = jo.optInt(ListConfig.FieldVersion, -1);
                                        latestList.data = jo.optString(ListConfig.FieldData, "");

                                        prevOk = true;
                                    } catch (JSONException e) {
                                        SSLog.d(TAG, e.toString());
                                    }
                                }
                            }

                            // Both fields point at one ListConfig, whose ver and data come from
                            // the cache above or from the download below.
                            mPrevListConfig = latestList;
                            mLatestListConfig = latestList;

                            // list 가 파일로 있고 내용까지 OK
                            if (fileOk && prevOk) {
                                commandDispatcher(PatchState.StateDiffList);
                            } else if (mLatestVerConfig.listDataUrl.length() > 0) {

                                // list 불러오기, list 데이터 검증후 diff list 생성
                                LiteFileDownloadManager dm = new LiteFileDownloadManager();
                                // No valid cache but a list URL is set: download it, decrypt it
                                // through readListDataFromFile, and keep it only if it parses with
                                // ver != -1.
                                dm.setConfig(mLatestVerConfig.listDataUrl, LiteFileDownloadManager.TimeOutConnect, LiteFileDownloadManager.TimeOutRead);
                                dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {

                                    @Override
                                    public void onComplete(int httpStatusCode, Boolean downloaded, Boolean timeout) {
                                        if (timeout == true || downloaded == false) {
                                            String s = "";
                                            if (timeout == true)
                                                s = StringRes.getStrings(mApplication).network_timeout();
                                            else
                                                s = StringRes.getStrings(mApplication).network_file_not_downloaded();
                                            commandDispatcher(PatchState.StateEnd);
                                        } else if (downloaded == true && httpStatusCode == 200) {
                                            // The received bytes are decrypted if needed; a failed
                                            // decode gives "", which fails the JSON parse and ends
                                            // the run.
                                            String latestFile = readListDataFromFile(dm.getHttpByte());
                                            Boolean validJson = false;

                                            try {
                                                JSONObject jo = new JSONObject(latestFile);
                                                latestList.ver = jo.optInt(ListConfig.FieldVersion, -1);
                                                latestList.data = jo.optString(ListConfig.FieldData, "");

                                                validJson = true;
                                            } catch (JSONException e) {
                                                SSLog.d(TAG, e.toString());
                                            }

                                            if (validJson == false) {
                                                String s = StringRes.getStrings(mApplication).network_file_invalid();
                                                Log.d(TAG, s);
                                                commandDispatcher(PatchState.StateEnd);
                                            } else {
                                                // 유효한 값으로 바꿈
                                                if (latestList.ver != -1) {
                                                    mLatestListConfig = latestList;
                                                    // A plain list is saved as decoded text. An
                                                    // encrypted one is saved as the received bytes, so
                                                    // the cache stays encrypted and is decrypted again
                                                    // on each read.
                                                    if (plainMode) {
                                                        mFileHelper.writeTextFileToLocal(latestFile, mLatestVerConfig.listDataLocalPath);
                                                    } else {
                                                        mFileHelper.writeFileToLocal(dm.getHttpByte(), mLatestVerConfig.listDataLocalPath);
                                                    }
                                                    commandDispatcher(PatchState.StateDiffList);
                                                } else {
                                                    commandDispatcher(PatchState.StateEnd);
                                                }
                                            }
                                        }
                                    }
                                });

                                dm.execute(SSNetworkThreadExecutor.inst());
                            } else {
                                // No list URL: continue with whatever the ListConfig holds.
                                commandDispatcher(PatchState.StateDiffList);
                            }
                        }

                    }
                });

                break;

            case StateDiffList:
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Reset before the listeners fill it, so entries from an earlier run are
                        // dropped.
                        mDownloadList.downloadCnt = 0;
                        mDownloadList.list.clear();
                        mDownloadList.listDelete.clear();


                        // Unity mode: the Unity listener gets the two data strings, and the chain
                        // is not continued from here.
                        if (mUnityMode == true) {
                            if (mCheckToBeUpdatedFileUnityListener != null) {
                                if (mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType) {
                                    mUpdateDialog.setProgress(1);
                                }
                                mCheckToBeUpdatedFileUnityListener.onCheck(mLatestListConfig.data, mPrevListConfig.data);
                            }
                        } else {
                            // GL-thread listener: it fills mDownloadList, and the chain waits for
                            // resumeOnCheckToBeUpdatedFileByGLThread.
                            if (mCheckToBeUpdatedFileByGLThreadListener != null) {
                                if (mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType) {
                                    mUpdateDialog.setProgress(1);
                                }
                                mCheckToBeUpdatedFileByGLThreadListener.onCheck(mLatestListConfig.data, mPrevListConfig.data, mDownloadList);
                            } else {
                                if (mCheckToBeUpdatedFileListener != null) {
                                    if (mLatestListConfig != null && mPrevListConfig != null) {
                                        SSLog.d(TAG, "mLatestListConfig != null && mPrevListConfig != null");
                                        if (mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType) {
                                            mUpdateDialog.setProgress(1);
                                        }
                                        mCheckToBeUpdatedFileListener.onCheck(mLatestListConfig.data, mPrevListConfig.data, mDownloadList);
                                    }

                                    // Event images are queued with deleteLocalFileIfInvalid set,
                                    // so a stale copy is replaced.
                                    if (mLatestVerConfig.eventList != null) {
                                        for (Event event : mLatestVerConfig.eventList) {
                                            if (
                                                    event.dialog.type == EventDialogType.Image &&
                                                            event.dialog.imageUrl != null &&
                                                            event.dialog.imageLocalPath != null &&
                                                            event.dialog.imageChecksum != null) {
                                                mDownloadList.addDownloadElement(
                                                        event.dialog.imageUrl,
                                                        event.dialog.imageChecksum,
                                                        event.dialog.imageLocalPath,
                                                        true
                                                );
                                            }
                                        }
                                    }
                                }
                                // Reached with or without the plain listener, so event images
                                // still download when no listener is set.
                                commandDispatcher(PatchState.StateCheckFileAndDownload);
                            }
                        }
                    }
                });

                break;

            case StateCheckFileAndDownload:
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        SSLog.d(TAG, String.format("download list cnt(%d)", mDownloadList.list.size()));

                        // Deletions run first, so a path that is both removed and downloaded ends
                        // up holding the new file.
                        for (String r : mDownloadList.listDelete) {
                            // 파일 삭제
                            SSLog.d(TAG, String.format("remove file(%s)", r));
                            mFileHelper.deleteFileInLocal(r);
                        }

                        changeProgressBarStatus(0, mDownloadList.list.size());
                        if (mDownloadStatusListener != null)
                            mDownloadStatusListener.onDownloadStatus(0, mDownloadList.list.size());

                        // Boost mode needs API 14 or higher; below that, the shared executor is
                        // used even if boost was requested.
                        final boolean useBoostMode = (mBoostDownloadMode == true && android.os.Build.VERSION.SDK_INT >= 14);
                        final ThreadPoolExecutor defExecutor;

                        if (useBoostMode == true)
                            defExecutor = new SSThreadExecutor();
                        else
                            defExecutor = SSNetworkThreadExecutor.inst();

                        for (DownloadElement de : mDownloadList.list) {

                            Boolean toDownload = true;
                            {
                                // A local file whose MD5 matches the expected hash counts as done
                                // without a download. A mismatch deletes the file first when
                                // allowed, and an empty hash result leads straight to a download.
                                String hash = mFileHelper.getMD5InLocal(de.localPath);
                                if (hash.length() > 0) {
                                    if (hash.toLowerCase().equals(de.hash.toLowerCase())) {
                                        toDownload = false;

                                        SSLog.d(TAG, String.format("already downloaded(%s,%s,%s)", de.url, de.localPath, de.hash));
                                        mDownloadList.downloadCnt++;

                                        changeProgressBarStatus(mDownloadList.downloadCnt, mDownloadList.list.size());
                                        if (mDownloadStatusListener != null)
                                            mDownloadStatusListener.onDownloadStatus(mDownloadList.downloadCnt, mDownloadList.list.size());

                                    } else {
                                        if (de.deleteLocalFileIfInvalid) {
                                            SSLog.d(TAG, String.format("old file. delete(%s,%s,%s)", de.url, de.localPath, de.hash));
                                            mFileHelper.deleteFileInLocal(de.localPath);
                                        }
                                    }
                                }
                            }

                            if (toDownload == true) {
                                final DownloadElement finalDE = de;

                                LiteFileDownloadManager dm = new LiteFileDownloadManager();
                                dm.setConfig(finalDE.url, LiteFileDownloadManager.TimeOutConnect, LiteFileDownloadManager.TimeOutRead);

                                dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
                                    @Override
                                    public void onComplete(int httpStatusCode, Boolean downloaded, Boolean timeout) {
                                        SSLog.d(TAG, "Result: " + httpStatusCode + " " + downloaded + " " + timeout + " " + String.format("download file (%s,%s,%s)", finalDE.url, finalDE.localPath, finalDE.hash));
                                        if (downloaded == true && httpStatusCode == 200) {
                                            // The file is written first and its MD5 checked
                                            // afterwards; a mismatch removes it, but it still
                                            // counts as finished.
                                            mFileHelper.writeFileToLocal(dm.getHttpByte(), finalDE.localPath);

                                            String hash = mFileHelper.getMD5InLocal(finalDE.localPath);
                                            if (hash.toLowerCase().equals(finalDE.hash.toLowerCase())) {
                                                // ok. do nothing
                                            } else {
                                                // delete!
                                                SSLog.d(TAG, String.format("download file but old. delete it (%s,%s,%s)", finalDE.url, finalDE.localPath, finalDE.hash));
                                                mFileHelper.deleteFileInLocal(finalDE.localPath);
                                            }
                                        }

                                        // Failed downloads are counted too, so the run ends once
                                        // every queued entry has reported, whatever the outcome.
                                        mDownloadList.downloadCnt++;

                                        changeProgressBarStatus(mDownloadList.downloadCnt, mDownloadList.list.size());
                                        if (mDownloadStatusListener != null)
                                            mDownloadStatusListener.onDownloadStatus(mDownloadList.downloadCnt, mDownloadList.list.size());


                                        // The last completion posts the executor shutdown to the
                                        // handler thread and moves to StateEnd.
                                        if (mDownloadList.downloadCnt >= mDownloadList.list.size()) {

                                            mHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (useBoostMode) {
                                                        defExecutor.shutdown();
                                                    }
                                                }
                                            });


                                            SSLog.d(TAG, "download finish");
                                            commandDispatcher(PatchState.StateEnd);
                                        }
                                    }
                                });

                                dm.execute(defExecutor);
                            }
                        }

                        // Covers runs that started no download: an empty list, or every file
                        // already up to date.
                        if (mDownloadList.downloadCnt >= mDownloadList.list.size()) {
                            SSLog.d(TAG, "download finish");
                            commandDispatcher(PatchState.StateEnd);
                        }

                    }
                });

                break;

            case StateEnd:
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Fallback for failed or skipped network steps: reload the cached config
                        // and then the cached list file.
                        if (mLatestVerConfig == null) {
                            String prevFile = mFileHelper.readTextFileFromLocal(VersionConfigLocalFileName);

                            if (prevFile.length() > 0) {
                                mLatestVerConfig = getVersionInfoFromJSon(prevFile);
                            }
                        }

                        if (mLatestVerConfig != null && mLatestListConfig == null) {
                            mLatestListConfig = new ListConfig();

                            String prevFile = readListDataFromFile(null);
                            if (prevFile.length() > 0) {
                                try {
                                    JSONObject jo = new JSONObject(prevFile);
                                    mLatestListConfig.ver = jo.optInt(ListConfig.FieldVersion, -1);
                                    mLatestListConfig.data = jo.optString(ListConfig.FieldData, "");
                                } catch (JSONException e) {
                                    SSLog.d(TAG, e.toString());
                                }
                            }
                        }

                        // Unless startable without version info, a missing config brings up a
                        // fatal dialog whose button calls requestKillProcess.
                        if (mStartableWithoutVersionInfo == false
                                && (mLatestVerConfig == null ||
                                (mLatestVerConfig.listDataUrl.length() > 0 && mLatestListConfig == null))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                            builder.setMessage(StringRes.getStrings(mApplication).fatal_failed_to_connect_to_server());
                            builder.setTitle(StringRes.getStrings(mApplication).fatal_dlg_title());
                            builder.setPositiveButton(StringRes.getStrings(mApplication).dlg_confirm(), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestKillProcess(mParentActivity);
                                }
                            });


                            SSWebLog.inst().addEventLog("patcher_error", "msg", "first_connection_failed");

                            builder.show();
                        } else {
                            // Completion path: logs start_app, sends the UBID, closes the splash,
                            // runs the default update and notice dialogs when enabled, then calls
                            // the completion listener. None of this runs when no config exists.
                            if (mLatestVerConfig != null) {
                                // send report
                                SSWebLog.inst().addEventLog("start_app");
                                SSWebLog.inst().sendUBID();
                                SSWebLog.inst().setActionLogCntPerOnce(1);

                                if (mUpdateDialog != null) {
                                    try {
                                        mUpdateDialog.dismiss();
                                    } catch (Exception e) {
                                        SSLog.e(TAG, "", e);
                                    }
                                    mUpdateDialog = null;
                                }

                                if (mProcessDefaultOnPatchComplete == true)
                                    processDefaultOnPatchComplete(mParentActivity);
                                if (mPatchCompleteListener != null)
                                    mPatchCompleteListener.onComplete();
                            }
                        }
                    }
                });

                break;

            case StateNone:
                break;

            default:
                break;
        }

        mCurrState = nextState;
    }

    // 최소 버전 정보 업데이트 체크후 처리
    public void processDefaultOnPatchComplete(Activity curActivity) {
        // Does nothing without a loaded version config.
        if (mLatestVerConfig != null) {
            String clientVerStr = "0.0";

            try {
                clientVerStr = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0).versionName;
            } catch (Exception e1) {
            }

            // setConfig has read the same version name into mLocalAppVersion ("1.0.3" as 1.03).
            final int clientVer = (int) (mLocalAppVersion * 1000);
            final int serverMinVer = (int) (mLatestVerConfig.appInfoVer * 1000);

            // Blocking update: the app is below the minimum and the update is forced or the list
            // is missing. The dismiss listener calls requestKillProcess, which also follows the
            // update button, because a button press dismisses the dialog.
            if (clientVer < serverMinVer && (mLatestVerConfig.appInfoforceUpdate || (mLatestVerConfig.listDataUrl.length() > 0 && mLatestListConfig == null))) {
                AlertDialog dlg = new AlertDialog.Builder(curActivity)
                        .setTitle(StringRes.getStrings(mApplication).notice_dlg_title())
                        .setMessage(mLatestVerConfig.appInfoNotice)
                        .setPositiveButton(StringRes.getStrings(mApplication).dlg_update(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SSWebLog.inst().addEventLog("patcher_update", "button", "ok");
                                moveToAppStore();
                            }
                        })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                SSWebLog.inst().addEventLog("patcher_update", "button", "cancel");
                            }
                        })
                        .create();

                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestKillProcess(curActivity);
                    }
                });

                dlg.show();
                shownPopup = true;
            } else {
                // Optional update: the app is below the minimum and the update is not forced; both
                // buttons just log and return.
                if (clientVer < serverMinVer && mLatestVerConfig.appInfoforceUpdate == false) {

                    new AlertDialog.Builder(curActivity)
                            .setTitle(StringRes.getStrings(mApplication).notice_dlg_title())
                            .setMessage(mLatestVerConfig.appInfoNotice)
                            .setPositiveButton(StringRes.getStrings(mApplication).dlg_update(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SSWebLog.inst().addEventLog("patcher_update", "button", "ok");
                                    moveToAppStore();
                                }
                            })
                            .setNegativeButton(StringRes.getStrings(mApplication).dlg_cancel(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SSWebLog.inst().addEventLog("patcher_update", "button", "cancel");
                                }
                            })
                            .setCancelable(true)
                            .show();
                    shownPopup = false;

                }

                // The general notice from the version config is shown in addition to any optional
                // update dialog.
                if (mLatestVerConfig.notice.length() > 0) {
                    new AlertDialog.Builder(curActivity)
                            .setTitle(StringRes.getStrings(mApplication).notice_dlg_title())
                            .setMessage(mLatestVerConfig.notice)
                            .setPositiveButton(StringRes.getStrings(mApplication).dlg_confirm(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    shownPopup = true;
                }

            }
        }
    }

    // mParentActivity 가 있으면 activity 를 종료하고 프로세스를 종료한다.
    // 없으면 백그라운드로 내려간 뒤 패키지를 재시작한다.
    public void requestKillProcess(Context context) {
        // With a parent activity: send its task to the back, finish it and kill this process.
        if (mParentActivity != null) {
            mParentActivity.moveTaskToBack(true);
            mParentActivity.finish();

            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // With no parent activity on API below 8, ask ActivityManager to restart the package.
            if (Build.VERSION.SDK_INT < 8) {
                ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
                am.restartPackage(mApplication.getPackageName());
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        mParentActivity.moveTaskToBack(true);

                        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
                        String name = mParentActivity.getApplicationInfo().processName;
                        while (true) {
                            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                            for (ActivityManager.RunningAppProcessInfo i : list) {
                                if (i.processName.equals(name)) {
                                    if (i.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                                        am.restartPackage(mApplication.getPackageName());
                                        break;
                                    } else {
                                        Thread.yield();
                                    }
                                    break;
                                }
                            }

                        }
                    }
                }, "Process Killer").start();
            }
        }
    }

    /**
     * Chooses a store launcher from substrings of mCmsId. indexOf > 0 requires the token to start
     * after the first character, so a cmsId that begins with a token falls through to the next
     * test.
     */
    public void moveToAppStore() {
        if (mCmsId.indexOf("tstore") > 0) {
            goTStore();
        } else if (mCmsId.indexOf("ozstore") > 0) {
            goOZStore();
        } else if (mCmsId.indexOf("googlemarket") > 0) {
            goGoogleMarket();
        } else if (mCmsId.indexOf("ssapps") > 0) {
            goSamsungStore();
        } else if (mCmsId.indexOf("amazon") > 0) {
            goAmazonStore();
        } else if (mCmsId.indexOf("nstore") > 0) {
            goNStore();
        } else {
            // When nothing matches, the only effect is an error event in the web log.
            SSWebLog.inst().addEventLog("patcher_error", "msg", "update_method_unsupported");
        }

    }

    /**
     * Like the other store launchers below, it adds FLAG_ACTIVITY_NEW_TASK because it starts from
     * the Application context, and it logs instead of throwing on failure.
     */
    private void goNStore() {
        try {
            if (mApplication != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.setData(Uri.parse("appstore://store?packageName=" + mApplication.getPackageName()));
                mApplication.startActivity(intent);
            }
        } catch (Exception e) {
            SSLog.d(TAG, String.format("goNStore exception occured : %s", e.getMessage()));
        }
    }

    private void goAmazonStore() {
        try {
            if (mApplication != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + mApplication.getPackageName() + "/ref=mas_pm_" + mApplication.getPackageName()));
                mApplication.startActivity(intent);
            }
        } catch (Exception e) {
            SSLog.d(TAG, String.format("goAmazonStore exception occured : %s", e.getMessage()));
        }
    }

    private void goSamsungStore() {
        try {

            if (mApplication != null) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("samsungapps://ProductDetail/" + mApplication.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mApplication.startActivity(intent);
            }
        } catch (Exception e) {
            SSLog.d(TAG, String.format("goSamsungStore exception occured : %s", e.getMessage()));
        }
    }

    private void goGoogleMarket() {
        try {
            if (mApplication != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // This launcher uses mAppStoreId, not the package name, as the listing id.
                intent.setData(Uri.parse("market://details?id=" + mAppStoreId));
                mApplication.startActivity(intent);
            }

        } catch (Exception e) {
            SSLog.d(TAG, String.format("goGoogleMarket exception occured : %s", e.getMessage()));
        }
    }

    private void goTStore() {
        try {
            // Every "OA" in mAppStoreId becomes "00" before the id goes into the keyword.
            String keyword = "PRODUCT_UPDATE/" + mAppStoreId.replaceAll("OA", "00") + "/0";

            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
            i.setAction("COLLAB_ACTION");
            i.putExtra("com.skt.skaf.COL.URI", keyword.getBytes());
            i.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
            mApplication.startActivity(i);
        } catch (Exception e) {
            SSLog.d(TAG, String.format("goTStore exception occured : %s", e.getMessage()));
        }
    }

    private void goOZStore() {
        try {
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setClassName("android.lgt.appstore", "android.lgt.appstore.ExternalUpdate");
            i.putExtra("PID", mAppStoreId);
            mApplication.startActivity(i);
        } catch (Exception e) {
            SSLog.d(TAG, String.format("goOZStore exception occured : %s", e.getMessage()));
        }
    }

    /**
     * Requires setApplication and a version URL; otherwise it only logs. Each start clears
     * shownPopup, makes a new DownloadList and enters StateBegin.
     */
    public void startPatch() {
        if (mApplication == null) {
            SSLog.d(TAG, "application not set");
        } else if (mVersionUrl == null) {
            SSLog.d(TAG, "url not set");
        } else {
            shownPopup = false;

            mDownloadList = new DownloadList();
            mFileHelper.setApplication(mApplication);
            mPatchStartTime = System.currentTimeMillis();
            commandDispatcher(PatchState.StateBegin);
        }
    }

    /**
     * Applies only to the horizontal splash bar, and also switches its message to the updating
     * text.
     */
    private void changeProgressBarStatus(int downloadFileIndex, int downloadTotalCount) {
        if (mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType) {
            mUpdateDialog.setMessage(StringRes.getStrings(mApplication).patcher_updating_now());
            mUpdateDialog.setMax(downloadTotalCount);
            mUpdateDialog.setProgress(downloadFileIndex);
        }
    }

    /**
     * Loads the cached config and list without any networking. Unlike StateEnd, it also reloads a
     * list whose data is empty, and it reads the list file as plain text without decryption.
     */
    public void loadLastestVerConfigsAndListConfigForSafe() {
        if (mLatestVerConfig == null) {
            String prevFile = mFileHelper.readTextFileFromLocal(VersionConfigLocalFileName);

            if (prevFile.length() > 0) {
                mLatestVerConfig = getVersionInfoFromJSon(prevFile);
            }
        }

        if (mLatestVerConfig != null
                && (mLatestListConfig == null || mLatestListConfig.data.length() == 0)) {
            mLatestListConfig = new ListConfig();

            String prevFile = mFileHelper.readTextFileFromLocal(mLatestVerConfig.listDataLocalPath);
            if (prevFile.length() > 0) {
                try {
                    JSONObject jo = new JSONObject(prevFile);
                    mLatestListConfig.ver = jo.optInt(ListConfig.FieldVersion, -1);
                    mLatestListConfig.data = jo.optString(ListConfig.FieldData, "");
                } catch (JSONException e) {
                    SSLog.d(TAG, e.toString());
                }
            }
        }
    }

    /**
     * True when the cached version config parses and the list file it names has content.
     */
    public boolean hasLatestDownloadedVersionConfigAndListData() {
        // return true if file exist in local
        boolean ret = false;

        String configTxt = mFileHelper.readTextFileFromLocal(VersionConfigLocalFileName);

        if (configTxt.length() > 0) {
            VersionConfig config = getVersionInfoFromJSon(configTxt);

            if (config != null) {
                String prevFile = mFileHelper.readTextFileFromLocal(config.listDataLocalPath);
                if (prevFile.length() > 0) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Seeds bundled config and list text only when no cached pair exists; existing cached data is
     * left as it is.
     */
    public void writeVersionConfigAndListDataForFirstWithoutNetwork(String versionText, String listDataText) {
        if (hasLatestDownloadedVersionConfigAndListData() == false) {
            FileHelper.inst().writeTextFileToLocal(versionText, VersionConfigLocalFileName);

            VersionConfig config = getVersionInfoFromJSon(versionText);

            // The list path comes from the config text written just above.
            FileHelper.inst().writeTextFileToLocal(listDataText, config.listDataLocalPath);
        }
    }

    /**
     * Read when StateCheckFileAndDownload starts.
     */
    public void setBoostDownloadMode(boolean boostMode) {
        mBoostDownloadMode = boostMode;
    }

    public void setOnCheckToBeUpdatedFileUnityListener(OnCheckToBeUpdatedFileUnityListener l) {
        mCheckToBeUpdatedFileUnityListener = l;
    }

    /**
     * Read in StateDiffList; set it before startPatch reaches that step.
     */
    public void setUnityMode(boolean b) {
        mUnityMode = b;
    }

    /**
     * Null until startPatch; the GL-thread listener fills this list before the host resumes the
     * chain.
     */
    public DownloadList getDownloadList() {
        return mDownloadList;
    }
}
