/*
 * Shows a book's outline as styled, clickable text and sends the user to Main when an entry, the
 * home button or back is pressed. onCreate and onNewIntent fetch the outline page for bookId in a
 * background task and keep it in page. They then call render to build the spanned text, and
 * syncOutline to highlight the entry the intent names and scroll to it. render stores the current
 * setting in settings, so onNewIntent re-renders the same book only when that setting has changed.
 * A broadcast whose action is this class's name finishes the activity and passes the signal on to
 * Main.
 */
package tw.org.miroria.onlinebible;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.LocaleUtils;

public class OutlinesActivity extends FragmentActivity {
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	static final String BOOK_ID = "bookId";
	static final String BOOK_NAME = "bookName";
	static final String CHAPTER_ID = "chId";
	static final String OUTLINE = "outline";

	// state
	int bookId;
	/**
	 * Raw outline page from the last fetch; null before it completes or after it fails, in which
	 * case getOutline can use only the intent's OUTLINE extra.
	 */
	String page;
	int outlineColor;
	int outlineHighlightColor;
	int titleColor;
	Typeface tf;
	/**
	 * Setting value used by the last render; onNewIntent compares it with getSetting() to decide
	 * whether to rebuild the text.
	 */
	int settings;

	private BroadcastReceiver finishReceiver;

