/*
 * Defines two search kinds, each pairing a string resource id with a short code and turning a
 * fetched jsoup Document into its own list of results.
 */
package tw.org.miroria.onlinebible;

import android.content.res.Resources;

import java.util.List;

import org.jsoup.nodes.Document;

enum SearchType {
	VERSE(R.string.verse, "v1") {
		@Override
		List<?> parse(Resources res, Document doc, String searchWhat) {
			return Verse.searchList(doc);
		}
	},
	FOOTNOTE(R.string.footnote, "v2") {
		@Override
		List<?> parse(Resources res, Document doc, String searchWhat) {
			// Unlike VERSE, footnote parsing also receives the resources and the search term.
			return Footnote.searchList(res, doc, searchWhat);
		}
	};

	/**
	 * Holds a string resource id, not the display text itself.
	 */
	int name;
	String val;
	abstract List<?> parse(Resources res, Document doc, String searchWhat);

	private SearchType(int name, String val) {
		this.name = name;
		this.val = val;
	}
}
