/*
 * Handles C2DM broadcasts for push messages and for registration results. A received message is
 * dropped if notifications are paused or if its msg_id repeats the last one. It is then parsed
 * into a PushExtInfo and passed through listener vetoes, an app-version check, an expiry check, a
 * country filter and a uid history file. The notification is built from the payload and posted by
 * notifyPush, which also sets the badge, wakes the screen and tells the listener. Registration
 * callbacks go to processRegister, which uses a persisted "dirty" flag to decide when to upload
 * the token to the push server.
 */
package kr.co.sysavan.sspush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.LiteFileDownloadManager;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.sspush.v4.NotificationCompat;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * C2DM broadcast receiver.
 */
public class SSPushReceiver extends BroadcastReceiver {

	private static final String TAG = "SSPush";
	/**
	 * Intent actions matched in onReceive: RETRY re-runs registration, RECEIVE carries a message,
	 * and REGISTRATION carries the result extras named below.
	 */
	private static final String C2DM_RETRY 		= "com.google.android.c2dm.intent.RETRY";
	private static final String C2DM_INTENT 	= "com.google.android.c2dm.intent.RECEIVE";
	private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	/**
	 * Error values that can arrive in the EXTRA_ERROR extra of a registration callback.
	 */
	public static final String ERR_ACCOUNT_MISSING 			= "ACCOUNT_MISSING";
	public static final String ERR_AUTHENTICATION_FAILED	 = "AUTHENTICATION_FAILED";
	public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
	public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
	public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	/**
	 * For registration callbacks the extras are checked in a fixed order. An intent carrying
	 * "unregistered" counts as an unregistration even if it also has an id, and an error wins over
	 * a new id. Other actions are ignored.
	 */
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (C2DM_INTENT.equals(action)) {
			onMessage(context, intent);
		} else if (C2DM_RETRY.equals(action)) {
			SSPush.registerPush(context);
		} else if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
			final String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			final String error = intent.getStringExtra(EXTRA_ERROR);
			final String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
			
