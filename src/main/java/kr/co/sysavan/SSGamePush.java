/*
 * Wraps SSPush around a stored Application, so setApplication must come first because every call
 * passes mApp. initPush configures the launch class, name, icon and registration, and turns badges
 * on.
 */
package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.sspush.SSPush;

public class SSGamePush {
    static Application mApp = null;
    public static void setApplication(Application app){mApp = app;}
    static public void initPush(String launchClsName, String appName, int iconId, String cmsId)
    {
        SSPush.setIntentClass(mApp, launchClsName);
        SSPush.setAppName(mApp, appName);
        SSPush.setIconResVal(mApp, iconId);
        SSPush.initPush(mApp, "YOUR_PUSH_SENDER_ID", cmsId);
        SSPush.setBadgeEnabled(mApp, true);
    }
    static public void setBadgeCnt(int badgeCnt){
        SSPush.setBadgeCount(mApp, badgeCnt);
    }

    /**
     * Neither method reruns initPush; each only changes the pause flag passed to setPausePushNoti.
     */
    static public void registerPush(){ SSPush.setPausePushNoti(mApp, false); }
    static public void unregisterPush(){ SSPush.setPausePushNoti(mApp, true); }
}
