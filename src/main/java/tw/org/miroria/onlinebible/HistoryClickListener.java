/*
 * Handles confirming a history entry: it takes the entry at the picker's current value and jumps
 * to its book and chapter. Before jumping it registers a page-loaded listener. A saved footnote
 * reopens that footnote at its verse; otherwise a positive scroll offset restores that position.
 */
package tw.org.miroria.onlinebible;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;

import java.util.List;

import net.simonvt.widget.NumberPicker;

import org.apache.commons.lang3.StringUtils;

class HistoryClickListener implements DialogInterface.OnClickListener {
  private final List<History> list;
  private final NumberPicker hsPicker;
  private final Main main;

  HistoryClickListener(List<History> list, NumberPicker hsPicker, Main main) {
    this.list = list;
    this.hsPicker = hsPicker;
    this.main = main;
  }

  @Override
  public void onClick(DialogInterface d, int w) {
    // The picker value is used directly as an index into list, so the picker range must match the
    // list size.
    final History h = list.get(hsPicker.getValue());
    // restore the footnote or the scroll position once the chapter page is loaded
    if (StringUtils.isNotEmpty(h.footnote)) {
      main.setOnPageLoadedListener(new Main.OnPageLoadedListener() {
        @Override
        public void onLoad(View p) {
          main.jump(p, Footnote.verse(h.footnote), h.footnote);
        }
      });
    } else if (h.scrollY > 0) {
      main.setOnPageLoadedListener(new Main.OnPageLoadedListener() {
        @Override
        public void onLoad(View p) {
          final ScrollView scroll = ((ScrollView) p.findViewById(R.id.scroll));
          // Scrolling is posted so it runs after the loaded page has been laid out.
          scroll.post(new Runnable() {
            @Override
            public void run() {
              scroll.smoothScrollTo(0, h.scrollY);
            }
          });
        }
      });
    }
    // When jump returns false, the current page is selected again through its zero-based index.
    if (!main.jump(h.bookId, h.chId))
      main.onPageSelected(main.currentCumulativeChapter - 1);
  }
}
