/*
 * Builds the chapter pager's tab strip from layout attributes, always passing 1 as TabStrip's
 * third constructor argument.
 */
package tw.org.miroria.onlinebible;

import android.content.Context;
import android.util.AttributeSet;

import com.astuetz.viewpager.extensions.TabStrip;

/**
 * The chapter pager's tabs: the current chapter's tab between its two neighbours'.
 */
public class ChapterTabs extends TabStrip {
	public ChapterTabs(Context context, AttributeSet attrs) {
		super(context, attrs, 1);
	}
}
