/*
 * Models one chapter parsed from a read page: its subject, metadata, verses and grouped outlines,
 * with counts and labels taken from Verse's per-book verse-count table. of parses the page with
 * Jsoup: each data row of the fifth table under center gives either the subject (one cell) or a
 * metadata key and value (two or more cells), and verses and outlines are delegated to Verse and
 * Outline. displayId builds a localized chapter label.
 */
package tw.org.miroria.onlinebible;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Chapter {

	private static final String url = "read_List.php";
	static final int totalCount;

	static {
		int count = 0;
		for (int[] verseCnts : Verse.bkChVerseCnt) {
			count += verseCnts.length;
		}
		totalCount = count;
	}

	int bookId;
	int id;
	String subject;
	Map<String, String> meta = new LinkedHashMap<String, String>();
	List<Verse> verses = new ArrayList<Verse>();
	Map<String, List<Outline>> groupedOutlines = new HashMap<String, List<Outline>>();


	static int count(int bookId) {
		return Verse.chapterVerseCounts(bookId).length;
	}

	static String url(String locale, int bookId, int chapterId) {
		return Utils.url(locale, url) + "?f_BookNo=" + bookId + "&f_ChapterNo=" + chapterId;
	}

	/**
	 * Groups verses by numeral, keeping page order within each group; the map itself has no key
	 * order.
	 */
	Map<Integer, List<Verse>> verses() {
		Map<Integer, List<Verse>> m = new HashMap<Integer, List<Verse>>();
		for (Verse v : verses) {
			List<Verse> list = m.get(v.numeral());
			if (list == null) {
				list = new ArrayList<Verse>();
				m.put(v.numeral(), list);
			}
			list.add(v);
		}
		return m;
	}

	static Chapter of(int bookId, int chapterId, String page) {
		Document d = Jsoup.parse(page);
		Chapter c = new Chapter();
		c.bookId = bookId;
		c.id = chapterId;

		// Jsoup's :eq is zero-based, so this picks rows of the table at sibling index 4 that
		// contain at least one td.
		Elements metaTrs = d.select("center table:eq(4) tr:has(td)");

		for (Element tr : metaTrs) {
			if (tr.children().size() == 1) {
				// parse chapter title
				String text = tr.child(0).text();
				// Keeps the text after the full-width colon, or the whole text when there is none,
				// because indexOf returns -1.
				c.subject = text.substring(text.indexOf("：") + 1);
			} else {
				// parse meta data
				String key = tr.child(0).text();
				// The key loses its last character; an empty key cell makes substring throw.
				c.meta.put(key.substring(0, key.length() - 1), tr.child(1).text());
			}
		}

		// parse verses and outlines
		c.verses = Verse.list(bookId, chapterId, d);
		c.groupedOutlines = Outline.groupedOutlines(bookId, chapterId, d);

		return c;
	}

	boolean first() {
		return id == 1;
	}

	int verseCount() {
		return Verse.count(bookId, id);
	}

	String displayId(Resources res) {
		return displayId(res, bookId, id);
	}

	static String displayId(Resources res, int bookId, int chapterId) {
		String displayId = "";
		// Single-chapter books get an empty label; binarySearch relies on SINGLE_CHAPTER_BOOK_IDS
		// staying sorted.
		if (Arrays.binarySearch(Book.SINGLE_CHAPTER_BOOK_IDS, bookId) < 0)
			displayId = res.getString(R.string.numeral) + Utils.toReadableChineseNumeral(res, chapterId) + displayUnit(res, bookId);
		return displayId;
	}

	static String displayUnit(Resources res, int bookId) {
		// Psalms uses the volume unit and every other book uses the chapter unit.
		return res.getString(bookId == Book.PSALMS_ID ? R.string.volume : R.string.chapter);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
