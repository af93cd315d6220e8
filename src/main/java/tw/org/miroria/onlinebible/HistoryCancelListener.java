/*
 * Does nothing on click, so the button only closes the dialog.
 */
package tw.org.miroria.onlinebible;

import android.content.DialogInterface;

class HistoryCancelListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface d, int w) {}
}
