/*
 * Keeps one shared Kakao client and the pair of login tokens stored in SSGameProperty under two
 * keys. setInfo must run before the first getKakao, because getKakao builds the client once from
 * those values and then returns the cached instance. On creation, the stored tokens are restored
 * into the client. The token listener writes each new pair back to storage, or clears both keys
 * when either token is empty.
 */
package kr.co.sysavan.ssgamelib;

import android.content.Context;

import com.kakao.api.Kakao;

import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.ssutils.SSUtils;

public class KakaoManager {
	private static final String AccToken = "kt_access_token";
	private static final String RefreshToken = "kt_refresh_token";
	
	private static Kakao kakao = null;
	
	/**
	 * These are read only when the client is first built, so calling setInfo after that has no
	 * effect on the cached instance.
	 */
	private static String mClientId = "";
	private static String mClientSecret = "";
	private static String mRedirectUri = "";
	
	public static void setInfo(String clientId, String clientSecret, String redirectUri){
		mClientId 		= clientId;
		mClientSecret 	= clientSecret;
		mRedirectUri 	= redirectUri;
		
	}
	public static String getAccToken(){
		return SSGameProperty.getString(AccToken, "");
	}
	
	public static void clearRegistration(){
		SSGameProperty.setString(AccToken, "");
		SSGameProperty.setString(RefreshToken, "");
	}

	/**
	 * The first call builds the client and sets its log level from the debug flag. It then
	 * attaches the token listener and applies the stored tokens. Later calls return the same
	 * object, whatever Context they pass.
	 */
	public static Kakao getKakao(Context context){
		if(kakao != null){
			return kakao;
		}else{
			try{
				kakao = new Kakao(context, mClientId, mClientSecret, mRedirectUri);
			}
			catch(Exception e){}
			
			boolean isDebug = SSUtils.isDebugMode();
			kakao.setLogLevel(isDebug ? Kakao.LogLevel.Debug : Kakao.LogLevel.Release);

			/*
			 * login with saved tokens 
			 * (null enables the user to try login from the beginning)
			 */
			String acc_token = SSGameProperty.getString(AccToken, null);
			String refresh_token = SSGameProperty.getString(RefreshToken, null);

			// set token listener (save tokens when it's refreshed automatically, or clear tokens when it's failed to refresh)
			kakao.setTokenListener(mTokenListener);
			// set tokens for current session
			kakao.setTokens(acc_token, refresh_token);
			
			return kakao;
		}
	}

	// Token listener
    private static Kakao.KakaoTokenListener mTokenListener = new Kakao.KakaoTokenListener() {
        @Override
        public void onSetTokens(String accessToken, String refreshToken) {
            // If either token is empty, both keys are cleared, so a half pair never stays in
            // storage.
            if (SSUtils.isEmptyString(accessToken) || SSUtils.isEmptyString(refreshToken)) {
            	SSGameProperty.setString(AccToken, "");
                SSGameProperty.setString(RefreshToken, "");
            } else {
                SSGameProperty.setString(AccToken, accessToken);
                SSGameProperty.setString(RefreshToken, refreshToken);
            }
            SSGameProperty.getString(AccToken, "");
            SSGameProperty.getString(RefreshToken, "");
            
        }
    };
	
}
