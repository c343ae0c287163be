/*
 * Schedules and cancels local notifications keyed by a string, handing storage and alarms to
 * SSLocalPush with the application set through setApplication. Each key maps to a request code by
 * its hash, so adding a key again first cancels the earlier notification, and removal needs only
 * the key. Registration runs as a task on a single-thread executor, while removal runs on the
 * caller's thread.
 */
package kr.co.sysavan;

import android.app.Application;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;
import kr.co.sysavan.sspush.SSLocalPush;

import org.json.JSONObject;

public class SSGameLocalPush {
	static Application mApp = null;
    private static final SSOneThreadExecutor mExecutor = new SSOneThreadExecutor("ComicoDB");
	public static final SSOneThreadExecutor gDBExecutor = new SSOneThreadExecutor("SSGameLocalPush"); 
	
	public static void setApplication(Application app) {
		mApp = app;
	}
	
	/**
	 * The same key always gives the same code, which is what lets removeLocalPush find a
	 * notification added earlier.
	 */
	private static int convertKeyToReqCode(String key) {
		return key.hashCode();
	}
	
	public static void addLocalPush(String key, String date, String msg, int badgeNumber) {
		Calendar now = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			// A date that does not parse schedules nothing.
			dateFormat.parse(date);
		} catch (ParseException e) { return; }
		// After parse, the format's calendar holds the parsed time; times at or after now are
		// scheduled, and earlier ones are dropped.
		final Calendar fireTime = dateFormat.getCalendar();
		if (!fireTime.before(now)) {
			removeLocalPush(key);
			
			SSAsyncTask<Long, Long, Long> task = new SSAsyncTask<Long, Long, Long>() {
				@Override
				protected Long doInBackground(Long... params) { 
					String data = "{}";
					try {
						JSONObject jobj = new JSONObject();
						data = jobj.toString();
					} catch (Exception e) {}
					
					int reqCode = convertKeyToReqCode(key);
					SSLocalPush.registerLocalPush(mApp, reqCode, fireTime, msg, data);
					return null;
				}
			};
			task.execute(mExecutor, new Long(1));
		}
	}

	public static void removeLocalPush(String key) {
		int reqCode = convertKeyToReqCode(key);
		SSLocalPush.unregisterLocalPush(mApp, reqCode);
	}
	
	public static void removeAllLocalPushes() {
		ArrayList<SSLocalPush.LocalPushItem> pushes = SSLocalPush.getRegisteredLocalPushes(mApp);
		for (SSLocalPush.LocalPushItem lpi : pushes) {
			SSLocalPush.unregisterLocalPush(mApp, lpi.reqcode);
		}
	}
}
