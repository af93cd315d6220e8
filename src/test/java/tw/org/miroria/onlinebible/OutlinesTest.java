/*
 * Checks the outline list both as its own screen and as the pane that Main shows on large
 * landscape screens. The highlighted outline is found as the text under the span whose colour
 * equals the highlight colour.
 */
package tw.org.miroria.onlinebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.org.miroria.onlinebible.Drive.*;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutlinesTest {
	@Test
	public void theOutlinesScreenHighlightsTheCurrentOutlineAndATapReturnsToMainThere() throws Exception {
		final Main m = main();
		menu(m, R.id.outlines);
		// Built from the intent the outlines menu item started.
		final OutlinesActivity o = Robolectric.buildActivity(OutlinesActivity.class, started(m)).setup().get();
		final CopyText outlines = (CopyText) o.findViewById(R.id.outlines);
		until("the outlines", () -> outlines.length() > 0);
		assertTrue(outlines.getText().toString().startsWith("壹　王的身分\n一　王的家譜\n二　王的降生\n1　從聖靈成孕\n"));
		// On Matthew 1 the highlight covers only the first heading's title, without its numeral.
		assertEquals("王的身分", highlighted(outlines, o.outlineHighlightColor));

		// Tapping the second sub-heading gives Main an intent carrying the outline's verse id
		// 40_1_3 and its title; passed to onNewIntent, it scrolls Main's page down.
		tap(outlines, outlines.getText().toString().indexOf("二"));
		Intent back = started(o);
		assertEquals("40_1_3", back.getStringExtra(Main.OUTLINE_ID));
		assertEquals("王的降生", back.getStringExtra(Main.OUTLINE_CONTENT));
		m.onNewIntent(back);
		until("Main at the outline", () -> scrolled(page(m)) > 0);

		// Back returns a plain Main intent without an outline id.
		o.onBackPressed();
		Intent home = started(o);
		assertEquals(Main.class.getName(), home.getComponent().getClassName());
		assertFalse(home.hasExtra(Main.OUTLINE_ID));

		// a page without outline rows keeps the highlight
		o.page = "<html><body></body></html>";
		o.onNewIntent(new Intent().putExtra(OutlinesActivity.BOOK_ID, 40));
		assertEquals("王的身分", highlighted(outlines, o.outlineHighlightColor));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void theOutlinesPaneFollowsTheChapterTogglesAndJumps() throws Exception {
		final Main m = main();
		final View pane = m.findViewById(R.id.outlines_pane);
		final CopyText outlines = (CopyText) pane.findViewById(R.id.outlines);
		until("the pane's outlines", () -> "王的身分".equals(highlighted(outlines, m.outlineHighlightColor)));
		assertEquals(View.VISIBLE, pane.getVisibility());
		// Here the outlines menu item toggles the pane instead of starting the outlines screen.
		menu(m, R.id.outlines);
		assertEquals(View.GONE, pane.getVisibility());
		menu(m, R.id.outlines);
		assertEquals(View.VISIBLE, pane.getVisibility());

		// A tap on the third heading in the pane moves Main to Matthew 2, and the highlight
		// follows to that chapter's outline.
		tap(outlines, outlines.getText().toString().indexOf("三"));
		until("Matthew 2", () -> text(m).contains("希律作王"));
		assertEquals("東方博士的朝拜", highlighted(outlines, m.outlineHighlightColor));
	}

	/**
	 * Returns the text under the first span with exactly the given colour, or null; spans of other
	 * foreground colours are ignored.
	 */
	static String highlighted(CopyText outlines, int color) {
		Spanned t = outlines.getText();
		for (ForegroundColorSpan s : t.getSpans(0, t.length(), ForegroundColorSpan.class)) {
			if (s.getForegroundColor() == color) {
				return t.subSequence(t.getSpanStart(s), t.getSpanEnd(s)).toString();
			}
		}
		return null;
	}
}
