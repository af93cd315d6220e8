/*
 * Extends the NumberPicker widget: while attached to a window it repeatedly sets its child at
 * index 1 invisible, and it re-initializes the selector wheel and fading edges after every layout.
 */
package tw.org.miroria.onlinebible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.simonvt.widget.NumberPicker;

public class Picker extends NumberPicker {
	ScheduledExecutorService hideInputExe;

	public Picker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Picker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Picker(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A new executor is created on each attach, and detach shuts it down and clears it, so a
		// re-attach starts fresh.
		if(hideInputExe == null)
			hideInputExe = Executors.newSingleThreadScheduledExecutor();
		// keep the picker's input field hidden
		hideInputExe.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				// View changes are posted to the UI thread; any error, such as no child at index
				// 1, is ignored. The task runs at once, then again config_shortAnimTime ms after
				// each run ends.
				post(new Runnable() { public void run() {
					try {
						getChildAt(1).setVisibility(View.INVISIBLE);
					} catch(Throwable e) {}
				}});
			}
		}, 0, getResources().getInteger(android.R.integer.config_shortAnimTime),
			TimeUnit.MILLISECONDS);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		hideInputExe.shutdownNow();
		hideInputExe = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		initializeSelectorWheel();
		initializeFadingEdges();
	}
}
