package net.simonvt.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the backported number picker library: the platform's NumberPicker in its classic
 * form (increment button, input field, decrement button), with the library's listener type and
 * the protected set-up methods that subclasses call.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0, 0);
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(NumberPicker.this, oldVal, newVal);
			}
		});
	}

	/**
	 * The platform picker sets up its wheel and its fading edges on each layout by itself.
	 */
	protected void initializeSelectorWheel() {
	}

	protected void initializeFadingEdges() {
	}
}
