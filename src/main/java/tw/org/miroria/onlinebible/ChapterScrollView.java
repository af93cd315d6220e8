/*
 * Reports a settled scroll position: each scroll change hides the soft buttons and records the
 * position and step size. Once a step of at most 5 pixels is seen, a check runs 500 ms later and
 * calls the listener only if the latest step is still that small. throttled allows one pending
 * check at a time.
 */
package tw.org.miroria.onlinebible;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ChapterScrollView extends ScrollView {

	int currentY;
	int deltaY;
	boolean throttled;

	OnScrollEndListener onScrollEnd;

	interface OnScrollEndListener {
		void onScrollEnd(int scrollY);
	}

	static final int scrollThreshold = 5;

    public ChapterScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChapterScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChapterScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		Utils.hideSoftButtons(this);
		currentY = t;
		deltaY = Math.abs(t - oldt);
		if (onScrollEnd != null && !throttled && deltaY <= scrollThreshold) {
			// wait 500 millis and report the scroll position if scrolling has settled
			throttled = true;
			postDelayed(new Runnable() {

				@Override
				public void run() {
					if (deltaY <= scrollThreshold) {
						onScrollEnd.onScrollEnd(currentY);
					}
					// Cleared whether or not the listener fired, so the next small step can
					// schedule a new check.
					throttled = false;
				}
			}, 500L);
		}
	}

}
