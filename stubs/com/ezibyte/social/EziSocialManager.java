package com.ezibyte.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for EziSocial, a social sign-in service that is not rebuilt here: it keeps the activity
 * it is started with and does nothing else.
 */
public class EziSocialManager {
    private static Activity sActivity;

    public static void initWithActivity(Activity activity, String appId, boolean autoLogin, Bundle savedInstanceState) {
        sActivity = activity;
    }

    public static void applicationResumed() {}

    public static void applicationPaused() {}

    public static void applicationDestroyed() {
        sActivity = null;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
