/*
 * Keeps the chapter picker in step with the book picker. On each book change the chapter maximum
 * becomes that book's chapter count and the unit label changes to match.
 */
package tw.org.miroria.onlinebible;

import android.widget.TextView;

import net.simonvt.widget.NumberPicker;

class JumpBookChangeListener implements NumberPicker.OnValueChangeListener {
  private final Main.JumpDialog dialog;
  private final NumberPicker chPicker;
  private final TextView unit;

  JumpBookChangeListener(Main.JumpDialog dialog, NumberPicker chPicker, TextView unit) {
    this.dialog = dialog;
    this.chPicker = chPicker;
    this.unit = unit;
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldBookId, int newBookId) {
    chPicker.setMaxValue(Chapter.count(newBookId));
    unit.setText(Chapter.displayUnit(dialog.getResources(), newBookId));
  }
}
