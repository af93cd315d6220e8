/*
 * On confirmation, jumps to the book and chapter picked, passing both picker values directly as
 * ids.
 */
package tw.org.miroria.onlinebible;

import android.content.DialogInterface;

import net.simonvt.widget.NumberPicker;

class JumpOkListener implements DialogInterface.OnClickListener {
  private final Main main;
  private final NumberPicker bookPicker;
  private final NumberPicker chPicker;

  JumpOkListener(Main main, NumberPicker bookPicker, NumberPicker chPicker) {
    this.main = main;
    this.bookPicker = bookPicker;
    this.chPicker = chPicker;
  }

  @Override
  public void onClick(DialogInterface d, int w) {
    main.jump(bookPicker.getValue(), chPicker.getValue());
  }
}
