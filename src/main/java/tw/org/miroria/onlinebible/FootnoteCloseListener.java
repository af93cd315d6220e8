/*
 * Dismisses the dialog it was constructed with whenever the attached view is clicked.
 */
package tw.org.miroria.onlinebible;

import android.app.Dialog;
import android.view.View;

class FootnoteCloseListener implements View.OnClickListener {
  private final Dialog d;

  FootnoteCloseListener(Dialog d) {
    this.d = d;
  }

  @Override
  public void onClick(View v) {
    d.dismiss();
  }
}
