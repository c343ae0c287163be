/*
 * Connects the game to the SSPatcher update engine. The host first sets the activity, application,
 * queue and mode. initPatcher then posts a message to mHandler, which configures SSPatcher,
 * registers the listeners and starts the patch. Each patcher callback is moved onto the game's
 * queue through mQueueMessage and goes to the Unity handler or to the native methods, depending on
 * mUnityMode when it runs. The non-Unity file filter adds the url/checksum entries returned by
 * native code to the download list, then sends ResumePatcher so the patcher continues its check.
 * Helpers turn download URLs into flattened local file names and compute MD5 digests.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSGamePatcher {
    static public interface SSGamePatcherQueueMessage extends CommonGLQueueMessage {} 	//일단 아무 역할 안함.
    /**
     * Unity-side counterpart of the native callbacks below; each static wrapper drops the call
     * when no handler has been set.
     */
    static public interface SSGamePatcherUnityHandler {
        public void onUnityCheckToBeUpdatedFileUnity(String jsonData);
        public void onUnityEventPopupClosed(boolean willBeLaunchOtherApp);
        public void onUnityPatchComplete();
        public void onUnityNotiDownloadStatus(int currCnt, int totalCnt);
        public void onUnityFirstTimeAppInstall();
    }

    static final String WebLogUrl = "http://weblog.gamecdn.example/q.php";
    static final String VersionUrl = "gamecdn.example/version";
    static final String VersionUrlFS = "gamecdn.example/app/version";	//예외상황
    static Activity mAct = null;
    static Application mApp = null;
    /**
     * Runs callbacks on the game's own thread; the listeners in initPatcherInternal dereference it
     * without a null check, so it must be set before initPatcher.
     */
    static CommonGLQueueMessage mQueueMessage;

    static String mCmsId = "";
    static String mAppId = "";
    /**
     * Chooses the version host in initPatcherInternal: "fs" selects VersionUrlFS, and any other
     * value is put in front of VersionUrl with a dot between them.
     */
    static String mDnsPrefix = "";  // fs의 경우는 예외상황이다.
    static boolean mUnityMode = false;
    static public void setActivity(Activity act) {mAct = act;}
    static public void setApplication(Application app) {mApp = app;}
    static public void setQueueMessage(CommonGLQueueMessage q) {mQueueMessage = q;}
    /**
     * The mode is also passed to SSPatcher; the callbacks read mUnityMode when their Runnable
     * runs, not when the listener is registered.
     */
    static public void setUnityMode(boolean b){ mUnityMode = b; SSPatcher.inst().setUnityMode(b);}
    static SSGamePatcherUnityHandler mUnityHandler = null;
    static public void setUnityHandler(SSGamePatcherUnityHandler h){ mUnityHandler = h; }
    static public void onUnityCheckToBeUpdatedFileUnity(String jsonData){ if(mUnityHandler != null){mUnityHandler.onUnityCheckToBeUpdatedFileUnity(jsonData);} }
    static public void onUnityEventPopupClosed(boolean willBeLaunchOtherApp){ if(mUnityHandler != null){mUnityHandler.onUnityEventPopupClosed(willBeLaunchOtherApp);} }
    static public void onUnityPatchComplete(){ if(mUnityHandler != null){mUnityHandler.onUnityPatchComplete();} }
    static public void onUnityNotiDownloadStatus(int currCnt, int totalCnt){ if(mUnityHandler != null){mUnityHandler.onUnityNotiDownloadStatus(currCnt,totalCnt);} }
    static public void onUnityFirstTimeAppInstall(){ if(mUnityHandler != null){mUnityHandler.onUnityFirstTimeAppInstall();} }
    /**
     * Implemented in native code and used instead of the Unity handler whenever mUnityMode is
     * false.
     */
    static public native void onPatchComplete();
    static public native void onFirstTimeAppInstall();
    /**
     * Its result is parsed as a JSON array of objects with url and checksum fields; null or an
     * empty string adds nothing to the download list.
     */
    static public native String onCheckToBeUpdatedFile(String jsonData);
    static public native void onNotiDownloadStatus(int currCnt, int totalCnt);
    static public native void onEventPopupClosed(boolean willBeLaunchOtherApp);

    public static String convertUrlToLocalPath(String url){
        String s = "";
        if(url.length() > 0){
            Uri uri = Uri.parse(url);
            s = uri.getPath().substring(1).replace("/", "_");
        }
        return s;
    }

    /**
     * Runs on mHandler's thread when InitPatcher is handled, so mAct, mApp, mCmsId, mAppId and
     * mDnsPrefix must already be set. It registers every listener first and calls startPatch last,
     * so the listeners are in place when patching begins.
     */
    static public void initPatcherInternal(){
        SSWebLog.inst().setServerUrl(WebLogUrl);

        SSPatcher patcher = SSPatcher.inst();
        patcher.setParentActivity(mAct);
        patcher.setApplication(mApp);
        if("fs".equals(mDnsPrefix)){    //예외처리
            patcher.setConfig("https://" + VersionUrlFS, mCmsId, mAppId);
        } else {
            patcher.setConfig("https://"+ mDnsPrefix + "." + VersionUrl, mCmsId, mAppId);
        }
        patcher.setShowSplashWindow(false);

        // 업데이트 떨어질 파일 검사(유니티만)
        patcher.setOnCheckToBeUpdatedFileUnityListener(new SSPatcher.OnCheckToBeUpdatedFileUnityListener() {
            @Override
            public boolean onCheck(String jsonData, String prevJsonData) {
                final String fJsonData = jsonData;
                mQueueMessage.run(new Runnable() {
                    public void run() {
                        SSGamePatcher.onUnityCheckToBeUpdatedFileUnity(fJsonData);
                    }
                });
                return true;
            }
        });

        // 업데이트 떨어질 파일 검사(유니티 제외) - 실행멈춤(조건성공시)
        patcher.setOnCheckToBeUpdatedFileByGLThreadListener(new SSPatcher.OnCheckToBeUpdatedFileByGLThreadListener() {
            @Override
            public boolean onCheck(String jsonData, String prevJsonData, SSPatcher.DownloadList listToUpdate) {
                final String fJsonData = jsonData;
                final SSPatcher.DownloadList fListToUpdate = listToUpdate;
                mQueueMessage.run(new Runnable() {
                    public void run() {
                        // Native code decides which files to fetch; each object in the returned
                        // array is added with its URL, checksum and the flattened local path.
                        String jsonToFiltered = SSGamePatcher.onCheckToBeUpdatedFile(fJsonData);
                        if (jsonToFiltered != null && jsonToFiltered.length() > 0) {
                            try {
                                JSONArray jaRoot = new JSONArray(jsonToFiltered);
                                for (int i = 0; i < jaRoot.length(); i++) {
                                    JSONObject joElement = jaRoot.getJSONObject(i);
                                    if (joElement != null) {
                                        String url = joElement.optString("url");
                                        String checksum = joElement.optString("checksum");
                                        String localPath = convertUrlToLocalPath(url);
                                        fListToUpdate.addDownloadElement(url, checksum, localPath, true);
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse error keeps the entries added before it and still falls
                                // through to the resume message.
                                e.printStackTrace();
                            }
                        }
                        // Sent on every path, including null, empty or invalid JSON, so the resume
                        // call always follows and runs on mHandler's thread rather than the game
                        // queue.
                        mHandler.sendEmptyMessage(Msg.ResumePatcher.ordinal());
                    }
                });
                return true;
            }
        });

        patcher.setOnDownloadStatusListener(new SSPatcher.OnDownloadStatusListener() {
            public void onDownloadStatus(int downloadFileIndex, int downloadTotalCount) {
                final int curr = downloadFileIndex;
                final int total = downloadTotalCount;
                mQueueMessage.run(new Runnable() {
                    public void run() {
                        if(mUnityMode){
                            SSGamePatcher.onUnityNotiDownloadStatus(curr, total);
                        } else {
                            SSGamePatcher.onNotiDownloadStatus(curr, total);
                        }
                    }
                });
            }
        });
        // Shared listener, also called by the replacement listener that showEventsInternal
        // installs.
        patcher.setOnEventPopupClosedListener(mPopupClosedToGame);
        patcher.setOnPatchCompleteListener(new SSPatcher.OnPatchCompleteListener() {
            public void onComplete() {
                // Before telling the game, sets the web-log batch size from the version config and
                // sends the queued logs.
                SSWebLog.inst().setActionLogCntPerOnce(SSPatcher.inst().getVersionConfig().appInfoActionLogCntPerOnce);
                SSWebLog.inst().sendLogToServer();
                mQueueMessage.run(new Runnable() {
                    public void run() {
                        if(mUnityMode){
                            SSGamePatcher.onUnityPatchComplete();
                        } else {
                            SSGamePatcher.onPatchComplete();
                        }
                    }
                });
            }
        });
        patcher.setOnFirstTimeAppInstallListener(new SSPatcher.OnFirstTimeAppInstallListener() {
            public void onFirstTime() {
                mQueueMessage.run(new Runnable() {
                    public void run() {
                        if(mUnityMode){
                            SSGamePatcher.onUnityFirstTimeAppInstall();
                        } else {
                            SSGamePatcher.onFirstTimeAppInstall();
                        }
                    }
                });
            }
        });

        patcher.startPatch();
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that loads
     * this class; all three Msg cases run on that thread.
     */
    static Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            // what holds a Msg ordinal sent from this class; a value outside Msg's range would
            // throw ArrayIndexOutOfBoundsException.
            Msg m = Msg.values()[msg.what];
            switch(m)
            {
                case InitPatcher:
                    initPatcherInternal();
                    break;
                case ResumePatcher:
                    SSPatcher.inst().resumeOnCheckToBeUpdatedFileByGLThread();
                    break;
                case ShowEvents:
                    showEventsInternal();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only stores the ids and defers setup to mHandler; the fields are read later, when the
     * InitPatcher message is handled.
     */
    static public void initPatcher(String cmsId, String appId, String dnsPrefix){
        mCmsId = cmsId;
        mAppId = appId;
        mDnsPrefix = dnsPrefix;
        mHandler.sendEmptyMessage(Msg.InitPatcher.ordinal());
    }

    /**
     * These three helpers map the URL exactly as the download entries do, so they look up the same
     * flattened name that was passed to addDownloadElement.
     */
    static public boolean isPatchFileExist(String url){
        String path = convertUrlToLocalPath(url);
        return FileHelper.inst().checkFileExistInLocal(path);
    }
    static public String getPatchFilePath(String url){
        String path = convertUrlToLocalPath(url);
        return FileHelper.inst().convertToLocalFilePath(path);
    }
    static public String getTextDataFromUrl(String url){
        String path = convertUrlToLocalPath(url);
        return FileHelper.inst().readTextFileFromLocal(path);
    }
    static public String getListConfig(){
        return SSPatcher.inst().getListConfig().data;
    }

    /**
     * Lays a full-screen RelativeLayout over the activity's content FrameLayout and lets
     * checkEvents fill it; when checkEvents returns false, the overlay is removed at once.
     */
    static public void showEventsInternal(){
        View v = mAct.getWindow().getDecorView().findViewById(android.R.id.content);
        final FrameLayout fl = (FrameLayout)v;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final RelativeLayout rl = new RelativeLayout(mAct);
        rl.setLayoutParams(lp);
        fl.addView(rl);
        if (SSPatcher.inst().checkEvents(rl)) {
            // This replaces the listener set in initPatcherInternal, so it also tells the game
            // that the popup closed.
            SSPatcher.inst().setOnEventPopupClosedListener(new SSPatcher.OnEventPopupClosedListener() {
                public void onClosed(boolean willBeLaunchOtherApp) {
                    // Removes the overlay captured from this call before forwarding the close to
                    // the game.
                    fl.removeView(rl);
                    mPopupClosedToGame.onClosed(willBeLaunchOtherApp);
                }
            });
        }
        else {
            fl.removeView(rl);
        }
    }

    // Tells the game (or the Unity host) that an event popup closed.
    private static final SSPatcher.OnEventPopupClosedListener mPopupClosedToGame = new SSPatcher.OnEventPopupClosedListener() {
            public void onClosed(boolean willBeLaunchOtherApp) {
                final boolean otherApp = willBeLaunchOtherApp;
                mQueueMessage.run(new Runnable() {
                    public void run() {
                        if(mUnityMode){
                            SSGamePatcher.onUnityEventPopupClosed(otherApp);
                        } else {
                            SSGamePatcher.onEventPopupClosed(otherApp);
                        }
                    }
                });
            }
        };

    /**
     * Posted rather than called directly so the view work runs on mHandler's thread.
     */
    static public void showEvents(){
        mHandler.sendEmptyMessage(Msg.ShowEvents.ordinal());
    }

    /**
     * Reads the file in 8 KB chunks through DigestInputStream, which updates md as it reads. The
     * digest is printed as 32 lowercase hex digits: BigInteger(1, ...) keeps it positive and %032x
     * restores leading zero bytes, so a digest starting 0x00 0x0f still begins 000f. Returns an
     * empty string if the path is not a readable regular file or any step throws.
     */
    static public String calcMD5(String path){
        String ret = "";
        File file = new File(path);
        if (file.exists() && file.canRead() && file.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(path);
                MessageDigest md = MessageDigest.getInstance("MD5");

                DigestInputStream dis = new DigestInputStream(fis, md);

                byte[] buffer = new byte[8192];
                while (dis.read(buffer) != -1) {}

                byte[] result = md.digest();
                ret = String.format("%032x", new BigInteger(1, result));
            } catch (Exception e) {
                // 빈 스트링 반환
            } finally {
                try { if (fis != null) { fis.close(); } } catch (Exception e) {}
            }
        }
        return ret;
    }
    /**
     * Handler message ids, sent and decoded by ordinal.
     */
    enum Msg {InitPatcher, ResumePatcher, ShowEvents }

    /**
     * Same filtering as the non-Unity listener, but for JSON supplied from outside and added to
     * SSPatcher's own download list. It runs on the game queue and always ends by posting
     * ResumePatcher, even for null or empty input.
     */
    static public void resumeCheckToBeUpdatedFile(String jsonToBeFiltered){
        final String fJsonToBeFiltered = jsonToBeFiltered;
        mQueueMessage.run(new Runnable() {
            public void run() {
                if(fJsonToBeFiltered != null && fJsonToBeFiltered.length() > 0){
                    try{
                        SSPatcher.DownloadList dl = SSPatcher.inst().getDownloadList();
                        JSONArray jaRoot = new JSONArray(fJsonToBeFiltered);
                        for(int i = 0; i < jaRoot.length(); i++){
                            JSONObject joElement = jaRoot.getJSONObject(i);
                            if(joElement != null){
                                String url = joElement.optString("url");
                                String checksum = joElement.optString("checksum");
                                String localPath = convertUrlToLocalPath(url);
                                dl.addDownloadElement(url, checksum, localPath, true);
                            }
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
                mHandler.sendEmptyMessage(Msg.ResumePatcher.ordinal());
            }
        });
    }
}
