/*
 * Reads footnote data from HTML pages with jsoup and ids split on underscores. It collects
 * footnote ids from a verse cell's links, finds footnote marker digits in raw verse text with
 * their positions in the stripped text, and removes those markers. It builds a footnote from its
 * page and turns search result rows into footnotes whose content is a snippet around the first
 * matching search word. A static table maps specific verse keys to handlers that rewrite a Verse's
 * footnotes and content in place.
 */
package tw.org.miroria.onlinebible;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Footnote {

	/**
	 * Rewrites the given Verse in place.
	 */
	interface ExceptionHandler {
		void handle(Verse v);
	}

	/**
	 * The tokens, in order, are book, chapter, verse, half type and number, read by bookId,
	 * chapterId, verseNo and no.
	 */
	String id; // 45_6_1_1_1
	/**
	 * The verse number is the third token.
	 */
	String verseId; // 45_5_3
	String verseNo;
	String section;
	String displayId;
	int no;
	String content;

	/**
	 * Put after Utils.url's result and followed by the footnote id.
	 */
	private static final String url = "FunShow011.php?B=";
	/**
	 * Two digits count as one marker only when a digit lies at most ten characters before them;
	 * otherwise each digit matches alone. In "x1yy12" this gives 1 then 12, and in "x12" it gives
	 * 1 then 2.
	 */
	private static final Pattern indexer = Pattern.compile("(?<=\\d{1,2}.{0,10})\\d{2}|\\d");
	private static final Map<String, ExceptionHandler> exceptionHandlers = new HashMap<String, Footnote.ExceptionHandler>();

	static {
		// Keeps only the id for footnote 1, placed at index 0, and sets the content to a single
		// space.
		ExceptionHandler extraVerseHandler = new ExceptionHandler() {
			@Override
			public void handle(Verse v) {
				int f = 1;
				String fId = v.footnoteIds.get(f);
				v.footnoteIds.clear();
				v.footnoteIds.put(f, fId);
				v.footnoteIndexes.clear();
				v.footnoteIndexes.put(f, Collections.singletonList(0));
				v.content = " ";
			}
		};
		for (String v : new String[] { "45_16_24", "41_9_44", "41_9_46" }) {
			exceptionHandlers.put(v, extraVerseHandler);
		}
		// Drops every footnote and restores the raw content.
		ExceptionHandler combinedVerseHandler = new ExceptionHandler() {
			@Override
			public void handle(Verse v) {
				v.footnoteIds.clear();
				v.footnoteIndexes.clear();
				v.content = v.rawContent;
			}
		};
		for (String v : new String[] { "1_24_30", "6_3_11", "13_16_13", "18_38_38", "18_38_40",
				"19_63_6", "19_105_6", "19_135_2", "20_26_19", "24_34_9" }) {
			exceptionHandlers.put(v, combinedVerseHandler);
		}
		// Drops every footnote and sets the content to one ideographic space.
		ExceptionHandler emptyVerseHandler = new ExceptionHandler() {
			@Override
			public void handle(Verse v) {
				v.footnoteIds.clear();
				v.footnoteIndexes.clear();
				v.content = "\u3000";
			}
		};
		for (String v : new String[] { "49_6_2", "51_2_20" }) {
			exceptionHandlers.put(v, emptyVerseHandler);
		}
	}

	static void handleExceptions(Verse v) {
		// The key has the form book_chapter_numeral, matching keys such as "45_16_24" in the
		// table.
		String key = new StringBuilder()
				.append(v.bookId).append("_")
				.append(v.chapterId).append("_")
				.append(v.numeral()).toString();
		ExceptionHandler h = exceptionHandlers.get(key);
		if (h != null) {
			h.handle(v);
		}
	}

	private static String[] idToks(String id) {
		return id.split("_");
	}

	static int bookId(String id) {
		return bookId(idToks(id));
	}

	private static int bookId(String[] toks) {
		return Integer.parseInt(toks[0]);
	}

	static int chapterId(String id) {
		return chapterId(idToks(id));
	}

	static int chapterId(String[] toks) {
		return Integer.parseInt(toks[1]);
	}

	/**
	 * res is not used. The result has the form chapter:verse#no.
	 */
	static String displayId(Resources res, String id) {
		String[] idTokens = idToks(id);
		return new StringBuilder()
				.append(chapterId(idTokens))
				.append(":")
				.append(Verse.numeral(verseNo(idTokens)))
				.append("#")
				.append(no(idTokens))
				.toString();
	}

	static int verse(String id) {
		return Verse.numeral(verseNo(idToks(id)));
	}

	private static String verseNo(String[] toks) {
		String verse = toks[2];
		int type = Integer.parseInt(toks[3]);
		// Type 1 takes the first half and type 2 the second. Any other type keeps the verse token
		// as it is.
		if (type == 1) {
			verse = Verse.firstHalf(verse);
		} else if (type == 2) {
			verse = Verse.secondHalf(verse);
		}
		return verse;
	}

	private static int no(String[] toks) {
		return Integer.parseInt(toks[4]);
	}

	static Map<Integer, String> footnoteIds(Element td) {
		Map<Integer, String> rs = new HashMap<Integer, String>();
		Elements links = td.select("a");
		for (Element l : links) {
			// The link text is the footnote number. If a number appears twice, the later link
			// wins.
			rs.put(Integer.valueOf(l.text()), id(l.attr("href")));
		}
		return rs;
	}

	/**
	 * Positions are in the text after removeIndexes, so cnt subtracts the digits already removed.
	 * In "ab1cd12e", 1 is at 2 and 12 at 5 - 1 = 4, which is where 'e' sits in "abcde".
	 */
	static Map<Integer, List<Integer>> indexes(String rawVerseText) {
		Map<Integer, List<Integer>> rs = new HashMap<Integer, List<Integer>>();
		Matcher m = indexer.matcher(rawVerseText);
		int cnt = 0;
		while (m.find()) {
			Integer no = Integer.valueOf(m.group());
			int index = m.start();
			List<Integer> indexes = rs.get(no);
			if (indexes == null) {
				indexes = new ArrayList<Integer>();
				rs.put(no, indexes);
			}
			indexes.add(index - cnt);
			cnt += no < 10 ? 1 : 2;
		}
		return rs;
	}

	static String removeIndexes(String rawVerseText) {
		// Uses the same pattern as indexes, so the two agree on what a marker is.
		return indexer.matcher(rawVerseText).replaceAll("");
	}

	static String url(String locale, String id) {
		return Utils.url(locale, url) + id;
	}

	static Footnote of(String id, String page) {
		Footnote f = new Footnote();
		f.id = id;
		// Joins the inner HTML of every p element and turns line breaks into newlines.
		f.content = Jsoup.parse(page).select("p").html().replace("<br />", "\n");
		return f;
	}

	private static String id(String url) {
		// Takes the text between the last '=' and the last single quote of the href.
		return url.substring(url.lastIndexOf("=") + 1, url.lastIndexOf("'"));
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}


	/**
	 * Full-width period and semicolon bound the snippet. Full-width parentheses are trimmed from
	 * its ends, and an ellipsis or a full stop closes it.
	 */
	private static final String[] highlightDelimiters = new String[] { "\u3002", "\uff1b" };
	private static final String[] highlightTrimmers = new String[] { "\uff08", "\uff09" };
	private static final String highlightEllipses = "\u2026";
	private static final String highlightStop = "\u3002";

	static List<Footnote> searchList(Resources res, Document doc, String text) {
		List<Footnote> rs = new ArrayList<Footnote>();
		// Picks rows after the first in tables nested inside a table at sibling index 2.
		Elements trs = doc.select("table:eq(2) table tr:gt(0)");
		for (Element tr : trs) {
			Footnote f = new Footnote();
			Elements a = tr.select("a");
			String verseId = Verse.id(a.attr("href"));
			f.verseId = verseId;
			f.verseNo = verseId.split("_")[2];
			String display = a.text();
			String displayId = display.replace(" ", "");
			f.section = display.substring(0, display.indexOf(" "));
			String footnoteMark = res.getString(R.string.footnote_short);
			f.displayId = displayId.replace(footnoteMark, "#");
			// With footnote mark M, the link text "12:3 M4" gives section "12:3", displayId
			// "12:3#4" and no 4.
			f.no = Integer.valueOf(displayId.substring(displayId.indexOf(footnoteMark) + 1));
			String content = tr.child(1).text();
			// Each search word found in the content is keyed by its first index. A word found at
			// the same index as an earlier one replaces it.
			String[] toks = StringUtils.split(text, ' ');
			Map<Integer, String> tokIndice = new HashMap<Integer, String>();
			for (String t : toks) {
				int index = content.indexOf(t);
				if (index >= 0) {
					tokIndice.put(index, t);
				}
			}
			// Uses the word that appears earliest in the content.
			String tok = tokIndice.get(Collections.min(tokIndice.keySet()));
			int indexText = content.indexOf(tok);
			// The snippet starts just after the last delimiter before the word, or at 0.
			int start = StringUtils.lastIndexOfAny(content.substring(0, indexText), highlightDelimiters);
			if (start == -1) {
				start = 0;
			} else {
				++start;
			}
			int textLen = tok.length();
			// The snippet ends at the next delimiter after the word, not included, or at the end
			// of the content.
			int end = StringUtils.indexOfAny(content.substring(indexText + textLen), highlightDelimiters);
			int contentLen = content.length();
			if (end == -1) {
				end = contentLen;
			} else {
				end += (indexText + textLen);
			}
			String summary = content.substring(start, end);
			if (StringUtils.startsWithAny(summary, highlightTrimmers)) {
				summary = summary.substring(1);
			}
			if (StringUtils.endsWithAny(summary, highlightTrimmers)) {
				summary = summary.substring(0, summary.length() - 1);
			}
			// For "AAA。BBxCC；DD" and the word "x": start is 4 and end is 9, giving "…BBxCC…". The
			// leading ellipsis appears because start > 0 and the trailing one because 9 < 11.
			f.content = new StringBuilder(start == 0 ? "" : highlightEllipses)
					.append(summary)
					.append(end < contentLen - 1 ? highlightEllipses : highlightStop)
					.toString();
			rs.add(f);
		}
		return rs;
	}
}
