/*
 * Formats each history picker entry as the book name, a space, and the entry's display id from the
 * history list at that index.
 */
package tw.org.miroria.onlinebible;

import java.util.List;

import net.simonvt.widget.NumberPicker;

class HistoryFormatter implements NumberPicker.Formatter {
  private final Main.HistoriesDialog dialog;
  private final List<History> list;
  private final Main main;

  HistoryFormatter(Main.HistoriesDialog dialog, List<History> list, Main main) {
    this.dialog = dialog;
    this.list = list;
    this.main = main;
  }

  @Override
  public String format(int idx) {
    History h = list.get(idx);
    return new StringBuilder(main.book(h.bookId).name)
        .append(" ")
        .append(h.displayId(dialog.getResources()))
        .toString();
  }
}
