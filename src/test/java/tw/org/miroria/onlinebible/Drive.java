/*
 * Static helpers that the tests import wholesale. They share the main looper and the JVM-wide
 * http.proxyPort property, so they assume one test at a time. Everything moves forward by
 * advancing the main looper's clock, while until also sleeps in real time so that background
 * network work can finish.
 */
package tw.org.miroria.onlinebible;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user would: starts screens, taps, and runs the main looper until what the
 * user waits for is there.
 */
class Drive {
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void until(String what, Callable<Boolean> done) throws Exception {
		// Polls up to 600 times, each round idling 50 ms of looper time and sleeping 10 ms of real
		// time. That comes to about 30 s of looper time and at least 6 s of real time before
		// failing.
		for (int i = 0; i < 600; i++) {
			if (done.call()) {
				return;
			}
			idle(50);
			Thread.sleep(10);
		}
		fail("never happened: " + what);
	}

	static Main main() throws Exception {
		return main(new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Starts Main and waits for its chapter, and for the work it posts once the chapter is shown.
	 */
	static Main main(Intent intent) throws Exception {
		// setup() runs create, start, post-create, resume and visible, so the activity is already
		// attached when shown starts polling.
		Main m = Robolectric.buildActivity(Main.class, intent).setup().get();
		shown(m);
		return m;
	}

	static void shown(final Main m) throws Exception {
		// The pager, the current page and its text are checked in that order, because each is null
		// or empty until the one before exists. The fixed 1.5 s idle that follows lets delayed
		// posted work run.
		until("the chapter", () -> m.pager != null && page(m) != null && text(m).length() > 0);
		idle(1500);
	}

	static View page(Main m) {
		// Asks the adapter for the item at the current position; page returns null until that
		// item's view exists, which shown waits for.
		return m.chAdapter.getItem(m.pager.getCurrentItem()).getView();
	}

	/**
	 * The page's scroll position once a frame has advanced its scroll animation.
	 */
	static int scrolled(View page) {
		View scroll = page.findViewById(R.id.scroll);
		scroll.computeScroll();
		return scroll.getScrollY();
	}

	static CopyText chapter(Main m) {
		return (CopyText) page(m).findViewById(R.id.chapter);
	}

	static String text(Main m) {
		return chapter(m).getText().toString();
	}

	/**
	 * A finger's tap on the text at this offset.
	 */
	static void tap(TextView tv, int offset) {
		Layout layout = tv.getLayout();
		int line = layout.getLineForOffset(offset);
		// x is 1 px right of the character's leading edge and y is the line's vertical middle,
		// both shifted by padding, which reverses ClickMovement's conversion. Scroll is not added,
		// so the text view itself must be unscrolled.
		float x = layout.getPrimaryHorizontal(offset) + tv.getTotalPaddingLeft() + 1;
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2 + tv.getTotalPaddingTop();
		long t = SystemClock.uptimeMillis();
		// Down and up share one down time, with the up 50 ms later in event time, so the gesture
		// counts as a tap rather than a long press. The 100 ms idle lets posted click work run.
		tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	static Dialog dialogWith(int viewId) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Returns the first showing dialog that contains the view, or null. Dialogs that were
			// shown and then dismissed stay in the shadow's list but fail isShowing.
			if (d.isShowing() && d.findViewById(viewId) != null) {
				return d;
			}
		}
		return null;
	}

	static void menu(android.app.Activity a, int item) {
		shadowOf(a).clickMenuItem(item);
		idle(100);
	}

	static Intent started(android.app.Activity a) {
		// getNextStartedActivity consumes the intent, so a second call returns the next one or
		// null.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Points the app at a port where nothing answers, until the returned closer runs.
	 */
	static AutoCloseable siteDown() throws Exception {
		final String port = System.getProperty("http.proxyPort");
		// Binding port 0 reserves a free port, and closing it at once leaves a port that refuses
		// connections. The returned closer restores the previous port.
		ServerSocket s = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		s.close();
		return () -> System.setProperty("http.proxyPort", port);
	}

	/**
	 * Points the app at a port that takes requests and never answers, until the returned closer
	 * drops them, so that they fail, and points the app back at the site.
	 */
	static AutoCloseable siteStalled() throws Exception {
		final String port = System.getProperty("http.proxyPort");
		// The socket stays bound but never accepts, so connections wait in its backlog until the
		// closer drops them and the app's requests fail.
		final ServerSocket s = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		return () -> {
			s.close();
			System.setProperty("http.proxyPort", port);
		};
	}
}
