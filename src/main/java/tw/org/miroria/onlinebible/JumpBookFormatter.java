/*
 * Shows each book picker value as the name of the book with that id.
 */
package tw.org.miroria.onlinebible;

import net.simonvt.widget.NumberPicker;

class JumpBookFormatter implements NumberPicker.Formatter {
  private final Main main;

  JumpBookFormatter(Main main) {
    this.main = main;
  }

  @Override
  public String format(int bookId) {
    return main.book(bookId).name;
  }
}
