/*
 * Shows a one-off notice dialog whose text is notice_2, with notice_1 and a blank line in front
 * when purchaseInfo is set. The view is inflated from the notice layout, and its close button
 * dismisses the dialog. The dialog ignores taps outside it.
 */
package tw.org.miroria.onlinebible;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class NoticeDialog extends DialogFragment {
  private boolean purchaseInfo;

  /**
   * Exceptions from showing the fragment are swallowed, so a failed show is silent.
   */
  static void show(FragmentManager mgr, boolean purchaseInfo) {
    NoticeDialog d = new NoticeDialog();
    d.purchaseInfo = purchaseInfo;
    try {
      d.show(mgr, null);
    } catch (Throwable e) {}
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String notice = getString(R.string.notice_2);
    if (purchaseInfo)
      notice = new StringBuilder(getString(R.string.notice_1))
          .append("\n\n")
          .append(notice)
          .toString();

    FragmentActivity acti = getActivity();
    final View v = acti.getLayoutInflater().inflate(R.layout.notice, null, false);
    ((TextView) v.findViewById(R.id.notice)).setText(notice);

    final Dialog d = new Dialog(acti, R.style.NoticeDialog);
    ((Button) v.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        d.dismiss();
      }
    });

    // Only the close button dismisses it; touching outside does nothing.
    d.setCanceledOnTouchOutside(false);
    d.setContentView(v);
    return d;
  }
}
