package com.astuetz.viewpager.extensions;

import android.view.View;

/**
 * Stand-in for the view-pager tab library: makes the tab view of a page.
 */
public interface TabsAdapter {
	View getView(int position);
}
