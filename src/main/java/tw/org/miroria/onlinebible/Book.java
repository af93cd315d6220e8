/*
 * Describes a Bible book by numeric id and display name, and defines named ranges of book ids used
 * to build a search parameter. list scans a menu page for anchors whose href starts with
 * outline_List.php, taking the id from the text after the last '=' in the href and the name from
 * the text after the first '.' in the link text. Chapter counts come from Chapter.count.
 */
package tw.org.miroria.onlinebible;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class Book {

	static final String BIBLE_MENU_URL = "bible_menu.php";

	static final int GENESIS_ID = 1;
	static final int MATTHEW_ID = 40;
	static final int PSALMS_ID = 19;

	/**
	 * Chapter.displayId binary searches this array, so it must stay sorted ascending.
	 */
	static final int[] SINGLE_CHAPTER_BOOK_IDS = new int[] {31, 57, 63, 64, 65};
	static final int[] FREE_BOOK_IDS = new int[] {MATTHEW_ID, 41, 42, 43};

	int id;
	String name;

	/**
	 * Each range has a slot id from 0 to 10 that must be unique, a string resource for its label,
	 * and book ids between 1 and 66.
	 */
	enum Range {
		ALL(11, R.string.all_books,
			new int[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,
				28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,
				55,56,57,58,59,60,61,62,63,64,65,66}),
		OLD_TESTAMENT(9, R.string.old_testament_books,
			new int[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,
				28,29,30,31,32,33,34,35,36,37,38,39}),
		NEW_TESTAMENT(10, R.string.new_testament_books,
			new int[] {40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60,61,62,63,64,65,66}),
		LAWS(0, R.string.laws_books,
			new int[] {1,2,3,4,5}),
		HISTORY(1, R.string.history_books,
			new int[] {6,7,8,9,10,11,12,13,14,15,16,17}),
		SONG(2, R.string.song_books,
			new int[] {18,19,20,21,22}),
		GREAT_PROPHET(3, R.string.great_prophet_books,
			new int[] {23,24,25,26,27}),
		SMALL_PROPHET(4, R.string.small_prophet_books,
			new int[] {28,29,30,31,32,33,34,35,36,37,38,39}),
		GOSPEL(5, R.string.gospel_books,
			new int[] {MATTHEW_ID, 41, 42, 43}),
		HEART(6, R.string.heart_books,
			new int[] {48,49,50,51}),
		PAUL(7, R.string.pual_books,
			new int[] {45,46,47,48,49,50,51,52,53,54,55,56,57,58}),
		NON_PAUL(8, R.string.non_paul_books,
			new int[] {44,59,60,61,62,63,64,65,66});

		int id;
		int name;
		int[] books;

		Range(int id, int name, int[] books) {
			this.id = id;
			this.name = name;
			this.books = books;
		}

		/**
		 * Returns one '0' or '1' per slot with no separator: the first 11 slots are range ids, and
		 * book b sits at slot 10 + b, so book 1 falls just after the last range slot. For example,
		 * [LAWS] sets slot 0 and slots 11 to 15 and yields a 77-character string. An empty array
		 * gives all zeros, and duplicate ranges set the same flags again.
		 */
		static String toSearchParam(Range[] ranges) {
			int len = values().length;
			int[] param = new int[ALL.books.length + len];
			int offset = len - 1;

			for (Range r : ranges) {
				param[r.id] = 1;
				for (int b : r.books) {
					param[offset + b] = 1;
				}
			}

			return StringUtils.join(ArrayUtils.toObject(param));
		}
	}


	int chapterCount() {
		return Chapter.count(id);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	static List<Book> list(String page) {
		List<Book> rs = new ArrayList<Book>();

		Elements bookLinks = Jsoup.parse(page).select("a[href^=outline_List.php]");

		for (Element l : bookLinks) {
			Book b = new Book();
			b.id = id(l.attr("href"));
			b.name = name(l.text());
			rs.add(b);
		}

		return rs;
	}

	private static int id(String url) {
		// A href without an integer after its last '=' makes parseInt throw NumberFormatException.
		return Integer.parseInt(url.substring(url.lastIndexOf("=") + 1));
	}

	private static String name(String text) {
		// If the text has no '.', indexOf returns -1 and the whole text becomes the name.
		return text.substring(text.indexOf(".") + 1);
	}

}
