package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the view-pager tab library: a row of the adapter's tabs for the pager's page and
 * up to reach pages on each side, that page's tab selected. A tab click selects its page, and the
 * pager's page events pass on to listener.
 */
public class TabStrip extends LinearLayout implements ViewPager.OnPageChangeListener {
	public ViewPager pager;
	public ViewPager.OnPageChangeListener listener;
	private TabsAdapter adapter;
	private final int reach;

	protected TabStrip(Context context, AttributeSet attrs, int reach) {
		super(context, attrs);
		this.reach = reach;
	}

	public void setAdapter(TabsAdapter adapter) {
		this.adapter = adapter;
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(this);
		show(pager.getCurrentItem());
	}

	private void show(int position) {
		removeAllViews();
		int last = Math.min(pager.getAdapter().getCount() - 1, position + reach);
		for (int i = Math.max(0, position - reach); i <= last; i++) {
			final int page = i;
			View tab = adapter.getView(page);
			tab.setSelected(page == position);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (positionOffset == 0) {
			show(position);
		}
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		show(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
