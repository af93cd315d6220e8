package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the view-pager tab library: a tab of a strip that follows a swiping pager.
 */
public class SwipeyTabButton extends Button {
	public SwipeyTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
