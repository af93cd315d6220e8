/*
 * Extends ListView only to add updateSectionIndexer, which callers must run once the adapter holds
 * new results. Switching fast scroll off and on is what rebuilds the scroller.
 */
package tw.org.miroria.onlinebible;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The search result list, whose fast scroller indexes the results by section.
 */
public class SearchResultView extends ListView {
	public SearchResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The fast scroller reads the adapter's sections when it is made, so it is made anew after
	 * results arrive.
	 */
	void updateSectionIndexer() {
		setFastScrollEnabled(false);
		setFastScrollEnabled(true);
	}
}
