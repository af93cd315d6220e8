/*
 * Drives the Search activity from start to finish. Each test opens Search from a fresh Main
 * through the menu, submits a query, and polls the verse list or the footnote list until the
 * expected count shows. scrolledToEnd selects the last row on every poll, so later pages are asked
 * for until the total is reached. Child 1 of the tabs view switches to the footnote list, and
 * rsViews holds each tab's views.
 */
package tw.org.miroria.onlinebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.org.miroria.onlinebible.Drive.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	@Test
	public void aQueryFindsVersesThenFootnotesHighlightedLoadsMoreAndOpensMainThere() throws Exception {
		final Main m = main();
		final Search s = search(m, "神");
		final ListView verses = list(s, 0);
		// Twelve verses is the full result set once every page has loaded.
		until("all three pages of verses", () -> scrolledToEnd(verses) == 12);
		assertEquals("創1:1", ((Verse) Search.adapter(verses).getItem(0)).displayId);
		Spanned content = (Spanned) ((TextView) verses.getChildAt(0).findViewById(R.id.content)).getText();
		// The first colour span in row 0 must cover exactly the query word.
		ForegroundColorSpan word = content.getSpans(0, content.length(), ForegroundColorSpan.class)[0];
		assertEquals("神", content.subSequence(content.getSpanStart(word), content.getSpanEnd(word)).toString());

		((android.view.ViewGroup) s.findViewById(R.id.tabs)).getChildAt(1).performClick();
		final ListView footnotes = list(s, 1);
		until("the footnotes", () -> scrolledToEnd(footnotes) == 6);
		footnotes.setSelection(0);
		idle(100);
		// A footnote in the second half of a verse that an outline splits
		Footnote f = (Footnote) Search.adapter(footnotes).getItem(4);
		assertEquals("太1:18#1", f.displayId);
		// Clicking row 4 must start Main with book 40 and verse 18. Handing that intent to the
		// existing Main through onNewIntent must then open the footnote dialog with this note's
		// text.
		footnotes.performItemClick(footnotes.getChildAt(4), 4, 4);
		Intent there = started(s);
		assertEquals(40, there.getIntExtra(Main.BOOK, 0));
		assertEquals(18, there.getIntExtra(Main.VERSE, 0));
		m.onNewIntent(there);
		until("the footnote", () -> dialogWith(R.id.footnote) != null && "聖靈成孕表明耶穌是神進入人性裡。".equals(
				((TextView) dialogWith(R.id.footnote).findViewById(R.id.footnote)).getText().toString()));
	}

	@Test
	public void aSpaceBeforeTheWordsOfAQueryMakesNoEmptyWord() throws Exception {
		final Search s = search(main(), " 神");
		final ListView verses = list(s, 0);
		until("the verses", () -> verses.getChildCount() > 0 && Search.adapter(verses).getCount() > 0);
		((android.view.ViewGroup) s.findViewById(R.id.tabs)).getChildAt(1).performClick();
		final ListView footnotes = list(s, 1);
		until("the footnotes", () -> footnotes.getChildCount() > 0 && Search.adapter(footnotes).getCount() > 0);
		// The first footnote's text must begin at the word 神, which shows that the leading space
		// made no empty word that matches everywhere.
		assertEquals("…神是一切的源頭。", ((Footnote) Search.adapter(footnotes).getItem(0)).content);
	}

	@Test
	public void aQueryWhileTheLastOneLoadsShowsOnlyItsOwnResults() throws Exception {
		final Search s = search(main(), "神");
		// The second query is submitted with no idling after the first. Half a second later the
		// list must still start with 太1:1, the first hit for 耶穌, and not a hit for 神.
		s.searchView.setQuery("耶穌", true);
		final ListView verses = list(s, 0);
		until("the verses", () -> Search.adapter(verses).getCount() > 0);
		idle(500);
		assertEquals("太1:1", ((Verse) Search.adapter(verses).getItem(0)).displayId);
	}

	@Test
	public void aQueryWithoutResultsShowsNoResults() throws Exception {
		final Search s = search(main(), "無此字");
		until("no results", () -> s.rsViews[0].findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
		assertEquals(0, Search.adapter(list(s, 0)).getCount());
	}

	@Test
	public void theRangeDialogChangesTheBooksSearchedAndRefetches() throws Exception {
		final Search s = search(main(), "神");
		until("all verses", () -> scrolledToEnd(list(s, 0)) == 12);
		menu(s, R.id.range);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Dialog item positions follow Book.Range ordinals; these clicks clear ALL and set
		// NEW_TESTAMENT before OK triggers the new search.
		Shadows.shadowOf(d).clickOnItem(Book.Range.ALL.ordinal());
		Shadows.shadowOf(d).clickOnItem(Book.Range.NEW_TESTAMENT.ordinal());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("the New Testament's", () -> scrolledToEnd(list(s, 0)) == 7);
		assertEquals("約3:2", ((Verse) Search.adapter(list(s, 0)).getItem(0)).displayId);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void theRangePaneChangesTheBooksSearchedAndRefetches() throws Exception {
		final Search s = search(main(), "神");
		until("all verses", () -> scrolledToEnd(list(s, 0)) == 12);
		ListView ranges = (ListView) s.findViewById(R.id.range_list);
		ranges.setItemChecked(Book.Range.ALL.ordinal(), false);
		ranges.setItemChecked(Book.Range.OLD_TESTAMENT.ordinal(), true);
		s.findViewById(R.id.range_btn).performClick();
		until("the Old Testament's", () -> scrolledToEnd(list(s, 0)) == 5);
	}

	static Search search(Main m, String query) throws Exception {
		menu(m, R.id.search);
		// Search is built from the intent that Main started on the menu tap, then given 100 ms
		// before the query is submitted.
		Search s = Robolectric.buildActivity(Search.class, started(m)).setup().get();
		idle(100);
		s.searchView.setQuery(query, true);
		return s;
	}

	/**
	 * The result count once the user has scrolled to the end of the list.
	 */
	static int scrolledToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		return Search.adapter(list).getCount();
	}

	static ListView list(Search s, int tab) {
		// rsViews holds one results view per tab: 0 for verses and 1 for footnotes.
		return (ListView) s.rsViews[tab].findViewById(R.id.list);
	}
}
