/*
 * One shared instance serves every text view, since the class adds no fields. A tap is matched to
 * a span by character offset, not by pixel bounds.
 */
package tw.org.miroria.onlinebible;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Keeps text selectable, and hands a tap on a clickable span, such as a footnote or outline
 * number, to that span.
 */
class ClickMovement extends ArrowKeyMovementMethod {
	static final ClickMovement INSTANCE = new ClickMovement();

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		Layout layout = widget.getLayout();
		// Only a finger lift is examined. With no layout yet, the offset lookup is skipped and the
		// event goes to the superclass.
		if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
			// Padding is subtracted and scroll is added, so a tap on a scrolled view maps to the
			// text under the finger.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
			if (spans.length > 0) {
				spans[0].onClick(widget);
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
