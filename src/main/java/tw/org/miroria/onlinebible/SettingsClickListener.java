/*
 * Applies a chosen setting and redraws. It dismisses the dialog, stores the choice by its index,
 * re-renders the chapter text of the pager's current page, then re-renders outlines. The setting
 * is stored before rendering so both redraws use it.
 */
package tw.org.miroria.onlinebible;

import android.content.DialogInterface;

class SettingsClickListener implements DialogInterface.OnClickListener {
  private final Main.SettingsDialog dialog;
  private final Main main;

  SettingsClickListener(Main.SettingsDialog dialog, Main main) {
    this.dialog = dialog;
    this.main = main;
  }

  @Override
  public void onClick(DialogInterface d, int which) {
    dialog.dismiss();
    main.setSetting(which);
    main.render((CopyText) main.chAdapter.getItem(main.pager.getCurrentItem()).getView()
        .findViewById(R.id.chapter));
    main.renderOutlines();
  }
}
