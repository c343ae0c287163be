/*
 * Static helpers built around one Application stored by setApp and shared by every method. Most
 * helpers read strings, display metrics, configuration or flags from that Application, so setApp
 * must run first; until then mApp is null and those calls throw NullPointerException, except
 * isDebugMode, which catches it and returns false. The rest are plain string and stack-trace
 * helpers and view rendering switches that need no Application. initSpecificResource rewrites the
 * shared display metrics, so DPtoPx, pxToDp and the screen size getters see its changes
 * afterwards.
 */
package kr.co.sysavan.ssutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public class SSUtils {
	/**
	 * Shared by all helpers below; null until setApp is called.
	 */
	private static Application mApp = null;
	
	public static void setApp(Application app) {
		mApp = app;
	}
	
	public static Application getApp() {
		return mApp;
	}
	
	public static void Toast(String s) {
		Toast.makeText(mApp, s, Toast.LENGTH_SHORT).show();
	}
	
	public static void Toast(int resId) {
		Toast.makeText(mApp, mApp.getString(resId), Toast.LENGTH_SHORT).show();
	}
	
	public static boolean isEmptyString(String s)
	{
		// Trimming makes whitespace-only strings count as empty, so "  " and null both return
		// true.
		return (s == null || s.trim().length() == 0);
	}
	
	/**
	 * Returns an empty string for a null throwable or if printing fails; otherwise the
	 * printStackTrace text, decoded with the platform default charset.
	 */
	public static String makeStackTrace(Throwable e) {
		String strErr = "";
		if (e == null) {
			return strErr;
		}
		try {
			ByteArrayOutputStream bot = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(bot));
			bot.flush();
			strErr = new String(bot.toByteArray());
		}
		catch(Exception e2) {
			
		}
		return strErr;
	}
	
	/**
	 * Puts the delimiter only between elements, so ["a","b","c"] with "," gives "a,b,c". An empty
	 * collection gives an empty string, and a null element is appended as "null".
	 */
	public static String JoinString(Collection<?> s, String delimiter) {
	    StringBuilder builder = new StringBuilder();
	    Iterator<?> iter = s.iterator();
	    while (iter.hasNext()) {
	        builder.append(iter.next());
	        // Stopping before the delimiter on the last element keeps a trailing delimiter off the
	        // result.
	        if (!iter.hasNext()) {
	          break;                  
	        }
	        builder.append(delimiter);
	    }
	    return builder.toString();
	}
	
	public static int DPtoPx(float dp) {
		DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds positive values: density 1.5 and dp 7 give 10.5 +
		// 0.5 = 11.
		return (int)(dm.density * dp + 0.5);
	}	
	
	public static String getString(int resId) {
		return mApp.getString(resId);
	}
	
	public static float pxToDp(int px) {
		DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
		// Inverse of DPtoPx without rounding: 15 px at density 1.5 gives 10.0.
		return px / dm.density;
	}
	
	public static DisplayMetrics getDisplayMetrics() {
		return mApp.getResources().getDisplayMetrics();
	}
	
	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;		
	}
	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}
	
	public static boolean isDebugMode() {
		boolean isDebuggable = false;
		try {
			int flags = mApp.getApplicationInfo().flags;
			// True only when the installed app carries the debuggable flag.
			isDebuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
		catch (Exception e) {
			isDebuggable = false;
		}
		return isDebuggable;
	}
	
	/**
	 * Edits the live Configuration and DisplayMetrics of the app's resources, then applies them. A
	 * null or empty language keeps the current locale; otherwise only the language changes and
	 * country and variant are kept.
	 */
	public static void initSpecificResource(String prefLanguage, boolean isPad) {
		Resources res = mApp.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		if (prefLanguage != null && !prefLanguage.equals("")) {
			conf.locale = new Locale(prefLanguage, conf.locale.getCountry(), conf.locale.getVariant());				
		}
		// Force an xlarge screen layout at baseline density for pads
		if (isPad && (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// Clearing the size bits before OR-ing XLARGE keeps the other screenLayout bits; the
			// condition leaves devices already at XLARGE untouched. Density 1.0 then makes 1 dp
			// equal 1 px in DPtoPx.
			conf.screenLayout = (conf.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK) | Configuration.SCREENLAYOUT_SIZE_XLARGE;
			dm.density = 1.0f;
			dm.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
			dm.scaledDensity = 1.0f;
		}
		// Without this call the edited values would not take effect for resource lookups.
		res.updateConfiguration(conf, dm);
	}
	
	/**
	 * Returns null for a null activity or if the lookup throws.
	 */
	public static View getRootViewFromActivity(Activity act) {
		View v = null;
		if (act != null) {
			try {
				v = act.getWindow().getDecorView().findViewById(android.R.id.content);
			}
			catch (Exception e) {}
		}
		return v;
	}
	
	@SuppressLint("NewApi")
	public static void setViewForceSoftWareRendering(View v) {
		// Layer types exist only from HONEYCOMB, so older versions do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	public static void setActivityForceSoftWareRendering(Activity act) {
		View v = getRootViewFromActivity(act);
		// Does nothing when the activity has no content view.
		if (v != null) {
			setViewForceSoftWareRendering(v);
		}
	}
	
	public enum RenderingType {
		Hardware, Sofeware, Unknown,
	}
	
	@SuppressLint("NewApi")
	public static RenderingType getRenderingType(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int t = v.getLayerType();
			if (t == View.LAYER_TYPE_HARDWARE) {
				return RenderingType.Hardware;
			}
			else if (t == View.LAYER_TYPE_SOFTWARE) {
				return RenderingType.Sofeware;				
			}
		}
		return RenderingType.Unknown;
	}
}
