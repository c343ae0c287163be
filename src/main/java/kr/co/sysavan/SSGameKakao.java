/*
 * Bridges a native game layer to the Kakao SDK and its leaderboard API. Native code calls request
 * with a protocol ordinal and a JSON params string; the message is posted to mHandler, which
 * parses the params, makes the SDK call for that protocol and attaches a response handler. Each
 * response goes through callKakaoResponse, which queues a Runnable on the CommonGLQueueMessage,
 * turns id fields into strings in fixKTJson and passes the result to the native
 * onSSGameKakaoResponse. Shared static state includes the activity, the SDK instances, an
 * encrypted cache of responses per protocol, and heart-regeneration values advanced by a
 * one-second timer. setActivity must run before init, because init hands mAct to KakaoManager, and
 * setQueueMessage must run before any response arrives.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoLeaderboard;
import com.kakao.api.KakaoResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.KakaoManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSGameKakao {

    /**
     * Activity passed to the SDK calls and queried by isAvailableKakao.
     */
    static Activity mAct = null;
    static Kakao mKakao = null;
    static KakaoLeaderboard mKakaoLeaderBoard = null;
    /**
     * Queue on which every response Runnable is run; both callKakaoResponse forms dereference it.
     */
    private static CommonGLQueueMessage mQueueMessage = null;
    /**
     * Cache keyed by protocol ordinal that holds the last response of each request using
     * CommonHandler, stored encrypted by setEncryptVal and read back through getInfo.
     */
    private static Hashtable<Integer, Object> mInfo = new Hashtable<Integer, Object>();

    /**
     * Guards Login and CleanLogin against overlapping logins; it is set when a login starts and
     * cleared in both callbacks of LoginCommonHandler.
     */
    static boolean mProgressLogin = false;

    /**
     * Clock in the server's units: it is set from server_time on each LBLoadGameMe response and
     * increased by one on each tick of the heart timer, and getCurrTime returns it.
     */
    static double mCurrentTime = 0;
    static SSGameKakaoHeartInfo mHeartInfo = new SSGameKakaoHeartInfo();
    private static CountDownTimer mTimerUpdateHeartInfo = null;
    static CountDownTimer mTimerUpdateAllInfo = null;

    /**
     * Seed used by SimpleCrypto both to encrypt and to decrypt mInfo values, so getInfo can only
     * decode what setEncryptVal stored with this same seed.
     */
    private static String mDefaultSeed = "seed_placeholder";

    public static void setActivity(Activity act)
    {
        mAct = act;
    }

    public static void setQueueMessage(CommonGLQueueMessage q)
    {
        mQueueMessage = q;
    }

    /**
     * Stores the credentials in KakaoManager, then fetches the Kakao instance bound to mAct and
     * the leaderboard singleton; most request paths use mKakao and mKakaoLeaderBoard without a
     * null check.
     */
    public static void init(String clientId, String clientSecret, String redirectUri)
    {
        KakaoManager.setInfo(clientId, clientSecret, redirectUri);
        mKakao = KakaoManager.getKakao(mAct);
        mKakaoLeaderBoard = KakaoLeaderboard.getInstance();
    }

    public static void initCompleted()
    {
        // Posts to mInitCompletedHandler, so the refresh timer is built on that handler's looper
        // thread rather than on the caller's thread.
        mInitCompletedHandler.sendEmptyMessage(0);
    }

    static boolean mInitCompleteFirstTime = true;
    static Handler mInitCompletedHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            // Lasts 86,400,000 ms, which is 24 hours, and ticks every 10 minutes, giving at most
            // 144 refreshes. CountDownTimer calls onTick at once on start, and the flag skips that
            // first call. Each later tick reloads game info, me, friends, messages and the
            // leaderboard.
            mTimerUpdateAllInfo = new CountDownTimer(86400000, 10*60*1000) {
                public void onTick(long millisUntilFinished) {
                    if (mInitCompleteFirstTime) {
                        mInitCompleteFirstTime = false;
                    } else {
                        // 게임 상태 정보 갱신.
                        request(SSGameKakaoProtocol.PT.LBLoadGameInfo.ordinal(), null);
                        request(SSGameKakaoProtocol.PT.LBLoadGameMe.ordinal(), null);
                        request(SSGameKakaoProtocol.PT.LBLoadGameFriends.ordinal(), null);
                        request(SSGameKakaoProtocol.PT.LBLoadGameMessages.ordinal(), null);
                        request(SSGameKakaoProtocol.PT.LBLoadLeaderBoard.ordinal(), null);
                    }
                }

                public void onFinish() {
                }
            };
            mTimerUpdateAllInfo.start();
        }
    };

    public static String getAccToken()
    {
        return KakaoManager.getAccToken();
    }

    public static String getExcuteUri() {
        Uri u = mKakao.getExcuteUri();
        // Returns an empty string instead of null when the SDK has no execute URI.
        return u != null? u.toString() : "";
    }

    public static String getSdkVer() {
        return "1.2.5";
    }

    public static boolean isLoggedIn()
    {
        return mKakao != null && mKakao.hasTokens();
    }

    public static boolean isAvailableKakao()
    {
        Uri kakaoLinkTestUri = Uri.parse("kakaolink://sendurl");
        Intent intent = new Intent(Intent.ACTION_SEND, kakaoLinkTestUri);
        List<ResolveInfo> list = mAct.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(list != null && list.size() > 0){
            return true;
        } else {
            return false;
        }
    }

    public static void setEncryptVal(int k, Object v, Hashtable<Integer, Object> info)
    {
        String eValue = "";
        try {
            // v.toString() is evaluated inside the try, so a null v is caught here like an
            // encryption failure; in both cases the stack trace is printed and an empty string is
            // stored under k.
            eValue = SimpleCrypto.encrypt(mDefaultSeed, v.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        info.put(k, eValue);
    }

    public static String getDecryptVal(int k, Hashtable<Integer, Object> info)
    {
        // Returns "" when k is absent or decryption throws, so callers cannot tell a missing entry
        // from a failed one.
        String ret = "";
        Object obj = info.get(k);
        if (obj != null) {
            String eValue = obj.toString();
            try {
                ret = SimpleCrypto.decrypt(mDefaultSeed, eValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    // long 형 문제
    private static JSONObject fixKTJson(int pt, JSONObject resData)
    {
        // Rewrites id fields of the listed protocols in place, replacing each with the string form
        // of its value so the native side receives JSON strings, not numbers; for example, user_id
        // 88123456789 becomes "88123456789". Protocols without a case are returned untouched.
        // getJSONArray throws when a key is missing, and the empty catch then ends the rewriting,
        // so a partly converted object is returned. A pt outside the enum range throws from
        // values()[pt].
        SSGameKakaoProtocol.PT ktPT = SSGameKakaoProtocol.PT.values()[pt];
        try {
            switch (ktPT) {
                case LocalUser:
                {
                    resData.put("user_id", resData.get("user_id").toString());
                }
                break;
                case Friends:
                {
                    JSONArray jaAppFriend = resData.getJSONArray("app_friends_info");
                    if (jaAppFriend != null) {
                        for (int i = 0; i < jaAppFriend.length(); i++) {
                            JSONObject joInfo = jaAppFriend.getJSONObject(i);
                            if (joInfo != null) {
                                joInfo.put("user_id", joInfo.get("user_id").toString());
                            }
                        }
                    }
                    // If app_friends_info is missing, the exception above skips this friends_info
                    // pass as well.
                    JSONArray jaFriend = resData.getJSONArray("friends_info");
                    if (jaFriend != null) {
                        for (int i = 0; i < jaFriend.length(); i++) {
                            JSONObject joInfo = jaFriend.getJSONObject(i);
                            if (joInfo != null) {
                                joInfo.put("user_id", joInfo.get("user_id").toString());
                            }
                        }
                    }
                }
                break;
                case LBLoadGameMe:
                {
                    resData.put("user_id", resData.get("user_id").toString());
                }
                break;
                case LBLoadGameFriends:
                {
                    JSONArray jaAppFriend = resData.getJSONArray("app_friends");
                    if (jaAppFriend != null) {
                        for (int i = 0; i < jaAppFriend.length(); i++) {
                            JSONObject joInfo = jaAppFriend.getJSONObject(i);
                            if (joInfo != null) {
                                joInfo.put("user_id", joInfo.get("user_id").toString());
                                // The value is read in its string form and parsed as a double, so
                                // both a number and a numeric string end up as a JSON number. A
                                // non-numeric string throws NumberFormatException, which the
                                // JSONException catch does not handle.
                                joInfo.put("last_message_sent_at", Double.parseDouble(joInfo.get("last_message_sent_at").toString()));
                            }
                        }
                    }
                    JSONArray jaFriend = resData.getJSONArray("friends");
                    if (jaFriend != null) {
                        for (int i = 0; i < jaFriend.length(); i++) {
                            JSONObject joInfo = jaFriend.getJSONObject(i);
                            if (joInfo != null) {
                                joInfo.put("user_id", joInfo.get("user_id").toString());
                            }
                        }
                    }
                }
                break;
                case LBLoadLeaderBoard:
                {
                    JSONArray jaAppFriend = resData.getJSONArray("app_friends");
                    if (jaAppFriend != null) {
                        for (int i = 0; i < jaAppFriend.length(); i++) {
                            JSONObject joInfo = jaAppFriend.getJSONObject(i);
                            if (joInfo != null) {
                                joInfo.put("user_id", joInfo.get("user_id").toString());
                            }
                        }
                    }
                }
                break;
                case LBSendGameMessage:
                {
                    // LBSendGameMessage and LBSendInviteMessage both have receiver_id at the top
                    // level of the response rather than inside an array.
                    resData.put("receiver_id", resData.get("receiver_id").toString());
                }
                break;
                case LBLoadGameMessages:
                {
                    // Each message carries two id fields, message_id and sender_id, and both are
                    // converted.
                    JSONArray jaMsgs = resData.getJSONArray("messages");
                    if (jaMsgs != null) {
                        for (int i = 0; i < jaMsgs.length(); i++) {
                            JSONObject joInfo = jaMsgs.getJSONObject(i);
                            if (joInfo != null) {
                                joInfo.put("message_id", joInfo.get("message_id").toString());
                                joInfo.put("sender_id", joInfo.get("sender_id").toString());
                            }
                        }
                    }
                }
                break;
                case LBSendInviteMessage:
                {
                    resData.put("receiver_id", resData.get("receiver_id").toString());
                }
                break;
            }
        } catch (JSONException e) {
        }

        return resData;
    }

    private static void callKakaoResponse(final int pt, final JSONObject resData)
    {
        // Delivery is handed to mQueueMessage, so the native callback runs wherever that queue
        // executes its Runnables, not on the SDK callback thread.
        mQueueMessage.run(new Runnable() {
            public void run() {
                boolean succ = false;
                if (resData != null) {
                    // Success comes from the body's status field, which defaults to ERROR (-500)
                    // when absent. For example, {"status":0} gives succ true and message "", while
                    // {"status":-10,"message":"x"} gives false with message "x".
                    int status = resData.optInt("status", SSGameKakaoErrorCode.ERROR);
                    if (status == SSGameKakaoErrorCode.SUCCESS)
                        succ = true;
                    String message = "";
                    if (status != SSGameKakaoErrorCode.SUCCESS)
                        message = resData.optString("message", "");

                    // ktPT별 long 형 데이터 문제 수정
                    JSONObject rData = fixKTJson(pt, resData);
                    onSSGameKakaoResponse(pt, succ, status, message, rData.toString());
                } else {
                    // A null response is reported as a failure with the ERROR code and empty
                    // message and data.
                    onSSGameKakaoResponse(pt, false, SSGameKakaoErrorCode.ERROR, "", "");
                }
            }
        });
    }

    /**
     * Unlike the two-argument form, the caller supplies the success flag and error code instead of
     * the status field, and there is no separate branch for a null resData.
     */
    static void callKakaoResponse(final int pt, final boolean succ, final int errCode, final String errMsg, final JSONObject resData)
    {
        mQueueMessage.run(new Runnable() {
            public void run() {
                // ktPT별 long 형 데이터 문제 수정
                JSONObject rData = fixKTJson(pt, resData);
                onSSGameKakaoResponse(pt, succ, errCode, errMsg, rData.toString());
            }
        });
    }

    /**
     * Shared by Login, CleanLogin and onKakaoActivityResult. Both callbacks report under the Login
     * ordinal, even for CleanLogin, and clear mProgressLogin after queuing the response so that a
     * new login can start.
     */
    static KakaoResponseHandler LoginCommonHandler = new KakaoResponseHandler(mAct)
    {
        @Override
        protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            // 작업 성공 후 다음 작업을 한다.
            // 콜백은 여기서
            callKakaoResponse(SSGameKakaoProtocol.PT.Login.ordinal(), true, SSGameKakaoErrorCode.SUCCESS, "", result);
            mProgressLogin = false;
        }

        @Override
        protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
            // 에러의 경우 에러를 처리한다. 콜백을 넣을수만은 없으니...
            callKakaoResponse(SSGameKakaoProtocol.PT.Login.ordinal(), false, kakaoStatus, "", result);
            mProgressLogin = false;
        }
    };

    public static void onKakaoResume()
    {
    }

    public static void onKakaoActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // Passes activity results to the SDK with LoginCommonHandler, so a login finished through
        // another activity reports as Login.
        if (mKakao != null) {
            mKakao.onActivityResult(requestCode, resultCode, intent, mAct, LoginCommonHandler);
        }
    }

    static void startKTTimer()
    {
        // Cancelling first keeps only one heart timer ticking; this method runs again on every
        // LBLoadGameMe response.
        stopKTTimer();

        int oneSec = 1000;
        mTimerUpdateHeartInfo = new CountDownTimer(86400000, oneSec) {
            public void onTick(long millisUntilFinished) {
                mCurrentTime++;
                // Example: with duration 300 and a start of 1000, left reaches 0 at clientTime
                // 1300. At 1301 left is -1, so one heart is added, LBLoadGameMe is requested, and
                // the start moves to 1300 if the count is still below the rechargeable cap.
                if (mHeartInfo.currHeart < mHeartInfo.rechargeableHeart) {
                    mHeartInfo.clientTime++;
                    mHeartInfo.heartRegenLeftTime = (int)(mHeartInfo.heartRegenDuration - (mHeartInfo.clientTime - mHeartInfo.heartRegenStartTime));
                    if (mHeartInfo.heartRegenLeftTime < 0) {
                        // 서버 heart 와 싱크를 맞춰준다.
                        mHeartInfo.currHeart++;
                        // The LBLoadGameMe response overwrites currHeart and the times and
                        // restarts this timer, so the local increment only lasts until the server
                        // answers.
                        request(SSGameKakaoProtocol.PT.LBLoadGameMe.ordinal(), null);
                        if (mHeartInfo.currHeart < mHeartInfo.rechargeableHeart) {
                            mHeartInfo.heartRegenStartTime += mHeartInfo.heartRegenDuration;
                        } else {
                            // 충전이 다 된 상태
                            mHeartInfo.heartRegenStartTime = 0;
                        }
                    }
                } else {
                    // 충전이 다 된 상태
                    mHeartInfo.heartRegenStartTime = 0;
                }
            }

            public void onFinish() {
            }
        };
        mTimerUpdateHeartInfo.start();
    }

    private static void stopKTTimer()
    {
        if (mTimerUpdateHeartInfo != null) {
            mTimerUpdateHeartInfo.cancel();
            mTimerUpdateHeartInfo = null;
        }
    }

    /**
     * Codes compared with the response status field; callKakaoResponse treats only SUCCESS as
     * success and uses ERROR for a missing status or a null response.
     */
    static class SSGameKakaoErrorCode {
        public static final int SUCCESS                             = 0;
        public static final int SUCCESS_NOT_VERIFIED                = 10;
        public static final int NOT_SUPPORTED_IN_GUEST_MODE         = 8;

        public static final int ERROR                               = -500;
        public static final int INSUFFICIENT_PERMISSION             = -100;
        public static final int INVALID_PUSH_TOKEN                  = -200;
        public static final int NOT_FOUND                           = -10;
        public static final int DEACTIVATED_USER                    = -11;
        public static final int INVALID_REQUEST                     = -12;
        public static final int UNREGISTERD_USER                    = -13;
        public static final int UNSUPPORTED_DEVICE                  = -14;
        public static final int CHAT_NOT_FOUND                      = -15;
        public static final int MESSAGE_BLOCK_USER                  = -16;
        public static final int INVITE_MESSAGE_BLOCKED              = -17;
        public static final int EXCEED_INVITE_CHAT_LIMIT            = -31;
        public static final int EXCEED_INVITE_CHAT_LIMIT_PER_ONEDAY = -32;
        public static final int LOWER_AGE_LIMIT                     = -451;
        public static final int UNDER_MAINTENANCE                   = -9798;

        public static final int KAServerErrorInvaildGrant           = -400;
        public static final int KAServerErrorNotAuthorized          = -1000;
    }

    static class SSGameKakaoProtocol {
        /**
         * The ordinals are the protocol ids shared with native code through request, getInfo and
         * the callbacks, so inserting or reordering constants changes every id after that point.
         * None is ordinal 0 and has no case in mHandler, so a request for it does nothing.
         */
        public enum PT {
            None,
            Login, CleanLogin, Logout, Unregister,
            PostStory, SendPaymentInfo,
            LocalUser, Friends,
            SendMessage,
            SendInviteLinkMessage,

            LBLoadGameInfo,
            LBLoadGameMe,
            LBLoadGameFriends,
            LBLoadLeaderBoard,
            LBUpdateResult,
            LBUpdateMe,
            LBSendGameMessage,
            LBLoadGameMessages,
            LBAcceptMessage,
            LBAcceptAllMessages,
            LBUseHeart,
            LBMessageBlock,
            LBSendInviteMessage,
            LBDeleteMe,
        }
    }

    public interface SSGameKakaoQueueMessage extends CommonGLQueueMessage
    {

    }

    static ArrayList<Map<String, String>> createMetaInfo(String executeUrl)
    {
        // Builds two entries, one for android and one for ios, with the same execute URL.
        // SendMessage and LBSendGameMessage use it, and LBSendInviteMessage does too with an empty
        // URL.
        ArrayList<Map<String, String>> metaInfo = new ArrayList<Map<String, String>>();
        Map<String, String> metaInfoAndroid = new HashMap<String, String>();
        metaInfoAndroid.put("os", "android");
        metaInfoAndroid.put("executeurl", executeUrl);
        metaInfo.add(metaInfoAndroid);

        Map<String, String> metaInfoIos = new HashMap<String, String>();
        metaInfoIos.put("os", "ios");
        metaInfoIos.put("executeurl", executeUrl);
        metaInfo.add(metaInfoIos);
        return metaInfo;
    }

    /**
     * Implemented in native code; it receives the protocol ordinal, success flag, error code,
     * message and fixed JSON text, or "" when there was no response.
     */
    public static native void onSSGameKakaoResponse(final int pt, final boolean succ, final int errCode, final String errMsg, final String resData);

    public static void request(final int pt, final String params)
    {
        // Posts rather than calls directly, so the SDK call runs later on mHandler's thread; a
        // null params is treated as empty by the handler.
        Message m = new Message();
        m.what = pt;
        Bundle bd = new Bundle();
        bd.putString("params", params);
        m.setData(bd);
        mHandler.sendMessage(m);
    }

    public static String getInfo(final int pt)
    {
        // Returns the last cached response for pt, decrypted, or "" if none was stored; only
        // requests answered through CommonHandler fill the cache.
        return getDecryptVal(pt, mInfo);
    }

    public static double getCurrTime()
    {
        return mCurrentTime;
    }

    public static String getHeartInfo()
    {
        return mHeartInfo.toJson();
    }

    /**
     * Heart state: the caps and interval come from LBLoadGameInfo, the count and times come from
     * LBLoadGameMe, the heart timer advances them, and getHeartInfo serializes them with toJson.
     */
    static class SSGameKakaoHeartInfo {
        public SSGameKakaoHeartInfo()
        {
            maxHeart = 0;
            rechargeableHeart = 0;
            currHeart = 0;
            serverTime = 0;
            clientTime = 0;
            heartRegenStartTime = 0;
            heartRegenDuration = 0;
            heartRegenLeftTime = 0;
        }

        public int maxHeart;    // 최대로 가질 수 있는 heart 수.
        public int rechargeableHeart; // 충전 가능한 heart 수.
        public int currHeart;   // 현재 보유한 heart 수
        public double serverTime;
        public double clientTime;
        public double heartRegenStartTime;
        public int heartRegenDuration;
        public int heartRegenLeftTime;

        public String toJson()
        {
            JSONObject j = new JSONObject();
            try {
                j.put("maxHeart", maxHeart);
                j.put("rechargeableHeart", rechargeableHeart);
                j.put("currHeart", currHeart);
                j.put("serverTime", serverTime);
                j.put("clientTime", clientTime);
                j.put("heartRegenStartTime", heartRegenStartTime);
                j.put("heartRegenDuration", heartRegenDuration);
                j.put("heartRegenLeftTime", heartRegenLeftTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return j.toString();
        }
    }

    static void setInfoAndCallkakaoResponse(final int pt, final int kakaoStatus,  final JSONObject result)
    {
        if (mInfo != null) {
            // Error responses are cached as well, since CommonHandler's onError also comes here;
            // the stored value is the encrypted JSON text of result.
            setEncryptVal(pt, result, mInfo);
        }

        callKakaoResponse(pt, result);
    }

    static Handler mHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            // The handler parses params itself; null and empty both leave jo null.
            String params = b.getString("params");
            if (params == null)
                params = "";

            JSONObject jo = null;
            try {
                // Invalid JSON is only printed, leaving jo null, so cases that need params skip
                // the SDK call and send no response.
                if (params.length() > 0)
                    jo = new JSONObject(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A msg.what outside the enum range throws here, before any handler is built.
            final SSGameKakaoProtocol.PT pt = SSGameKakaoProtocol.PT.values()[msg.what];

            // Used for queries and leaderboard updates; it caches each response and also updates
            // heart state or triggers follow-up reloads.
            KakaoResponseHandler CommonHandler = new KakaoResponseHandler(mAct)
            {
                @Override
                protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                    setInfoAndCallkakaoResponse(pt.ordinal(), kakaoStatus, result);

                    // These requests change the player's hearts or messages, so LBLoadGameMe is
                    // reloaded to resync the heart state and restart the timer.
                    if (pt == SSGameKakaoProtocol.PT.LBUpdateResult
                            || pt == SSGameKakaoProtocol.PT.LBUpdateMe
                            || pt == SSGameKakaoProtocol.PT.LBAcceptMessage
                            || pt == SSGameKakaoProtocol.PT.LBAcceptAllMessages
                            || pt == SSGameKakaoProtocol.PT.LBUseHeart
                            || pt == SSGameKakaoProtocol.PT.LBMessageBlock) {
                        // me 정보 갱신.
                        request(SSGameKakaoProtocol.PT.LBLoadGameMe.ordinal(), null);
                    } else if (pt == SSGameKakaoProtocol.PT.LBLoadGameInfo) {
                        // Missing fields default to 0; with rechargeableHeart at 0 the heart timer
                        // never starts a regeneration.
                        mHeartInfo.maxHeart = result.optInt("max_heart", 0);
                        mHeartInfo.rechargeableHeart = result.optInt("rechargeable_heart", 0);
                        mHeartInfo.heartRegenDuration = result.optInt("heart_regen_interval", 0);
                    } else if (pt == SSGameKakaoProtocol.PT.LBLoadGameMe) {
                        // The server time becomes both the clock and clientTime, so the heart
                        // countdown restarts from the server's values.
                        mCurrentTime = result.optDouble("server_time", 0);
                        mHeartInfo.currHeart = result.optInt("heart", 0);
                        mHeartInfo.heartRegenStartTime = result.optDouble("heart_regen_starts_at", 0);
                        mHeartInfo.serverTime = mCurrentTime;
                        mHeartInfo.clientTime = mHeartInfo.serverTime;
                        startKTTimer();
                    }
                }

                @Override
                protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                    setInfoAndCallkakaoResponse(pt.ordinal(), kakaoStatus, result);
                }
            };

            // Used for logout, unregister and link messages; its responses are reported without
            // caching and without status parsing.
            KakaoResponseHandler SimpleCommonHandler = new KakaoResponseHandler(mAct)
            {
                @Override
                protected void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                    callKakaoResponse(pt.ordinal(), true, SSGameKakaoErrorCode.SUCCESS, "", result);
                }

                @Override
                protected void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
                    callKakaoResponse(pt.ordinal(), false, kakaoStatus, "", result);
                }
            };

            switch (pt)
            {
                case Login:
                {
                    // A Login request that arrives while one is in progress is dropped and gets no
                    // response.
                    if (!mProgressLogin) {
                        mProgressLogin = true;
                        mKakao.login(mAct, LoginCommonHandler);
                    }
                }
                break;
                case CleanLogin:
                {
                    if (!mProgressLogin) {
                        mProgressLogin = true;
                        // The stored registration is cleared before logging in, which is what sets
                        // CleanLogin apart from Login.
                        KakaoManager.clearRegistration();
                        mKakao.login(mAct, LoginCommonHandler);
                    }
                }
                break;
                case Logout:
                {
                    mKakao.logout(SimpleCommonHandler);
                }
                break;
                case Unregister:
                {
                    mKakao.unregister(SimpleCommonHandler);
                }
                break;
                case LocalUser:
                {
                    mKakao.localUser(CommonHandler);
                }
                break;
                case Friends:
                {
                    mKakao.friends(CommonHandler);
                }
                break;
                case SendMessage:
                {
                    if (jo != null) {
                        String userId = jo.optString("user_id", "");
                        String sendMsg = jo.optString("send_msg", "");

                        String executeUrl = jo.optString("execute_url", "");
                        ArrayList<Map<String, String>> metaInfo = createMetaInfo(executeUrl);

                        mKakao.sendMessage(mAct, SimpleCommonHandler, userId, false, sendMsg, metaInfo);
                    }
                }
                break;
                case SendInviteLinkMessage:
                {
                    if (jo != null) {
                        String receiverId = jo.optString("receiver_id", "");
                        String message = jo.optString("msg", "");
                        String templateId = jo.optString("template_id", "");
                        String senderNick = jo.optString("sender_nick", "");
                        String executeUrl = jo.optString("execute_url", "");

                        HashMap<String, Object> linkMessageMetaInfo = new HashMap<>();
                        linkMessageMetaInfo.put("message", message);
                        linkMessageMetaInfo.put("executeurl", executeUrl);
                        linkMessageMetaInfo.put("sender_nick", senderNick);

                        mKakao.sendInviteLinkMessage(mAct, SimpleCommonHandler, receiverId, templateId, linkMessageMetaInfo);
                    }
                }
                break;
                case LBLoadGameInfo:
                {
                    mKakaoLeaderBoard.loadGameInfo(CommonHandler);
                }
                break;
                case LBLoadGameMe:
                {
                    mKakaoLeaderBoard.loadGameMe(CommonHandler);
                }
                break;
                case LBLoadGameFriends:
                {
                    mKakaoLeaderBoard.loadGamefriends(CommonHandler);
                }
                break;
                case LBLoadLeaderBoard:
                {
                    // Reads the "default" leaderboard, the same key to which LBUpdateResult writes
                    // scores.
                    mKakaoLeaderBoard.loadLeaderboard(CommonHandler, "default");
                }
                break;
                case LBUpdateResult:
                {
                    if (jo != null) {
                        int score = jo.optInt("score", 0);
                        int exp = jo.optInt("exp", 0);
                        // No public or private data is sent; only the score and exp come from
                        // params.
                        byte[] publicData = null;
                        byte[] privateData = null;

                        mKakaoLeaderBoard.updateResult(CommonHandler, "default", score, exp, publicData, privateData);
                    }
                }
                break;
                case LBUpdateMe:
                {
                    if (jo != null) {
                        int heart = jo.optInt("heart", 0);
                        int currHeart = jo.optInt("current_heart", 0);
                        byte[] publicData = null;
                        byte[] privateData = null;
                        mKakaoLeaderBoard.updateMe(CommonHandler, heart, currHeart, publicData, privateData);
                    }
                }
                break;
                case LBSendGameMessage:
                {
                    if (jo != null) {
                        String receiverId = jo.optString("receiver_id", "");
                        String ktMsg = jo.optString("msg", "");
                        String gameMsg = jo.optString("game_msg", "");
                        int heart = jo.optInt("heart", 0);
                        byte[] publicData = null;
                        // This case reads the URL from "executeurl", while SendMessage reads
                        // "execute_url".
                        String executeUrl = jo.optString("executeurl", "");
                        ArrayList<Map<String, String>> metaInfo = createMetaInfo(executeUrl);

                        mKakaoLeaderBoard.sendGameMessage(mAct, CommonHandler, receiverId, false, ktMsg, gameMsg, heart, publicData, metaInfo);
                    }
                }
                break;
                case LBLoadGameMessages:
                {
                    mKakaoLeaderBoard.loadMessages(CommonHandler);
                }
                break;
                case LBAcceptMessage:
                {
                    if (jo != null) {
                        // The "ids[]" value is read as a single string and passed on as one
                        // message id.
                        String msgId = jo.optString("ids[]", "");
                        mKakaoLeaderBoard.acceptMessage(CommonHandler, msgId);
                    }
                }
                break;
                case LBAcceptAllMessages:
                {
                    mKakaoLeaderBoard.acceptAllMessages(CommonHandler);
                }
                break;
                case LBUseHeart:
                {
                    if (jo != null) {
                        int heartCnt = jo.optInt("heart_count", 0);
                        mKakaoLeaderBoard.useHeart(CommonHandler, heartCnt);
                    }
                }
                break;
                case LBMessageBlock:
                {
                    if (jo != null) {
                        int block = jo.optInt("block", 0);
                        // Only 1 maps to true; any other value, including a missing one, maps to
                        // false.
                        mKakaoLeaderBoard.blockMessage(CommonHandler, block == 1 ? true:false);
                    }
                }
                break;
                case LBSendInviteMessage:
                {
                    if (jo != null) {
                        String receiverId = jo.optString("receiver_id", "");
                        String ktMsg = jo.optString("msg", "");
                        // Invite messages get meta info with an empty execute URL for both
                        // platforms.
                        ArrayList<Map<String, String>> metaInfo = createMetaInfo("");

                        mKakaoLeaderBoard.sendInviteMessage(mAct, CommonHandler, receiverId, false, ktMsg, metaInfo);
                    }
                }
                break;
                case LBDeleteMe:
                {
                    mKakaoLeaderBoard.deleteMe(CommonHandler);
                }
                break;
            }
        }
    };
}
