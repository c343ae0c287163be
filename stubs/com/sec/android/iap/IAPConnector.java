package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Samsung IAP service's binder interface (package com.sec.android.iap), written in
 * the shape an AIDL file gives, local calls only. See IAPService.
 */
public interface IAPConnector extends IInterface {
	/** STATUS_CODE (0 = ok), ERROR_STRING, IAP_UPGRADE_URL */
	Bundle init(int mode) throws RemoteException;

	/** STATUS_CODE, ERROR_STRING, RESULT_LIST (JSON per purchased item) */
	Bundle getItemsInbox(String packageName, String groupId, int startNum, int endNum, String startDate, String endDate) throws RemoteException;

	abstract class Stub extends Binder implements IAPConnector {
		private static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAPConnector asInterface(IBinder obj) {
			// A remote binder gives null here; generated AIDL code would return a proxy.
			return obj == null ? null : (IAPConnector) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
