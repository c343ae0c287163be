package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Google Play's in-app billing v3 service interface, written by hand in the shape that the AIDL
 * tool generates (the build has no aidl step): the interface, a Stub for an implementation and a
 * Proxy for a service in another process.
 */
public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		/**
		 * The codes must stay consecutive and in this order, because they are the wire contract
		 * with the service and onTransact's range check depends on them.
		 */
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder in this process returns the implementation itself, so
		 * calls skip parceling. Any other binder gets a Proxy.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) {
				return (IInAppBillingService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the framework's descriptor query before any interface check.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the consecutive range go to Binder's default handling.
			if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
				return super.onTransact(code, data, reply, flags);
			}
			// This rejects a parcel written under another descriptor. Every call starts with
			// version and package, so they are read once here; the remaining fields must be read
			// in the order Proxy.call writes them.
			data.enforceInterface(DESCRIPTOR);
			int apiVersion = data.readInt();
			String packageName = data.readString();
			Bundle result = null;
			int intResult = 0;
			switch (code) {
			case TRANSACTION_isBillingSupported:
				intResult = isBillingSupported(apiVersion, packageName, data.readString());
				break;
			case TRANSACTION_getSkuDetails:
				// The type string comes before the bundle, because Proxy.call writes all strings
				// first.
				result = getSkuDetails(apiVersion, packageName, data.readString(), readBundle(data));
				break;
			case TRANSACTION_getBuyIntent:
				result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
				break;
			case TRANSACTION_getPurchases:
				result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
				break;
			// After the range check, only consumePurchase's code can reach here.
			default:
				intResult = consumePurchase(apiVersion, packageName, data.readString());
				break;
			}
			reply.writeNoException();
			// The two int calls write a bare int; the others write a presence flag and then the
			// bundle.
			if (code == TRANSACTION_isBillingSupported || code == TRANSACTION_consumePurchase) {
				reply.writeInt(intResult);
			} else {
				writeBundle(reply, result);
			}
			return true;
		}

		/**
		 * A flag of 0 means null, and any other value means a bundle follows. writeBundle produces
		 * this format.
		 */
		static Bundle readBundle(Parcel p) {
			return p.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p) : null;
		}

		static void writeBundle(Parcel p, Bundle b) {
			if (b != null) {
				p.writeInt(1);
				b.writeToParcel(p, 0);
			} else {
				p.writeInt(0);
			}
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/** Sends one call: the version, the package and then the given strings or bundle. */
			private Parcel call(int code, int apiVersion, String packageName, Bundle bundle, String... args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					for (String a : args) {
						data.writeString(a);
					}
					// Only getSkuDetails carries a bundle, after its string. For the other calls
					// nothing is written, whatever bundle is passed.
					if (code == TRANSACTION_getSkuDetails) {
						writeBundle(data, bundle);
					}
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
				return reply;
			}

			/**
			 * The reply is recycled after its value is read and must not be used again.
			 */
			private static int intOf(Parcel reply) {
				int r = reply.readInt();
				reply.recycle();
				return r;
			}

			private static Bundle bundleOf(Parcel reply) {
				Bundle b = readBundle(reply);
				reply.recycle();
				return b;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				return intOf(call(TRANSACTION_isBillingSupported, apiVersion, packageName, null, type));
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				return bundleOf(call(TRANSACTION_getSkuDetails, apiVersion, packageName, skusBundle, type));
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				return bundleOf(call(TRANSACTION_getBuyIntent, apiVersion, packageName, null, sku, type, developerPayload));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				return bundleOf(call(TRANSACTION_getPurchases, apiVersion, packageName, null, type, continuationToken));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				return intOf(call(TRANSACTION_consumePurchase, apiVersion, packageName, null, purchaseToken));
			}
		}
	}
}
