package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the app store's billing service. Any binder but a test's own answers unpaid: no
 * item is owned, and no buy intent is given.
 */
public interface IInAppBillingService extends IInterface {
	int BILLING_UNAVAILABLE = 3;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder binder) {
			// A null binder also gets Unpaid here, while the generated asInterface returns null
			// for null.
			return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : new Unpaid();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	class Unpaid extends Stub {
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return b;
		}
	}
}
