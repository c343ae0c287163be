package com.peldatia.android.bandsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldatia.android.bandsdk.util.BandCipher;

/**
 * Holds tokens, expiry times and the user key in private SharedPreferences named band_sdk_pref.
 */
final class PreferenceStore {
    private SharedPreferences prefs;
    private BandCipher cipher = new BandCipher();

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("band_sdk_pref", Context.MODE_PRIVATE);
    }

    final int getExpiresIn() {
        return prefs.getInt("expires_in", 0);
    }

    final String getAccessToken(String clientSecret) {
        String token = prefs.getString("auth_token", null);
        String access_token = null;
        if (token != null && token.isEmpty() == false)
            access_token = cipher.decryptAccessToken(clientSecret, getIssueTime(), token);

        return access_token;
    }

    final void setExpiresIn(int expires_in) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("expires_in", expires_in);
        editor.commit();
    }

    final void setBandListExpireTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("band_list_expire_time", time);
        editor.commit();
    }

    final void saveTokens(String clientSecret, String access_token, String refresh_token, long issued_at) {
    	SharedPreferences.Editor editor = prefs.edit();
        // Issue time is committed before the token, as decryption reads it back.
        editor.putLong("issue_time", issued_at);
        editor.commit();

        String token = cipher.encryptTokens(clientSecret, issued_at + "", access_token, refresh_token);
        // An empty cipher result leaves the old token in place, while issue_time has already
        // changed.
        if (token.isEmpty() == false) {
        	editor = prefs.edit();
            editor.putString("auth_token", token);
            editor.commit();
        }
    }
    
    public final void markInitCacheComplete(boolean isComplete)
    {
    	SharedPreferences.Editor editor = prefs.edit();
    	// Always stores true; the argument is not used.
    	editor.putBoolean("init_cache_complete", true);
    	editor.commit();
    }

	final long getIssueTime() {
        return prefs.getLong("issue_time", 0l);
    }

    final String getRefreshToken(String clientSecret) {
        String token = prefs.getString("auth_token", null);
        String refresh_token = null;
        if (token != null && token.isEmpty() == false)
            refresh_token = cipher.decryptRefreshToken(clientSecret, getIssueTime(), token);

        return refresh_token;
    }

    final long getBandListExpireTime() {
        return prefs.getLong("band_list_expire_time", 0);
    }

    final void setUserKey(String user_key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_key", user_key);
        editor.commit();
    }

    final boolean isBandListExpired() {
        // Zero, the default, is always in the past, so an unset list counts as expired.
        return prefs.getLong("band_list_expire_time", 0l) < System.currentTimeMillis();
    }

    final String getUserKey() {
        return prefs.getString("user_key", null);
    }

    final void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removes tokens, user key, expiry times and the init cache flag together.
        editor.clear();
        editor.commit();
    }
    
    final boolean isInitCacheComplete()
    {
    	return prefs.getBoolean("init_cache_complete", false);
    }

}
