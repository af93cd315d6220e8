/*
 * Puts the given typeface on the paint both when drawing and when measuring, so line breaks use
 * the same glyph widths that are drawn. The family string goes only to TypefaceSpan.
 */
package tw.org.miroria.onlinebible;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws and measures its text with the given typeface, such as one loaded from the assets.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
	private final Typeface tf;

	public CustomTypefaceSpan(String family, Typeface tf) {
		super(family);
		this.tf = tf;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		paint.setTypeface(tf);
	}
}
