/*
 * On confirmation, asks main's billing service for a buy intent for the "footnotes" in-app product
 * and launches it. The request code 1001 is used, so the result returns to the activity. Any
 * failure, such as a missing bundle or service, is logged and nothing else happens.
 */
package tw.org.miroria.onlinebible;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

class PurchaseOkListener implements DialogInterface.OnClickListener {
  private final Main main;

  PurchaseOkListener(Main main) {
    this.main = main;
  }

  @Override
  public void onClick(DialogInterface d, int w) {
    try {
      Bundle buyIntentBundle = main.mService.getBuyIntent(3, main.getPackageName(),
          "footnotes", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      main.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
          Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
    } catch (Exception e) {
      Log.e("", Log.getStackTraceString(e));
    }
  }
}
