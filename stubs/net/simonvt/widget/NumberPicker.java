package net.simonvt.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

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
		// defStyle is ignored here, while the library's picker passes it on to read its styled
		// attributes.
		super(context, attrs, 0, 0);
		setOrientation(VERTICAL);
		// the input field holds the formatted value, which the platform's filter would refuse
		((TextView) getChildAt(1)).setFilters(new InputFilter[0]);
	}

	/**
	 * Draws the value in the input field's place while that field is hidden, as the library's
	 * wheel does.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		TextView input = (TextView) getChildAt(1);
		if (input.getVisibility() != VISIBLE) {
			String value = input.getText().toString();
			Paint paint = input.getPaint();
			canvas.drawText(value, (getWidth() - paint.measureText(value)) / 2,
					input.getTop() + input.getBaseline(), paint);
		}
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
