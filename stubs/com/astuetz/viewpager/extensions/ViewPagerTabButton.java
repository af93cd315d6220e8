package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the view-pager tab library: a tab of a strip whose tabs are all shown.
 */
public class ViewPagerTabButton extends Button {
	public ViewPagerTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
