/*
 * Fetches one footnote by id through the cached HTTP helper off the UI thread, then fills the
 * already shown dialog. A failed fetch or parse leaves the footnote null, which shows the
 * disconnected dialog. Otherwise the loading spinner is hidden and the footnote text appears with
 * main's adjusted text size and line spacing.
 */
package tw.org.miroria.onlinebible;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;

class FootnoteLoadTask extends AsyncTask<Void, Void, Footnote> {
  private final Main.FootnoteDialog dialog;
  private final Main main;
  private final String id;
  private final Dialog d;

  FootnoteLoadTask(Main.FootnoteDialog dialog, Main main, String id, Dialog d) {
    this.dialog = dialog;
    this.main = main;
    this.id = id;
    this.d = d;
  }

  @Override
  protected Footnote doInBackground(Void... p) {
    String locale = Utils.getLocale(main);
    Footnote f = null;
    try {
      // Any exception is swallowed, so f stays null and onPostExecute takes the disconnected path.
      f = Footnote.of(id, Utils.httpGetCached(main, locale, Footnote.url(locale, id)));
    } catch (Exception e) {}
    return f;
  }

  @Override
  protected void onPostExecute(Footnote f) {
    if (f == null)
      Utils.showDisconnectedDialog(dialog.getResources(), dialog.getFragmentManager());
    else {
      d.findViewById(R.id.loading).setVisibility(View.GONE);
      d.findViewById(R.id.footnote_line).setVisibility(View.VISIBLE);

      CopyText content = (CopyText) d.findViewById(R.id.footnote);
      content.setVisibility(View.VISIBLE);
      content.setTextSize(TypedValue.COMPLEX_UNIT_SP, main.adjustTextSize(Utils.mediumTextSize));
      // The adjusted spacing is converted from dp to pixels and added as extra spacing; the
      // multiplier 1 leaves normal line height unchanged.
      content.setLineSpacing(main.dpToPx(main.adjustLineSpacing(Utils.LINE_SPACING)), 1);
      content.setText(f.content);

      Utils.logUsage();
    }
  }
}
