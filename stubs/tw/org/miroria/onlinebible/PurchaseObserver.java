/*
 * Declares abstract billing callbacks; the constructor keeps neither the activity nor the handler.
 */
package tw.org.miroria.onlinebible;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the old billing service's observer, which no service calls here.
 */
public abstract class PurchaseObserver {
	protected PurchaseObserver(Activity activity, Handler handler) {
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