	@Override
	public MenuInflater getMenuInflater() {
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (Utils.aboveGingerbread()) {
			ActionBar actionBar = getActionBar();
			if (Utils.aboveHoneycomb()) {
				actionBar.setHomeButtonEnabled(true);
			}
		}

		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue = false;
		// |= does not short-circuit, so both the helper and super are called even when the first
		// returns true.
		retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
		retValue |= super.onCreateOptionsMenu(menu);
		return retValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			goToMain();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.hardwareAccelerate(this);
		Utils.forceLocale(this);
		super.onCreate(savedInstanceState);
		mActionBarHelper.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		setTitle(intent.getStringExtra(BOOK_NAME) +
				getResources().getString(R.string.outlines));

		setContentView(R.layout.outlines);

		// Falls back to 0 when the extra is absent.
		bookId = intent.getIntExtra(BOOK_ID, 0);
		new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... params) {
				String locale = Utils.getLocale(OutlinesActivity.this);
				String rs = null;
				// Any exception from the fetch leaves rs null, which onPostExecute turns into the
				// disconnected dialog.
				try {
					rs = Utils.httpGetCached(
						OutlinesActivity.this,
						locale,
						Outline.url(locale, bookId));
				} catch(Exception e) {
				}
				// Typeface and colours are loaded only here, before the first render; the task in
				// onNewIntent reuses these fields. tf stays null when the typeface is unsupported
				// or fails to load, and typefaceSpan then yields null.
				if(!isTypefaceUnsupported())
					try {
						tf = Typeface.createFromAsset(getAssets(), Utils.typeface);
					} catch (Throwable e) {
						tf = null;
					}
				Resources res = getResources();
				outlineColor = res.getColor(R.color.OutlineNumeralColor);
				outlineHighlightColor = res.getColor(R.color.SearchResultHighlightColor);
				titleColor = res.getColor(R.color.titleColor);
				return rs;
			}
			@Override
			protected void onPostExecute(String rs) {
				page = rs;
				if (page == null) {
					Utils.showDisconnectedDialog(
						getResources(),
						getSupportFragmentManager());
				} else {
					render(page);
					// Must follow render, because syncOutlines searches the rendered text for the
					// outline string.
					syncOutline(intent);
					Utils.logUsage();
				}
			}
		}.execute();

		// Finishes on a broadcast whose action is this class's name, then broadcasts Main's class
		// name; unregistered in onDestroy.
		finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
				sendBroadcast(new Intent(Main.class.getName()));
			}
		};
		registerReceiver(finishReceiver,
				new IntentFilter(getClass().getName()));
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		final ScrollView scroll = (ScrollView)findViewById(R.id.scroll);
		int bookIdArg = intent.getIntExtra(BOOK_ID, 0);
		// A different book hides the old text, shows the loading view and fetches again. The same
		// book is re-rendered from the stored page only when the setting changed since the last
		// render.
		if (bookId != bookIdArg) {
			scroll.setVisibility(View.INVISIBLE);
			bookId = bookIdArg;
			setTitle(intent.getStringExtra(BOOK_NAME) + getResources().getString(R.string.outlines));
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
			new AsyncTask<Void,Void,String>() {
				@Override
				protected String doInBackground(Void... params) {
					String locale = Utils.getLocale(OutlinesActivity.this);
					String rs = null;
					try {
						rs = Utils.httpGetCached(
							OutlinesActivity.this,
							locale,
							Outline.url(locale, bookId));
					} catch(Exception e) {
					}
					return rs;
				}
				@Override
				protected void onPostExecute(String rs) {
					page = rs;
					if (page == null) {
						Utils.showDisconnectedDialog(
							getResources(),
							getSupportFragmentManager());
					} else {
						// The scroll view becomes visible again only after a successful fetch; on
						// failure it stays invisible behind the dialog.
						scroll.setVisibility(View.VISIBLE);
						render(page);
						syncOutline(intent);
						Utils.logUsage();
					}
				}
			}.execute();
		} else if (page != null && settings != getSetting()) {
			render(page);
		}
		// Runs straight away on the current text; for a new book, onPostExecute calls syncOutline
		// again once the new page is rendered.
		syncOutline(intent);
	}

	void syncOutline(Intent intent) {
		String oContent = getOutline(intent);
		if(oContent != null) {
			syncOutlines(oContent);
		}
	}

	void syncOutlines(final String oContent) {
		final CopyText content = (CopyText)findViewById(R.id.outlines);
		final ScrollView scroll = (ScrollView)findViewById(R.id.scroll);
		scroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Target is the outline's y offset minus 4 dp, so the line sits slightly below the
				// top edge; e.g. offset 400 px at density 2.0 gives 392. The scroll runs 100 ms
				// after posting.
				int scrollY = Utils.scrollY(content, oContent) -
						Float.valueOf(
								dpToPx(4))
										.intValue();
				scroll.smoothScrollTo(0, scrollY);
			}},
			100);

		final Editable text = content.getText();
		// Drops the previous highlight; numerals keep their outlineColor.
		for (ForegroundColorSpan s : text.getSpans(
				0, text.length(),
				ForegroundColorSpan.class)) {
			if(s.getForegroundColor() == outlineHighlightColor)
				text.removeSpan(s);
		}
		// Only the first occurrence of oContent is highlighted, and nothing is highlighted when it
		// is not found.
		int start =
			text.toString().indexOf(oContent);
		if(start != -1) {
			int end = start + oContent.length();
			text.setSpan(
				new ForegroundColorSpan(outlineHighlightColor),
				start,
				end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Uses the OUTLINE extra if present. Otherwise it walks the page's outlines: it returns the
	 * first one in CHAPTER_ID, else the one before the first outline whose chapter is past it,
	 * else the last one. With outline chapters 1, 3, 5: chapter 4 gives 3's outline (found at 5),
	 * chapter 6 gives 5's (the fallback after the loop), and chapter 0 gives 1's (found at 3,
	 * since prevO is still null at 1).
	 */
	String getOutline(Intent intent) {
		String oContent = intent.getStringExtra(OUTLINE);
		int currentChId = intent.getIntExtra(CHAPTER_ID, 0);
		if (oContent == null) {
			if (page != null) {
				Outline prevO = null, targetO = null;
				for (Outline o : Outline.list(page)) {
					if (o.chapterId() == currentChId) {
						targetO = o;
					} else if (
						o.chapterId() >
						currentChId &&
						prevO != null) {
						targetO = prevO;
					}
					if(targetO != null) {
						oContent = targetO.content;
						break;
					}
					prevO = o;
				}
				if (oContent == null && prevO != null) {
					oContent = prevO.content;
				}
			}
		}
		return oContent;
	}

	void render(String page) {
		findViewById(R.id.loading).setVisibility(View.GONE);

		SpannableStringBuilder text = new SpannableStringBuilder();
		for (final Outline o : Outline.list(page)) {
			// Levels 0 and 1 get the medium size and the custom typeface, deeper levels the micro
			// size; level 0 is also bold.
			final int size = o.level <= 1 ? Utils.mediumTextSize : Utils.microTextSize;
			List<Object> spans = new ArrayList<Object>();
			List<Object> numeralSpans = new ArrayList<Object>();
			spans.add(sizeSpan(size));
			numeralSpans.add(sizeSpan(size));
			if(o.level <= 1) {
				spans.add(typefaceSpan(tf));
				numeralSpans.add(typefaceSpan(tf));
			}
			if (o.level == 0) {
				spans.add(boldSpan());
				numeralSpans.add(boldSpan());
			}
			// Only the numeral carries the click span; tapping it opens Main with this outline's
			// id and content.
			Main.OutlineSpan outlineSpan = new Main.OutlineSpan(
				new Runnable() { @Override
				public void run() {
					goToMain(o.id, o.content);
				} });
			numeralSpans.addAll(Arrays.<Object>asList(
				outlineSpan,
				new ForegroundColorSpan(outlineColor)));
			spans.add(new ForegroundColorSpan(titleColor));

			// The level sets the indent: the first line is indented by level units. On Gingerbread
			// and below, wrapped lines are indented by (ordinal length + level) units, and above
			// that by 0. A unit is half the text size in px; e.g. level 2, a one-character ordinal
			// and an 8 px unit give 16 px and 24 px.
			int ident = o.level;
			// Each line is the ordinal, an ideographic space (U+3000), then the title.
			SpannableStringBuilder line =
					new SpannableStringBuilder()
						.append(
								Utils.spannable(
										o.ordinal, numeralSpans.toArray()))
						.append(
								Utils.spannable(
										'\u3000' + o.content, spans.toArray()));
			text.append(
							Utils.spannable(
									line,
									identSpan(
											size/2, ident, o.ordinal.length()+ident)))
										.append('\n');
		}
		CopyText content = (CopyText)findViewById(R.id.outlines);
		content.setTextSize(TypedValue.COMPLEX_UNIT_SP, adjustTextSize(Utils.mediumTextSize));
		content.setLineSpacing(dpToPx(Utils.adjustLineSpacing(this, Utils.LINE_SPACING)), 1.0f);
		content.setText(text);
		settings = getSetting();
	}

	private float dpToPx(int dp) {
		return Utils.dpToPx(dp, getResources().getDisplayMetrics());
	}

	private float spToPx(int sp) {
		return Utils.spToPx(sp, getResources().getDisplayMetrics());
	}

	private int adjustTextSize(int size) {
		return Utils.adjustTextSize(this, size);
	}

	private int getSetting() { return Utils.getSetting(this); }

	private TypefaceSpan typefaceSpan(Typeface tf) {
		return tf != null && !isTypefaceUnsupported() ?
			new CustomTypefaceSpan(null, tf) : null;
	}

	private boolean isTypefaceUnsupported() {
		// The custom typeface is skipped for the simplified Chinese locale and for API level 8 or
		// lower.
		return isSimplefiedChinese() || Build.VERSION.SDK_INT <= 8;
	}

	boolean isSimplefiedChinese() {
		return LocaleUtils
			.toLocale(Utils.getLocale(this))
			.equals(LocaleUtils.toLocale(Utils.zh_cn_locale));
	}

	private AbsoluteSizeSpan sizeSpan(int size) {
		// With dip=false the size is in pixels, so the adjusted sp size is converted to px and
		// truncated by intValue.
		return new AbsoluteSizeSpan(
			Float.valueOf(spToPx(adjustTextSize(size))).intValue(), false);
	}

	private static StyleSpan boldSpan() {
		return new StyleSpan(Typeface.BOLD);
	}

	private LeadingMarginSpan identSpan(int size, int first, int rest) {
		int ident = Utils.floatToInt(spToPx(adjustTextSize(size)));
		return new LeadingMarginSpan.Standard(
			first*ident,
			Utils.aboveGingerbread() ? 0 : rest*ident);
	}

	private void goToMain() {
		goToMain(null, null);
	}

	private void goToMain(String id, String content) {
		Intent intent = new Intent(this, Main.class);
		// The id and content extras are added only when non-null, so back and home start Main
		// without them.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if(id != null)
			intent.putExtra(Main.OUTLINE_ID, id);
		if(content != null)
			intent.putExtra(Main.OUTLINE_CONTENT, content);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() { goToMain(); }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(finishReceiver);
	}
}
