/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast arrives.
 * Each scheduled push is a LocalPushItem stored as JSON in the localpushdb SharedPreferences under
 * its request code. The same code also serves as the alarm Intent's action and the PendingIntent
 * request code, which is how onReceive finds the item and unregisterLocalPush finds the alarm to
 * cancel. When an alarm fires, onReceive loads the item, deletes it from storage, wakes the
 * screen, and posts a notification that opens the app's launch activity with the item's JSON
 * attached.
 */
package kr.co.sysavan.sspush;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspush.v4.NotificationCompat;

import org.json.JSONObject;

public class SSLocalPush extends BroadcastReceiver {
	public static final String TAG = "SSLocalPush";
	
	public static final String PrefName = "localpushdb";
	
	public static final String INTENT_EXTRA_DATA_KEY = "localpushinfo";
	
	/**
	 * The public register, unregister and list methods hold this lock so their preference reads
	 * and writes do not interleave.
	 */
	static final Object gSync = new Object();

	
	public static class LocalPushItem {
		public static final String DateFormatPattern = "yyyyMMddHHmmss";
		/**
		 * Each constructor switches this shared formatter to GMT, so stored fire times are GMT
		 * whatever the calendar's own zone.
		 */
		public static final SimpleDateFormat DateFormat = new SimpleDateFormat(DateFormatPattern);
		public int reqcode = 0;
		public Calendar firetime = null;
		public String msg = "";
		public String data = "";
		public boolean silentMode = false;
		
		public LocalPushItem(int reqcode,
				Calendar firetime, String msg, String data, boolean silentMode) {
			DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			this.reqcode = reqcode;
			this.firetime = firetime;
			this.msg = msg;
			this.data = data;
			this.silentMode = silentMode;
		}
		
		/**
		 * A missing or malformed key stops filling at that point without throwing. A bad firetime
		 * leaves firetime at the current time, while a missing reqcode leaves reqcode 0 and
		 * firetime null.
		 */
		public LocalPushItem(JSONObject jobj) {
			try {
				DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				
				reqcode = jobj.getInt("reqcode");
				firetime = Calendar.getInstance();
				firetime.setTime(DateFormat.parse(jobj.getString("firetime")));
				msg = jobj.getString("msg");
				data = jobj.getString("data");
				silentMode = jobj.optBoolean("silentmode", false);
			} catch (Exception e) {
			}
		}
		
		/**
		 * Writes the same keys the JSON constructor reads, so an item round-trips through storage
		 * and Intent extras. With a null firetime the object holds only reqcode.
		 */
		public JSONObject toJsonObject() {
			JSONObject ret = new JSONObject();
			
			try {
				ret.put("reqcode", reqcode);
				ret.put("firetime", DateFormat.format(firetime.getTime()));
				ret.put("msg", msg);
				ret.put("data", data);
				ret.put("silentmode", silentMode);
			} catch (Exception e) {
			}
			
			return ret;
		}
	}
	
	/**
	 * The key is the request code as a string, so registering the same code again overwrites the
	 * earlier entry.
	 */
	static void addToDb(Context context, LocalPushItem p) {
		if (p == null) {
			return;
		}
		
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		try {
			SharedPreferences.Editor ed = pref.edit();
			ed.putString("" + p.reqcode, p.toJsonObject().toString());
			ed.commit();
		} catch (Exception e) {
			SSLog.e(TAG, "addToDb error", e);
		}
	}
	
	static void removeFromDb(Context context, int reqCode) {
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		try {
			SharedPreferences.Editor ed = pref.edit();
			ed.remove("" + reqCode);
			ed.commit();
		} catch (Exception e) {
			SSLog.e(TAG, "removeFromDb error", e);
		}
	}
	
	/**
	 * Returns null when no entry exists or its text is not valid JSON, and in the latter case the
	 * entry is deleted. Field-level errors pass through unnoticed because the LocalPushItem
	 * constructor swallows them.
	 */
	static LocalPushItem getFromDb(Context context, int reqCode) {
		LocalPushItem ret = null;
		
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		String data = pref.getString("" + reqCode, null);
		if (data != null) {
			try {
				ret = new LocalPushItem(new JSONObject(data));
			} catch (Exception e) {
				SSLog.e(TAG, "getFromDb parsing error");
				removeFromDb(context, reqCode);
			}
		}
		
		return ret;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int reqCode = -1;
		// The alarm Intent carries the request code as its action. An action that is not a number
		// leaves reqCode at -1.
		String reqCodeStr = intent.getAction();
		try {
			reqCode = Integer.parseInt(reqCodeStr);
		} catch (Exception e) {
		}
		
		LocalPushItem item = getFromDb(context, reqCode);
		// If the stored entry is gone or unreadable, the JSON copy placed in the extra at
		// registration is used instead, and reqCode is then taken from that copy.
		if (item == null) {
			String localpushinfo = intent.getStringExtra(INTENT_EXTRA_DATA_KEY);
			if (localpushinfo != null) {
				try {
					item = new LocalPushItem(new JSONObject(localpushinfo));
					reqCode = item.reqcode;
				} catch (Exception e) {
		        	SSLog.e(TAG, "parse error ", e);
		        }
			}
		}
		
		if (item != null) {
			Log.i(TAG, "onReceive " + item.toJsonObject().toString());
		} else {
			Log.i(TAG, "onReceive item = null");
		}
		
		PowerManager.WakeLock wake_lock = null;
		try {
			String title = SSPush.getAppName(context);
			if (title.length() == 0) {
				title = StringRes.getStrings(context).failsafe_app_name();
			}
			
			int iconRes = SSPush.getIconResVal(context);
			
			// A negative id from SSPush falls back to the application's own icon.
			if (iconRes < 0) {
				iconRes = context.getApplicationInfo().icon;
			}
			
			// Removing the entry before showing makes each push one-shot: it no longer appears in
			// getRegisteredLocalPushes, and unregisterLocalPush ignores it.
			removeFromDb(context, reqCode);
			
			String msg = item.msg;
			
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				// Wakes the screen and keeps it on; the lock is released 5000 ms later by the
				// posted runnable, or at once in the catch below if showing fails.
				wake_lock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"sslocalpush");
				if (wake_lock != null) {
					wake_lock.acquire();
				}
			}
			
