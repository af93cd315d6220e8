/*
 * Passes TabStrip the count of SearchType constants, so a new search type adds a tab with no
 * change here.
 */
package tw.org.miroria.onlinebible;

import android.content.Context;
import android.util.AttributeSet;

import com.astuetz.viewpager.extensions.TabStrip;

/**
 * The search pager's tabs, one for each search type, all shown.
 */
public class SearchTabs extends TabStrip {
	public SearchTabs(Context context, AttributeSet attrs) {
		super(context, attrs, SearchType.values().length);
	}
}
