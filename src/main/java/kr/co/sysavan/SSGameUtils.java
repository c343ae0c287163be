/*
 * Static helpers for a game host: timestamp math on yyyyMMddHHmmss strings in the device's default
 * time zone, storage and network queries delegated to FileHelper, SSPatcher and SSWebLog, app
 * shutdown, and a support-email intent with an optional device report. Methods that touch the app
 * or activity read the static fields mApp and mAct, so setApplication and setActivity must run
 * before them.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

public class SSGameUtils {
	public static void setApplication(Application app)
	{
		mApp = app;
	}
	public static void setActivity(Activity act)
	{
		mAct = act;
	}

	//yyyyMMddHHmmss
	public static String getLocalTimeWithDelta(int dSecond)
	{
		long currentTime = System.currentTimeMillis();
		// The delta is in seconds and may be negative; e.g. dSecond 90 gives local time 1 minute
		// 30 seconds ahead, and the long cast keeps the multiplication from overflowing int.
		currentTime += ((long)dSecond * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date(currentTime));
	}
	public static String getTimeWithDelta(String origin, int dSecond)
	{
		// Stays empty when origin does not parse; otherwise the shift can roll over, e.g. a time
		// ending 23:59:59 plus 1 becomes 00:00:00 of the next day.
		String ret = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		try 
		{
			long originTime = sdf.parse(origin).getTime();
			originTime += ((long)dSecond * 1000);
			ret = sdf.format(new Date(originTime));
		} catch (ParseException e) 
		{}
		return ret;
	}
	public static String convertTimeFrom1970Time(double sec)
	{
		// sec counts seconds since the epoch; any part below a millisecond is dropped by the long
		// cast.
		long currentTime =  (long)(sec * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date(currentTime));
	}
	public static int getElapsedTimeInSec(String prev, String curr)
	{
		// Stays 0 if either string fails to parse; otherwise it is curr minus prev in whole
		// seconds, negative when curr is earlier.
		int elapsed = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		try 
		{
			long prevTime = sdf.parse(prev).getTime();
			long currTime= sdf.parse(curr).getTime();
			elapsed = (int)((currTime - prevTime) / 1000);
		} catch (ParseException e) 
		{}
		return elapsed;
	}
	public static double timeFrom1970()
	{
		// The long division happens before widening to double, so the result is always whole
		// seconds.
		return System.currentTimeMillis() / 1000;
	}
	public static long getFreeSpace()
	{
		return FileHelper.inst().getStorageSizeFromExternal();
	}
	public static boolean checkFreeSpace(long needSpace)
	{
		boolean ret = false;
		long l = FileHelper.inst().getStorageSizeFromExternal();
		// Only free space strictly above needSpace counts; equal amounts give false.
		if (l - needSpace > 0)
			ret = true;
		return ret;
	}
	public static int getNetworkState()
	{
		// Callers get an SSGameNetworkState ordinal, and any mode other than the three matched
		// maps to None (0).
		SSPatcher.NetworkMode nm = SSPatcher.inst().getNetworkMode();
		if (nm == SSPatcher.NetworkMode.Airplane)
		{
			return SSGameNetworkState.SSGameNetworkStateAirplane.ordinal();
		}
		else if (nm == SSPatcher.NetworkMode.ThreeG)
		{
			return SSGameNetworkState.SSGameNetworkState3G.ordinal();
		}
		else if (nm == SSPatcher.NetworkMode.Wifi)
		{
			return SSGameNetworkState.SSGameNetworkStateWifi.ordinal();
		}
		return SSGameNetworkState.SSGameNetworkStateNone.ordinal();
	}
	public static void terminateApp()
	{
		// Finishes the activity, sends its task to the back, then kills this process.
		mAct.finish();
		mAct.moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	public static String getAppVersion()
	{
		String ret = "0.0";
		try
		{
			// Any failure here, including mApp not yet set, leaves the "0.0" default.
			ret = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),0).versionName;
		}catch(Exception e) {}
		return ret;
	}
	public static boolean sendCSEmail(String to, String subject, String body, boolean withDeviceInfo)
	{
		// Empty to and subject fall back to a fixed support address and the app label; ok turns
		// false only when starting the send activity throws.
		boolean ok = false;
	
		if (to.length() == 0)
			to = "support@mail.example";
	
		if (subject.length() == 0)
			subject = appNameForEmail();
	
		if (withDeviceInfo)
			body = String.format("%s\n\n--------\n%s", body, deviceInfoForEmail());
	
		ok = true;
	
		try 
		{
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, body);
			mAct.startActivity(i);
		} 
		catch (Exception ex) 
		{
			ok = false;
		}

		return ok;
	}
	public static String deviceInfoForEmail()
	{
		String os = "";
		String osVer = "";
		String countryCode = "";
		String networkState= "";
	
		SSWebLog.NetworkMode nm = SSWebLog.inst().getNetworkMode();
		// Modes other than the four handled leave networkState empty.
		if (nm == SSWebLog.NetworkMode.Airplane || nm == SSWebLog.NetworkMode.None)
			networkState = "NoNetwork";
		else if (nm == SSWebLog.NetworkMode.ThreeG)
			networkState = "3G/LTE";
		else if (nm == SSWebLog.NetworkMode.Wifi)
			networkState = "WiFi";
		
		long storage = SSGameUtils.getFreeSpace();
	
		SSWebLog.WebLogAppInfo appInfo = SSWebLog.inst().getAppInfo();
		os = appInfo.os;
		osVer = appInfo.osVer;
		countryCode = appInfo.countryCode;
	
		return String.format("AppName: %s\nVersion: %s\nStore: %s\nDevice: %s\nOS: %s\nOS Version: %s\nCountry: %s\nNetworkState: %s\nAvailableStorage: %d",appNameForEmail(), appInfo.appVer, "googlemarket", appInfo.device, os, osVer, countryCode, networkState, storage);
	}
	public static String appNameForEmail()
	{
		String ret = "App C/S";
		try {
			// A missing or unreadable label resource throws and leaves the "App C/S" default.
			int stringId = mApp.getApplicationInfo().labelRes;
			ret = mApp.getString(stringId);
		}catch(Exception e) {}
		return ret;
	}
	public static String getDevice()
	{
		return Build.DEVICE;
	}
	public static String getOSVersion()
	{
		return String.valueOf(Build.VERSION.RELEASE);
	}
	public static void openWebPage(String url)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);  
		i.setData(Uri.parse(url));  
		mAct.startActivity(i);  
	}
	
	/**
	 * getNetworkState returns these ordinals (None 0, Airplane 1, Wifi 2, 3G 3), so reordering
	 * changes the values callers see.
	 */
	public enum SSGameNetworkState
	{
		SSGameNetworkStateNone,
		SSGameNetworkStateAirplane,
		SSGameNetworkStateWifi,
		SSGameNetworkState3G,
	}
	
	/**
	 * Null until setApplication and setActivity run.
	 */
	static Application mApp = null;
	static Activity mAct = null;
}
