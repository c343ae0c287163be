package kr.co.sysavan.ssiap.ssapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.sec.android.iap.IAPConnector;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.sysavan.ssiap.R;
import kr.co.sysavan.sspatcher.SSLog;

/**
 * Talks to the Samsung IAP package (com.sec.android.iap): its account and payment activities and
 * its IAPConnector service. Mode 1 is the test mode, 0 the real one.
 */
public class SamsungIapHelper {
	private static final String TAG = "SamsungIapHelper";
	public static final String IAP_PACKAGE_NAME = "com.sec.android.iap";
	public static final String IAP_SERVICE_ACTION = "com.sec.android.iap.service.iapService";
	public static final String ACCOUNT_ACTIVITY = "com.sec.android.iap.activity.AccountActivity";
	public static final String PAYMENT_ACTIVITY = "com.sec.android.iap.activity.PaymentMethodListActivity";
	public static final int IAP_ERROR_INITIALIZATION = -1000;

	public interface OnIapBindListener {
		/**
		 * result is 0 on success, otherwise IAP_ERROR_INITIALIZATION. It may run inside
		 * bindIapService itself or later on the main thread.
		 */
		void onBindIapFinished(int result);
	}

	private final Context mContext;
	/**
	 * Passed to the service by init, so it must be set before init is called.
	 */
	private int mMode = 0;
	private IAPConnector mIapConnector = null;
	private ServiceConnection mServiceConn = null;

	public SamsungIapHelper(Activity activity) {
		// The application context, so the binding does not hold the activity. bindService and
		// unbindService must both use this same context.
		mContext = activity.getApplicationContext();
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public boolean isInstalledIapPackage(Context context) {
		try {
			// Only presence is checked here: a disabled package still counts as installed. Use
			// isValidIapPackage when the package must be usable.
			context.getPackageManager().getApplicationInfo(IAP_PACKAGE_NAME, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The package is there and enabled. */
	public boolean isValidIapPackage(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(IAP_PACKAGE_NAME, 0);
			return ai.enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Result comes to onActivityResult with request code 2. */
	public void startAccountActivity(Activity activity) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(IAP_PACKAGE_NAME, ACCOUNT_ACTIVITY));
		activity.startActivityForResult(intent, 2);
	}

	/** Asks to install the IAP package; onNo runs when the user declines. */
	public void installIapPackage(final Activity activity, final Runnable onNo) {
		showIapDialog(activity, activity.getString(R.string.ssiap_alert_title_info), activity.getString(R.string.ssiap_msg_iap_is_not_installed), onNo, new Runnable() {
			@Override
			public void run() {
				// Opens the store page of the IAP package. If no app handles the link, the error
				// is only logged.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + IAP_PACKAGE_NAME));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					SSLog.e(TAG, "", e);
				}
			}
		});
	}

	public void bindIapService(final OnIapBindListener listener) {
		// Already connected, so success is reported at once and no second binding is made.
		if (mIapConnector != null) {
			listener.onBindIapFinished(0);
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// asInterface returns null for a null binder, which is reported as
				// IAP_ERROR_INITIALIZATION.
				mIapConnector = IAPConnector.Stub.asInterface(service);
				listener.onBindIapFinished(mIapConnector != null ? 0 : IAP_ERROR_INITIALIZATION);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared so that init and getItemsInbox fail through their catch blocks instead
				// of calling a dead connector.
				mIapConnector = null;
			}
		};
		// setPackage makes the intent explicit, which bindService requires from Android 5.0 on.
		Intent intent = new Intent(IAP_SERVICE_ACTION).setPackage(IAP_PACKAGE_NAME);
		// When bindService returns false no connection callback will come. The listener is told
		// here instead, and the connection object is dropped.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onBindIapFinished(IAP_ERROR_INITIALIZATION);
		}
	}

	/** Blocking; call off the main thread. */
	public ErrorVO init() {
		try {
			// A null connector (not yet bound, or disconnected) throws here and comes back as
			// IAP_ERROR_INITIALIZATION with the exception text.
			Bundle b = mIapConnector.init(mMode);
			return new ErrorVO(b.getInt("STATUS_CODE"), b.getString("ERROR_STRING"), b.getString("IAP_UPGRADE_URL"));
		} catch (Exception e) {
			SSLog.e(TAG, "init", e);
			return new ErrorVO(IAP_ERROR_INITIALIZATION, e.toString(), null);
		}
	}

	/** Result comes to onActivityResult with the given request code. */
	public void startPurchase(Activity activity, int requestCode, String groupId, String itemId) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(IAP_PACKAGE_NAME, PAYMENT_ACTIVITY));
		intent.putExtra("THIRD_PARTY_NAME", activity.getPackageName());
		intent.putExtra("ITEM_GROUP_ID", groupId);
		intent.putExtra("ITEM_ID", itemId);
		activity.startActivityForResult(intent, requestCode);
	}

	/** All purchased items of the group: STATUS_CODE, RESULT_LIST, ERROR_STRING. Blocking. */
	public Bundle getItemsInbox(String groupId) {
		// The end of the queried range is today, formatted yyyyMMdd in the default time zone.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		try {
			return mIapConnector.getItemsInbox(mContext.getPackageName(), groupId, 1, Integer.MAX_VALUE, "20000101", today);
		} catch (Exception e) {
			SSLog.e(TAG, "getItemsInbox", e);
			// A failure is given the same shape as a service answer, so callers read STATUS_CODE
			// and ERROR_STRING either way.
			Bundle b = new Bundle();
			b.putInt("STATUS_CODE", IAP_ERROR_INITIALIZATION);
			b.putString("ERROR_STRING", e.toString());
			return b;
		}
	}

	/** onOk may be null (then OK only closes); onCancelOrNo runs on "no" or cancel. */
	public void showIapDialog(Activity activity, String title, String msg, final Runnable onCancelOrNo, final Runnable onOk) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg);
		b.setPositiveButton(R.string.ssiap_btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onOk != null)
					onOk.run();
			}
		});
		b.setNegativeButton(R.string.ssiap_btn_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onCancelOrNo != null)
					onCancelOrNo.run();
			}
		});
		// Back or any other cancel runs the same action as "no".
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onCancelOrNo != null)
					onCancelOrNo.run();
			}
		});
		b.show();
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Only unbinds what bindIapService bound. A second dispose call does nothing because
			// the connection is cleared.
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mIapConnector = null;
	}
}
