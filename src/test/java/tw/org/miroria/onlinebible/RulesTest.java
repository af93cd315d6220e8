/*
 * Checks the app's parsing and bookkeeping rules under Robolectric, with the app's resources and
 * application context at hand. Most tests build small Jsoup documents or strings and pass them
 * straight to static methods of Chapter, Verse, Footnote and Book.Range, then compare fields. The
 * history, paragraph, cache and search adapter tests each work on fresh objects. Only the billing
 * test drives a whole Main through the Drive helpers, after routing the billing bind intent to a
 * binder the test supplies.
 */
package tw.org.miroria.onlinebible;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.org.miroria.onlinebible.Drive.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the jobs rest on: page parsing, footnote markers, search paging and ranges,
 * histories, paragraphs, numerals, the cache and the purchase state.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	/**
	 * Verse 2 appears in two rows with an outline row between them, so the parser must split it
	 * into halves. The outline rows carry o-anchors whose numbers become outline ids. Verse 1's
	 * text holds markers 1 and 2, which match its two footnote links.
	 */
	private static final String ROWS = "<tr><td><a name=\"v1\"></a>1</td><td>甲1乙丙2丁</td><td>"
			+ "<a href=\"javascript:f('FunShow011.php?B=49_6_1_0_1')\">1</a><a href=\"javascript:f('FunShow011.php?B=49_6_1_0_2')\">2</a></td></tr>"
			+ "<tr height=\"24\"><td>壹</td><td><a name=\"o7\"></a>大綱 一</td></tr>"
			+ "<tr><td><a name=\"v2\"></a>2</td><td>戊己1庚</td><td><a href=\"javascript:f('FunShow011.php?B=49_6_2_1_1')\">1</a></td></tr>"
			+ "<tr height=\"24\"><td></td><td>一</td><td><a name=\"o8\"></a>小綱</td></tr>"
			+ "<tr><td><a name=\"v2\"></a>2</td><td>辛壬</td><td></td></tr>"
			+ "<tr><td><a name=\"v3\"></a>3</td><td>癸</td><td></td></tr>";

	/**
	 * Places ROWS after four empty paragraphs and a meta table whose first row is the subject and
	 * whose later rows are label and value pairs; each call parses a new Document.
	 */
	private static Document chapterPage() {
		return Jsoup.parse("<html><body><center><p></p><p></p><p></p><p></p><table>"
				+ "<tr><td>主題：得勝的生活</td></tr><tr><td>著者：</td><td>保羅</td></tr></table><table>" + ROWS
				+ "</table></center></body></html>");
	}

	@Test
	public void aChapterPageGivesMetaVersesHalvesFootnotesAndOutlinesKeyedByTheVerseTheyPrecede() {
		// Chapter.of takes the page as text, so the parsed page is written back out to HTML first.
		Chapter c = Chapter.of(49, 6, chapterPage().html());
		// The subject is the 主題： cell without its label, and each later two-cell row becomes a
		// meta entry without the label's colon.
		assertEquals("得勝的生活", c.subject);
		assertEquals(Collections.singletonMap("著者", "保羅"), c.meta);
		List<Verse> vs = c.verses;
		// Verse 2 comes back as 2a and 2b because an outline row stands between its two rows.
		assertEquals(asList("1", "2a", "2b", "3"), asList(vs.get(0).no, vs.get(1).no, vs.get(2).no, vs.get(3).no));
		assertEquals("甲乙丙丁", vs.get(0).content);
		assertEquals("49_6_1_0_2", vs.get(0).footnoteIds.get(2));
		// footnoteIds(i) gives the markers that stood before index i of the stripped text. In
		// 甲1乙丙2丁, marker 1 comes before 乙 at index 1 and marker 2 before 丁 at index 3, and index 0
		// has none.
		assertEquals(asList(1), vs.get(0).footnoteIds(1));
		assertEquals(asList(2), vs.get(0).footnoteIds(3));
		assertTrue(vs.get(0).footnoteIds(0).isEmpty());
		// Outlines are keyed by the verse that follows them, so verse 1, with nothing before it,
		// has no entry.
		assertNull(c.groupedOutlines.get("1"));
		// The content is the second cell with its space turned into U+3000. The id joins book,
		// chapter and the o7 anchor, and no empty leading cell gives level 0.
		assertEquals("大綱\u3000一", c.groupedOutlines.get("2a").get(0).content);
		assertEquals("49_6_7", c.groupedOutlines.get("2a").get(0).id);
		assertEquals(0, c.groupedOutlines.get("2a").get(0).level);
		// The lower outline has one empty leading cell, which gives level 1.
		assertEquals("小綱", c.groupedOutlines.get("2b").get(0).content);
		assertEquals(1, c.groupedOutlines.get("2b").get(0).level);
		assertEquals(2, c.verses().get(2).size());
	}

	@Test
	public void listedVersesGoThroughTheFootnoteExceptions() {
		// Ephesians 6:2 is an empty verse on the site
		Verse v2 = Verse.list(49, 6, chapterPage()).get(1);
		assertEquals("\u3000", v2.content);
		assertTrue(v2.footnoteIds.isEmpty());
		assertEquals("甲乙丙丁", Verse.list(48, 6, chapterPage()).get(0).content);
	}

	@Test
	public void verseNumbersHalvesAndFootnoteIdsShowAsTheSiteMeansThem() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Verse v = new Verse();
		// numeral() still reads 18 from a second-half number, and displayNo shows it as 18下.
		v.no = Verse.secondHalf("18");
		assertEquals(18, v.numeral());
		assertEquals("18下", v.displayNo(res));
		assertTrue(Verse.isFirstHalf(Verse.firstHalf("7")));
		assertFalse(Verse.isSecondHalf("7"));
		// Footnote ids read book_chapter_verse_half_number (as with 49_6_2_1_1 for verse 2a
		// above). The displayed form keeps only chapter:verse#number, and verse() reads the third
		// field.
		assertEquals("1:18#2", Footnote.displayId(res, "40_1_18_2_2"));
		assertEquals(18, Footnote.verse("40_1_18_1_1"));
		// Chapters of book 19 are read digit by digit with 篇, so 120 gives 一二〇. Book 40 uses
		// positional numerals with 章, so 15 and 20 give 十五 and 二十. Book 65's first chapter shows
		// nothing.
		assertEquals("第一二〇篇", Chapter.displayId(res, 19, 120));
		assertEquals("", Chapter.displayId(res, 65, 1));
		assertEquals("第十五章", Chapter.displayId(res, 40, 15));
		assertEquals("第二十章", Chapter.displayId(res, 40, 20));
	}

	@Test
	public void footnoteMarkersAreDigitsAndTwoDigitsAreOneMarkerOnlyAfterAnotherNearby() {
		// Indexes count positions in the text with markers removed: in ab1cd2e, marker 1 sits
		// before c at 2 and marker 2 before e at 4.
		Map<Integer, List<Integer>> m = Footnote.indexes("ab1cd2e");
		assertEquals(asList(2), m.get(1));
		assertEquals(asList(4), m.get(2));
		// In a1b12c, the 12 follows marker 1 and reads as marker 12. At the start of 12c nothing
		// comes before it, so it reads as markers 1 and 2.
		assertEquals(asList(1, 12), new ArrayList<Integer>(Footnote.indexes("a1b12c").keySet()));
		assertEquals(asList(1, 2), new ArrayList<Integer>(Footnote.indexes("12c").keySet()));
		assertEquals("abc", Footnote.removeIndexes("a1b12c"));
	}

	@Test
	public void searchPagesGiveResultsAndThePageCount() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Document verses = Jsoup.parse("<p></p><p></p><table><tr><td>第 1/12 頁</td></tr><tr><td><table><tr><th>出處</th></tr>"
				+ "<tr><td><a href=\"read_List.php?V=43_3_16\">約 3:16</a></td><td>神愛世人。</td></tr></table></td></tr></table>");
		// The page count is the number after the slash in the first cell; a cell without one gives
		// 0.
		assertEquals(12, Utils.searchPages(verses));
		Verse v = Verse.searchList(verses).get(0);
		// The link's V parameter gives book, chapter and verse. The shown reference drops its
		// space, and the section is the part before that space.
		assertEquals(asList(43, 3, 16, "約3:16", "約"), asList(v.bookId, v.chapterId, v.numeral(), v.displayId, v.section));
		assertEquals(0, Utils.searchPages(Jsoup.parse("<p></p><p></p><table><tr><td>無</td></tr></table>")));

		Document notes = Jsoup.parse("<p></p><p></p><table><tr><td>1/1</td></tr><tr><td><table><tr><th>出處</th></tr>"
				+ "<tr><td><a href=\"read_List.php?V=40_1_1\">太 1:1 註2</a></td><td>（前言。說明王的來歷；後語）</td></tr></table></td></tr></table>");
		Footnote f = Footnote.searchList(res, notes, "王").get(0);
		assertEquals(asList("40_1_1", "1", "太", "太1:1#2", 2), asList(f.verseId, f.verseNo, f.section, f.displayId, f.no));
		// Content is cut to the clause that holds the search word: the text between the 。 and ；
		// around 王. Each cut is shown as an ellipsis, and the brackets go.
		assertEquals("…說明王的來歷…", f.content);
	}

	@Test
	public void aSearchRangeFlagsItselfThenEachOfItsBooks() {
		// GOSPEL is passed twice, yet only five flags are set. A range's own flag sits at its id
		// and book b's flag at 11 + b, so books 40 to 43 fill indexes 51 to 54.
		String gospels = Book.Range.toSearchParam(new Book.Range[] {Book.Range.GOSPEL, Book.Range.GOSPEL});
		assertEquals(78, gospels.length());
		assertEquals('1', gospels.charAt(Book.Range.GOSPEL.id));
		assertEquals("1111", gospels.substring(11 + 40, 11 + 44));
		assertEquals(5, gospels.replace("0", "").length());
		// With no range chosen, no character is 1.
		assertEquals(78, Book.Range.toSearchParam(new Book.Range[0]).replace("1", "").length());
	}

	@Test
	public void historiesKeepTheNewestThirtyOncePlaceEachAndTheirScroll() throws Exception {
		Histories hs = new Histories();
		// Chapters are added oldest first, with scrollY ten times the chapter, so chapter 5 is
		// saved at 50.
		for (int c = 1; c <= 31; c++) {
			hs.add(history(40, c, "", c * 10));
		}
		// The 31st add pushes out chapter 1. The list is newest first, so 31 leads and 2 is last.
		assertEquals(30, hs.toList().size());
		assertEquals(31, hs.toList().get(0).chId);
		assertEquals(2, hs.toList().get(29).chId);
		// Revisiting chapter 5 with scrollY -1 moves its entry to the front and keeps the saved 50
		// without growing the list.
		hs.add(history(40, 5, "", -1));
		assertEquals(5, hs.toList().get(0).chId);
		assertEquals(50, hs.toList().get(0).scrollY);
		assertEquals(30, hs.toList().size());
		// The same chapter with a footnote replaces that entry again instead of adding a new one.
		hs.add(history(40, 5, "40_5_1_0_1", -1));
		assertEquals(30, hs.toList().size());
		// A trip through a JSON string and back must keep the order and every field, compared by
		// History equality.
		Histories back = Histories.fromJSONArray(new JSONArray(hs.toJSONArray().toString()));
		assertEquals(hs.toList(), back.toList());
		assertEquals("40_5_1_0_1", back.toList().get(0).footnote);
	}

	@Test
	public void paragraphsMatchVersesAndHalves() {
		// Each line is book, chapter, verse, half, where 0 means the whole verse and 2 the second
		// half; a trailing newline is still accepted.
		assertTrue(Paragraph.of(asList("40,1,6,0", "40,1,18,2\n")).containsAll(
				asList(new Paragraph(40, 1, "6"), new Paragraph(40, 1, Verse.secondHalf("18")))));
		assertFalse(Paragraph.of(asList("40,1,18,2")).contains(new Paragraph(40, 1, Verse.firstHalf("18"))));
	}

	@Test
	public void theChapterTableCoversTheBible() {
		assertEquals(1189, Chapter.totalCount);
		assertEquals(28, Chapter.count(40));
		assertEquals(176, Verse.count(19, 119));
	}

	@Test
	public void theCacheKeepsPagesAndPrunesTheOldestPastItsLimit() throws Exception {
		// A limit of 2 on a folder named test under the app's cache directory.
		Cache cache = new Cache(RuntimeEnvironment.getApplication(), "test", 2);
		for (int i = 0; i < 4; i++) {
			cache.set("http://x/" + i, new ByteArrayInputStream(("page " + i).getBytes()));
			// After each write, the first listed file is moved back by 100 seconds for each write
			// still to come: 400 s after the first write, 100 s after the last.
			new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "test").listFiles()[0]
					.setLastModified(System.currentTimeMillis() - 100000 * (4 - i));
		}
		// Four writes are expected to leave three files, and the last page still reads back by its
		// URL until it is deleted.
		assertEquals(3, new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "test").list().length);
		assertEquals("page 3", org.apache.commons.io.IOUtils.toString(cache.get("http://x/3"), "UTF-8"));
		cache.delete("http://x/3");
		assertNull(cache.get("http://x/3"));
	}

	@Test
	public void aPaidAnswerFromBillingOpensFootnotesOutsideTheFreeBooks() throws Exception {
		// getPurchases takes the stub's unpaid answer and adds a footnotes item with empty JSON
		// data, which isPurchased must accept.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Unpaid() {
					@Override
					public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
						Bundle b = super.getPurchases(apiVersion, packageName, type, token);
						b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("footnotes");
						b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{}");
						return b;
					}
				});
		final Main m = main();
		assertTrue(m.isPurchased());
		m.jump(1, 1);
		until("Genesis 1", () -> text(m).contains("太初之時"));
		// 造出了 is three characters long, so the offset lands on the marker 1 right after it.
		tap(chapter(m), text(m).indexOf("造出了1") + 3);
		until("the footnote", () -> dialogWith(R.id.footnote) != null
				&& ((android.widget.TextView) dialogWith(R.id.footnote).findViewById(R.id.footnote)).length() > 0);
	}

	@Test
	public void searchResultSectionsAreFirstCharactersAndOverlappingWordsAllHighlight() {
		// Matches may overlap: aa is found at 0 and again at 1 in aaa.
		assertEquals(asList(0, 1), Search.indexesOf("aaa", "aa"));
		Search.SearchResultAdapter a = new Search.SearchResultAdapter(RuntimeEnvironment.getApplication()) {
			@Override
			String getSection(Object item) {
				return (String) item;
			}

			@Override
			android.view.View getView(Object item, android.view.View view) {
				return view;
			}
		};
		for (String s : new String[] {"創世", "創", "出", "約壹", "約"}) {
			a.add(s);
		}
		// Sections are first characters in the order they first appear, with repeats dropped;
		// items 0 to 4 fall under 創, 創, 出, 約, 約.
		assertEquals(asList("創", "出", "約"), asList(a.getSections()));
		// A section index past the end gives the start of the last section, position 3 (約壹).
		// Positions 2 and 4 map back to sections 1 and 2.
		assertEquals(3, a.getPositionForSection(7));
		assertEquals(1, a.getSectionForPosition(2));
		assertEquals(2, a.getSectionForPosition(4));
	}

	private static History history(int book, int ch, String footnote, int scrollY) {
		History h = new History();
		h.bookId = book;
		h.chId = ch;
		h.footnote = footnote;
		h.scrollY = scrollY;
		return h;
	}
}