			if (removed != null) {
				onUnregistered(context);
			} else if (error != null) {
				onError(context, error);
			} else if (registrationId != null) {
				onRegistered(context, registrationId);			
			}
		}
	}

	/**
	 * Each check below returns early to drop the message. msgId is used both as the notification
	 * id and as the PendingIntent request code, so each message keeps its own tap intent.
	 */
	public void onMessageDetail(Context context, Intent intent, int msgId) {
		SSPush.OnNotificationListener listener = SSPush.getNotificationListener();

		PushExtInfo pei = new PushExtInfo();

		String msg = intent.getStringExtra("msg");
		if(msg == null) msg = "";

		// An empty configured app name falls back to the localized failsafe name from StringRes.
		String title = SSPush.getAppName(context);
		if(title.length()==0) {
			title = StringRes.getStrings(context).failsafe_app_name();
		}

		int iconRes = SSPush.getIconResVal(context);
		// A negative value means no icon is configured, so the application's own icon is used.
		if(iconRes<0) {
			iconRes = context.getApplicationInfo().icon;
		}
		String extJson = intent.getStringExtra("extjson");
		pei.parse(extJson, title, msg, iconRes);

		if(listener!=null) {
			// First listener veto: returning false drops the message before any filter runs.
			if(!listener.onNotificationRecved(pei.convertToBundle())) return;
		}

		// application version check
		if(!pei.minimumAppVersion.isEmpty()) {
			// Versions are compared as floats. For example, a minimum of "2.0" against a stored
			// "1.5" drops the message. If either string fails to parse, the check is skipped and
			// the message passes.
			String prevAppVer = SSPush.getPref(context, "app_version");
			float curAppVer = 0, minAppVer = 0;

			boolean bVerCheckOk = false;
			try {
				minAppVer = Float.parseFloat(pei.minimumAppVersion);
				curAppVer = Float.parseFloat(prevAppVer);
				bVerCheckOk = true;
			} catch (Exception e) {}

			if(bVerCheckOk) {
				if(minAppVer>curAppVer) return;
			}
		}

		// expire check
		boolean bExpireCheckOk = true;
		if(!pei.expiredDate.isEmpty()) {

			String targetDate = pei.expiredDate;
			// A short date is padded with zeros to the 14-character pattern, so "yyyyMMdd" alone
			// becomes midnight at the start of that day.
			while(targetDate.length()<"yyyyMMddHHmmss".length()) {
				targetDate = targetDate + "0";
			}

			// The date is parsed in the device's default time zone. The message is dropped once
			// the current time is equal to or past the expiry. An unparseable date leaves the
			// message in place.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				Date d1 = sdf.parse(targetDate);
				Date d2 = new Date(System.currentTimeMillis());
				int dateCmp = d2.compareTo(d1);

				if(dateCmp>=0) {
					bExpireCheckOk = false;
				}
			} catch (ParseException e) {
			} 				
		}
		if(!bExpireCheckOk) return;

		String countryCode = Locale.getDefault().getCountry().toLowerCase();

		// locate filter
		boolean bFilterCheckOk = true;
		// The include list takes precedence: when it is non-empty the exclude list is ignored.
		// Entries are comma-separated and trimmed, so "kr, jp" keeps devices whose locale country
		// is KR or JP.
		if(!pei.includeCountries.isEmpty()) {
			boolean bFound = false;
			String [] countries = pei.includeCountries.split(",");
			for(String country : countries) {
				country = country.trim();
				if(country.equalsIgnoreCase(countryCode)) {
					bFound = true;
					break;
				}
			}
			if(!bFound) {
				bFilterCheckOk = false;
			}
		} else if(!pei.excludeCountries.isEmpty()) {
			boolean bFound = false;
			String [] countries = pei.excludeCountries.split(",");
			for(String country : countries) {
				country = country.trim();
				if(country.equalsIgnoreCase(countryCode)) {
					bFound = true;
					break;
				}
			}
			if(bFound) {
				bFilterCheckOk = false;
			}
		}
		if(!bFilterCheckOk) return;

		// discard duplicate uid
		try {
			// This runs only when the payload has a uid and asks to ignore repeats. An exception
			// while reading or writing is printed, and the message is not dropped by this step.
			if(!pei.uid.isEmpty() && pei.ignoreIfEqual) {
				ArrayList<String> idList = new ArrayList<String>();

				// The history file holds the recent uids as one comma-joined line under the
				// external "sspush" directory.
				String path = FileHelper.inst().convertToExternalFilePath("sspush", "push_history.log");

				File idFile = new File(path);

				boolean bFoundCache = false;
				// When external storage is unavailable nothing is read, so no uid can match as a
				// duplicate.
				if(FileHelper.inst().checkExternalStorageAvailable()) {
					if(idFile.exists() && idFile.isFile() && idFile.canRead()) {
						FileReader fr = new FileReader(idFile);
						StringBuilder sb = new StringBuilder();

						BufferedReader br = new BufferedReader(fr);
						// Lines are concatenated without separators, which matches the single line
						// written below.
						for(;;) {
							String readed = br.readLine();
							if(readed == null) break;
							sb.append(readed);
						}

						br.close();
						fr.close();

						String [] ids = sb.toString().split(",");
						for(String id : ids) {
							idList.add(id.trim());
						}
						bFoundCache = true;
					} else {
						// On first use this creates the directory and an empty file. bFoundCache
						// stays false, so the duplicate scan is skipped.
						FileHelper.inst().createExternalPath("sspush");
						idFile.createNewFile();
					}
				}

				if(bFoundCache) {
					for(String id : idList) {
						if(id.trim().equalsIgnoreCase(pei.uid)) {
							bFilterCheckOk = false;
							break;
						}
					}
				}

				if(bFilterCheckOk) {
					// The new uid is appended and the list is trimmed from the front to the 20
					// most recent. For example, adding a 21st uid removes the oldest. The trailing
					// comma written after each id is harmless because String.split drops trailing
					// empty strings.
					idList.add(pei.uid);
					while(idList.size()>20) {
						idList.remove(0);
					}

					StringBuffer sb = new StringBuffer();
					for(String id : idList) {
						sb.append(id + ",");
					}

					// The whole file is rewritten on each accepted uid.
					FileOutputStream fos = new FileOutputStream(idFile);
					fos.write(sb.toString().getBytes());
					fos.flush();
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!bFilterCheckOk) return;

		if(listener!=null) {
			Bundle pushBundle = pei.convertToBundle();
			// Second listener veto, reached only after every filter has passed.
			if(!listener.onNotificationChecked(pushBundle)) {
				return;
			}
		}

		// start making notification

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// notification styles
		builder.setSmallIcon(pei.smallIconResId);
		builder.setAutoCancel(true);

		builder.setContentTitle(pei.title);
		builder.setContentText(pei.msg);

		builder.setTicker(pei.ticker);

		// notification effect calculation
		int defaults = 0;
		// Each effect is on for "def", "sys" or "custom" in any case, and off for any other value.
		boolean bEnableSound = pei.sound.equalsIgnoreCase("def")||pei.sound.equalsIgnoreCase("sys")||pei.sound.equalsIgnoreCase("custom");
		boolean bEnableVibrate = pei.vibrate.equalsIgnoreCase("def")||pei.vibrate.equalsIgnoreCase("sys")||pei.vibrate.equalsIgnoreCase("custom");
		boolean bEnableLight = pei.light.equalsIgnoreCase("def")||pei.light.equalsIgnoreCase("sys")||pei.light.equalsIgnoreCase("custom");

		if(bEnableVibrate) {
			// Vibration also needs the VIBRATE permission; without it, vibration is left out of
			// the defaults.
			bEnableVibrate = (context.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED);
		}

		// DEFAULT_ALL is used only when all three effects are on. Otherwise the flags are OR'ed,
		// so sound plus light gives DEFAULT_SOUND|DEFAULT_LIGHTS.
		if(bEnableSound&&bEnableVibrate&&bEnableLight) {
			defaults = Notification.DEFAULT_ALL;
		} else {

			if(bEnableSound) {
				defaults |= Notification.DEFAULT_SOUND;
			}
			if(bEnableVibrate) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			if(bEnableLight) {
				defaults |= Notification.DEFAULT_LIGHTS;
			}
		}

		builder.setDefaults(defaults);

		// vibratePatterns is a comma list of durations handed to setVibrate. For example,
		// "0,300,200,300" becomes {0,300,200,300}.
		if(bEnableVibrate && pei.vibrate.equalsIgnoreCase("custom")&&pei.vibratePatterns.length()>0) {
			String[] vibrates = pei.vibratePatterns.split(",");
			long [] rawPatterns = new long[vibrates.length];
			int cnt = 0;
			for(String raw : vibrates) {
				rawPatterns[cnt++] = Long.parseLong(raw.trim());
			}
			builder.setVibrate(rawPatterns);
		}

		// intent making

		Intent intentData = null;
		// intentCls may be replaced by the launcher activity's class name below. It is later
		// passed to the badge update.
		String intentCls = SSPush.getIntentClass(context);
		if(listener!=null) {
			Bundle pushBundle = pei.convertToBundle();
			// A listener may supply its own tap intent. A null result falls through to the
			// touchEvt handling.
			intentData = listener.onMakeCustomIntent(pushBundle);
		}

		if(intentData==null) {
			if(pei.touchEvt.equalsIgnoreCase("def")) {
				try {
					// "def" opens the configured activity class. If that class is not found, it
					// opens this package's launcher activity instead.
					intentData = new Intent(context, Class.forName(intentCls));
				} catch (ClassNotFoundException e) {
					PackageManager pm = context.getPackageManager();
					intentData = pm.getLaunchIntentForPackage(context.getPackageName());
					intentData.addCategory(Intent.CATEGORY_LAUNCHER);
					intentData.setAction(Intent.ACTION_MAIN);

					intentCls = intentData.getComponent().getClassName();
				}

				if(intentData!=null) {
					intentData.putExtra("push_title", pei.bigTitle);
					intentData.putExtra("push_msg", pei.bigMsg);
					intentData.putExtra("push_infos", pei.convertToBundle());

					// CLEAR_TOP with SINGLE_TOP reuses a running instance of the activity.
					// NEW_TASK is needed because the intent starts from a receiver context.
					intentData.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);	
				}
			} else if(pei.touchEvt.equalsIgnoreCase("run_app") || pei.touchEvt.equalsIgnoreCase("market")) {
				// touch_evt_data names the package: run_app starts it if installed, else its store page opens
				String pkg = pei.touchEvtData.trim();
				if(pei.touchEvt.equalsIgnoreCase("run_app")) {
					intentData = context.getPackageManager().getLaunchIntentForPackage(pkg);
				}
				if(intentData==null) {
					intentData = new Intent(Intent.ACTION_VIEW, Uri.parse(pkg.contains("://") ? pkg : "market://details?id=" + pkg));
				}
			} else if(pei.touchEvt.equalsIgnoreCase("web")) {
				try {
					String url = pei.touchEvtData.trim();
					// A URL that fails to parse leaves an intent with no target.
					intentData = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				} catch (Exception e) {
					intentData = new Intent();
				}
			} else if(pei.touchEvt.equalsIgnoreCase("none")) {
				intentData = new Intent();
			} else {
				// an unknown touch event opens nothing, as "none" does
				intentData = new Intent();
			}
		}

		// Flags 0 with a per-message request code keeps the PendingIntent of each message
		// distinct.
		PendingIntent contentIntent = PendingIntent.getActivity(context, msgId, intentData, 0);
		builder.setContentIntent(contentIntent);

		// "txt" and "bigtxt" both build the big-text style from bigTitle and bigMsg. Only the
		// three styles matched here post a notification; any other style value ends the method
		// without posting.
		if(pei.style.equalsIgnoreCase("txt")) {
			NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(builder);
			bigText.setBigContentTitle(pei.bigTitle);
			bigText.bigText(pei.bigMsg);

			Notification nf = bigText.build();
			notifyPush(nf, msgId, context, intent, intentCls, listener, pei);
		} else if(pei.style.equalsIgnoreCase("bigtxt")) {
			NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(builder);
			bigText.setBigContentTitle(pei.bigTitle);
			bigText.bigText(pei.bigMsg);

			Notification nf = bigText.build();
			notifyPush(nf, msgId, context, intent, intentCls, listener, pei);
		} else if(pei.style.equalsIgnoreCase("bigpic")) {
			// "def" uses the app's configured big-picture resource. If no resource is set or it
			// cannot be decoded, a plain notification is posted instead.
			if(pei.img.equalsIgnoreCase("def")) {
				Bitmap bm = null;

				int picResId = SSPush.getBigPicResVal(context);
				if(picResId>0) {
					try {
						bm = BitmapFactory.decodeResource(context.getResources(),picResId);						
					} catch(Exception e) {						
					}
				}

				if(bm!=null) {
					NotificationCompat.BigPictureStyle bigPic = new NotificationCompat.BigPictureStyle(builder);
					bigPic.setBigContentTitle(pei.bigTitle);
					bigPic.setSummaryText(pei.msg);
					bigPic.bigPicture(bm);

					Notification nf = bigPic.build();
					notifyPush(nf, msgId, context, intent, intentCls, listener, pei);
				} else {
					Notification nf = builder.build();
					notifyPush(nf, msgId, context, intent, intentCls, listener, pei);
				}
			} else if(pei.img.startsWith("http")) {

				// intentCls is reassigned above, so a final copy is needed for the anonymous
				// callback to capture it.
				final String fClsName = intentCls;

				// The image downloads on the shared network executor, and the notification is
				// posted from the completion callback.
				final LiteFileDownloadManager dm = new LiteFileDownloadManager();
				dm.setConfig(pei.img, LiteFileDownloadManager.TimeOutConnect, LiteFileDownloadManager.TimeOutRead);

				LiteFileDownloadManager.OnDownloadCompleteListener callback = new LiteFileDownloadManager.OnDownloadCompleteListener() {					
					@Override
					public void onComplete(int httpStatusCode, Boolean downloaded, Boolean timeout) {

						Bitmap bm = null;
						// Only a completed download with HTTP 200 is decoded. Anything else, or a
						// null decode, falls back to the plain builder notification.
						if(downloaded&&(httpStatusCode == HttpURLConnection.HTTP_OK)) {
							byte[] httpByte = dm.getHttpByte();
							try {
								bm = BitmapFactory.decodeByteArray(httpByte, 0, httpByte.length);
							} catch (Exception e) {
							}
						}

						if(bm!=null) {
							NotificationCompat.BigPictureStyle bigPic = new NotificationCompat.BigPictureStyle(builder);
							bigPic.setBigContentTitle(pei.bigTitle);
							bigPic.setSummaryText(pei.bigMsg);
							bigPic.bigPicture(bm);

							Notification nf = bigPic.build();
							notifyPush(nf, msgId, context, intent, fClsName, listener, pei);
						} else {
							Notification nf = builder.build();
							notifyPush(nf, msgId, context, intent, fClsName, listener, pei);
						}						
					}
				};

				dm.setOnDownloadCompleteListener(callback);
				dm.execute(SSNetworkThreadExecutor.inst(),new Long[] {});
			}
		}
	}

	/**
	 * The notification is posted under msgId, so a later one with the same id replaces it. The
	 * badge, wake and listener steps run only when the NotificationManager is available.
	 */
	private void notifyPush(Notification nf, int msgId, Context ctx, Intent intent, String intentCls, SSPush.OnNotificationListener listener, PushExtInfo pei) {
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm!=null) {
			nm.notify(msgId, nf);

			setBadge(ctx ,intent, intentCls);
			wakeOnDevice(ctx, intent);

			if(listener!=null) {
				Bundle pushBundle = pei.convertToBundle();
				listener.onNotificationShowed(pushBundle);
			}
		}
	}

	/**
	 * The badge extra must be a positive decimal number. A zero, negative, missing or non-numeric
	 * value leaves the badge unchanged.
	 */
	private void setBadge(Context context, Intent intent, String intentCls) {

		try {
			String szBadgeCnt = intent.getStringExtra("badge");
			if(szBadgeCnt!=null && szBadgeCnt.length()>0) {
				int badgeCnt = Integer.parseInt(szBadgeCnt);
				if(badgeCnt>0) {
					SSPush.setBadgeCount(context, badgeCnt, context.getPackageName(), intentCls);
				}				
			}
		} catch(Exception e) {
			return;
		}		
	}

	private void wakeOnDevice(Context context, Intent intent) {
		// The device wakes unless wake_on is "false" in any case; a missing extra counts as a
		// wake.
		Boolean wake_on = !"false".equalsIgnoreCase(intent.getStringExtra("wake_on"));
		if(wake_on) {
			PowerManager.WakeLock wake_lock = null;
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if(pm!=null) {
				// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is
				// released 5000 ms later by the Handler posted below. fWakeLock is null when the
				// PowerManager is unavailable.
				wake_lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "sspush");		
				if(wake_lock!=null) {
					wake_lock.acquire();
				}
			}
			final PowerManager.WakeLock fWakeLock = wake_lock;

			Handler h = new Handler();
			h.postDelayed(new Runnable() {    			
				@Override
				public void run() {
					if(wake_on&&fWakeLock!=null) {
						fWakeLock.release();
					}
				}
			}, 5000);		
		}
	}

	public void onMessage(Context context, Intent intent) {
		// While push notifications are paused, every message is discarded before any parsing.
		if(SSPush.getPausePushNoti(context)) return;

		int msgId = 0;
		String szMsgId = "";
		try {
			// msg_id must be a decimal int. If it is missing or unparsable, the low 32 bits of the
			// current time are used, and that value is also the string stored for duplicate
			// checks.
			szMsgId = intent.getStringExtra("msg_id");
			msgId = Integer.parseInt(szMsgId);
		} catch (Exception e) {
			msgId = (int)System.currentTimeMillis();
			szMsgId = String.valueOf(msgId);
		}

		// prevent duplicated push
		String prevMsgId = SSPush.getPref(context, "msg_id");

		if(prevMsgId.length()<=0 || !prevMsgId.equalsIgnoreCase(szMsgId)) {
			SSPush.setPref(context, "msg_id", szMsgId);
			onMessageDetail(context, intent, msgId);
		}
	}

	/**
	 * Called on registration error.
	 * 
	 * @param context
	 * @param errorId the error reported by the registration intent
	 */
	public void onError(Context context, String errorId) {
		// The empty id makes processRegister return at its first check, so nothing is stored or
		// sent.
		processRegister(context, "");
	}

	/**
	 * A token that differs from the stored device_token marks the state dirty, and so does each
	 * call that brings register_cnt to a multiple of 5. Dirty stays set until a server reply with
	 * status 200–399 clears it, so a failed upload is retried on the next call.
	 */
	private void processRegister(Context context, String registrationId) {
		Log.d(TAG, registrationId);

		// A null or empty id returns before any preference changes.
		if(registrationId == null || registrationId.length() == 0) {
			return;
		}

		// check limitation
		String prevDeviceToken = SSPush.getPref(context, "device_token");
		if(!prevDeviceToken.equalsIgnoreCase(registrationId)) {
			SSPush.setPrefBool(context, "dirty", true);
		}

		int registerCnt = SSPush.getPrefInt(context, "register_cnt");
		registerCnt++;
		SSPush.setPrefInt(context, "register_cnt", registerCnt);
		if((registerCnt%5)==0) {
			SSPush.setPrefBool(context, "dirty", true);
		}

		boolean dirty = SSPush.getPrefBool(context, "dirty");

		if(dirty) {
			// send the token to the push server
			SSPush.setPref(context, "device_token", registrationId);
			Hashtable<String,String> data = new Hashtable<String,String>();
			data.put("task", "register");
			data.put("method", "gcm");

			data.put("deviceuid", SSPush.getPref(context, "device_uid"));
			data.put("appname", SSPush.getPref(context, "app_name"));
			data.put("devicetoken", SSPush.getPref(context, "device_token"));
			data.put("appversion", SSPush.getPref(context, "app_version"));
			data.put("devicename", SSPush.getPref(context, "device_name"));
			data.put("devicemodel", SSPush.getPref(context, "device_model"));
			data.put("deviceversion", SSPush.getPref(context, "device_version"));
			data.put("language", SSPush.getPref(context, "langugage"));
			data.put("timezone", SSPush.getPref(context, "timezone"));
			data.put("country", SSPush.getPref(context, "country"));
			data.put("pushbadge", "enabled");
			data.put("pushalert", "enabled");
			data.put("pushsound", "enabled");

			String status = "active";
			if(registrationId.length() == 0) {
				status = "uninstalled";
			}
			data.put("status", status);

			PushRegisterTask up = new PushRegisterTask();
			ResponseHandler<Boolean> handler = new ResponseHandler<Boolean>() {				
				@Override
				public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					boolean bSucceed = false;

					// A null response counts as 404, which leaves dirty set.
					int statusCode = 404;
					if(response!=null)
					{
						statusCode = response.getStatusLine().getStatusCode();
					}

					// Statuses 200 through 399 count as success and clear the dirty flag.
					bSucceed = statusCode>=200 && statusCode<400;
					if(bSucceed) {

						SSPush.setPrefBool(context, "dirty", false);
					}

					return null;				
				}
			};
			up.setParam("https://push.vendor.example/c2dm.php", data, handler);

			up.execute(SSNetworkThreadExecutor.inst(),new Long[] {});
		}
	}

	/**
	 * Called when registration succeeds.
	 * 
	 * @param context
	 * @param registrationId
	 */
	public void onRegistered(Context context, String registrationId) {
		processRegister(context, registrationId);
	}

	/**
	 * Unregistration also passes an empty id and ends at the same early return in processRegister.
	 */
	public void onUnregistered(Context context) {
		processRegister(context, "");
	}
}