			PackageManager pkgManager = context.getPackageManager();
	        Intent newIntent = pkgManager.getLaunchIntentForPackage(
	        		context.getPackageName());
	        // Tapping brings the launch activity forward. CLEAR_TOP with SINGLE_TOP reuses an
	        // existing instance, which then receives the item JSON under the same extra key.
	        newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            newIntent.setAction(Intent.ACTION_MAIN);
            if (item != null) {
            	newIntent.putExtra(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
            }

            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    			| Intent.FLAG_ACTIVITY_CLEAR_TOP
                    			| Intent.FLAG_ACTIVITY_SINGLE_TOP);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(iconRes);
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setTicker(msg);
            
            // Silent mode keeps only the default light; otherwise default sound, vibration and
            // lights all apply.
            if (item.silentMode) {
            	builder.setDefaults(Notification.DEFAULT_LIGHTS);
            } else {
            	builder.setDefaults(Notification.DEFAULT_ALL);
            }
            
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(contentIntent);
            
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(builder);
            bts.setBigContentTitle(title);
            bts.bigText(msg);
            
            Notification n = bts.build();
            
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Because the id is always 0, a newer local push replaces one still on screen instead
            // of adding another.
            nm.notify(0, n);
            
            // The delayed runnable runs on the current thread's looper and releases the lock 5000
            // ms after posting.
            final PowerManager.WakeLock fWakeLock = wake_lock;
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (fWakeLock != null) {
						fWakeLock.release();
					}
				}
			}, 5000);
		} catch (Exception e) {
			SSLog.e(TAG, "", e);
			if (wake_lock != null && wake_lock.isHeld()) {
				wake_lock.release();
			}
		}
	}
	
	/**
	 * Lists the stored items in no set order. Entries whose value is not a string or fails JSON
	 * parsing are logged and skipped.
	 */
	public static ArrayList<LocalPushItem> getRegisteredLocalPushes(Context context) {
		ArrayList<LocalPushItem> ret = new ArrayList<LocalPushItem>();
		
		synchronized (gSync) {
			SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
			Map<String,?> arrData = pref.getAll();
			
			for (Map.Entry<?, ?> item : arrData.entrySet()) {
				try {
					ret.add(new LocalPushItem(new JSONObject((String) item.getValue())));
				} catch (Exception e) {
					SSLog.e(TAG, "Parsing error", e);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Setting the action makes each request code a distinct PendingIntent, because Intent matching
	 * compares actions but not extras. FLAG_UPDATE_CURRENT refreshes the extra when a code is
	 * reused. The item is stored before the alarm is set, and RTC_WAKEUP fires at the absolute
	 * instant of fireTime, waking the device if needed.
	 */
	public static void registerLocalPush(Context context,
			int reqCode, Calendar fireTime, String message, 
			String extInfo, boolean silentMode) {
		synchronized (gSync) {
			LocalPushItem item = new LocalPushItem(reqCode,
					fireTime, message, extInfo, silentMode);
			
			Intent intent = new Intent(context, SSLocalPush.class);
			intent.putExtra(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
			intent.setAction("" + reqCode);
			PendingIntent sender = PendingIntent.getBroadcast(context,
					reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			addToDb(context, item);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, fireTime.getTimeInMillis(), sender);
		}
	}
	
	/**
	 * 로컬 푸시 등록
	 * @param context
	 * @param reqCode		0 보다 크거나 같은 int 값 (unregisterLocalPush 할 때 필요)
	 * @param fireTime		푸시 알림 띄워야 하는 현지 시간
	 * @param message		푸시 메세지
	 * @param extInfo		임의의 스트링을 설정 가능하며 
	 * 						푸시 알림 클릭시 인텐트로 날아옴
	 */
	public static void registerLocalPush(Context context,
			int reqCode, Calendar fireTime, String message, 
			String extInfo) {
		// Silent mode is off, so the notification uses default sound, vibration and lights.
		registerLocalPush(context, reqCode, fireTime, message, extInfo, false);
	}
	
	/**
	 * Builds an Intent with the same component and action as at registration, so getBroadcast
	 * yields a PendingIntent matching the scheduled one for AlarmManager.cancel. Codes with no
	 * stored entry, including pushes that have already fired, are ignored.
	 */
	public static void unregisterLocalPush(Context context, int reqCode) {
		synchronized (gSync) {
			LocalPushItem item = getFromDb(context, reqCode);
			
			if (item != null) {
				Intent intent = new Intent(context, SSLocalPush.class);
				intent.setAction("" + reqCode);
				PendingIntent sender = PendingIntent.getBroadcast(context,
						reqCode, intent, 0);
				
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				
				am.cancel(sender);

				removeFromDb(context, reqCode);
			}
		}
	}
}
