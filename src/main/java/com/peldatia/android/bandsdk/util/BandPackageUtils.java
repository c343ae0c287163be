/*
 * Queries the platform package manager about one fixed app package, reporting its version code,
 * version name or presence. It also opens the app-store page for that package so it can be
 * installed. Each lookup turns an absent package into a neutral result instead of an error: 0,
 * null or false.
 */
package com.peldatia.android.bandsdk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class BandPackageUtils {

    public static int getBandVersionCode(Context context) {

        int versionCode = 0;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("com.nhn.android.band", 0);
            // Stays 0 when the package is not installed, so 0 also means not installed.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    public static String getBandVersionName(Context context) {

        String versionName = null;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("com.nhn.android.band", 0);
            // Stays null when the package is not installed.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    public static void installBand(Activity activity) {

        try {

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // Opens a market: URI with ACTION_VIEW. If no app handles it, the
            // ActivityNotFoundException is swallowed and nothing is shown.
            intent.setData(Uri.parse("market://details?id=com.nhn.android.band"));
            activity.startActivity(intent);

        } catch (ActivityNotFoundException e) {
        }

    }

    public static boolean isBandInstalled(Context context) {

        boolean installed = false;

        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.nhn.android.band", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }

        return installed;
    }
}
