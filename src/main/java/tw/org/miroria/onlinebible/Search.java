/*
 * Runs a search screen with two result tabs, verses and footnotes, each a list driven by its own
 * result adapter. A query from the action bar (a SearchView on newer platforms, a hand-built
 * EditText otherwise) resets every adapter and then starts a background SearchTask for the current
 * tab only; other tabs run their search when first selected. SearchTask fetches an HTML page,
 * parses it with Jsoup and hands back one page of rows, and scrolling near a list's end fetches
 * the next page. The chosen book ranges, from a dialog or a side pane, go with every request and
 * restart the search when changed. Tapping a row opens Main at that book, chapter, verse and
 * footnote.
 */
package tw.org.miroria.onlinebible;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static tw.org.miroria.onlinebible.Utils.aboveGingerbread;
import static tw.org.miroria.onlinebible.Utils.aboveHoneycomb;
import static tw.org.miroria.onlinebible.Utils.adjustLineSpacing;
import static tw.org.miroria.onlinebible.Utils.adjustTextSize;
import static tw.org.miroria.onlinebible.Utils.dialogBuilder;
import static tw.org.miroria.onlinebible.Utils.dpToPx;
import static tw.org.miroria.onlinebible.Utils.floatToInt;
import static tw.org.miroria.onlinebible.Utils.forceLocale;
import static tw.org.miroria.onlinebible.Utils.getLocale;
import static tw.org.miroria.onlinebible.Utils.hardwareAccelerate;
import static tw.org.miroria.onlinebible.Utils.httpGetCached;
import static tw.org.miroria.onlinebible.Utils.LINE_SPACING;
import static tw.org.miroria.onlinebible.Utils.logUsage;
import static tw.org.miroria.onlinebible.Utils.mediumTextSize;
import static tw.org.miroria.onlinebible.Utils.searchPages;
import static tw.org.miroria.onlinebible.Utils.searchUrl;
import static tw.org.miroria.onlinebible.Utils.showDisconnectedDialog;
import static tw.org.miroria.onlinebible.Utils.textPadding;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.TabsAdapter;
import com.astuetz.viewpager.extensions.ViewPagerTabButton;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import tw.org.miroria.onlinebible.Book.Range;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Search
extends FragmentActivity
implements ViewPager.OnPageChangeListener {
	/**
	 * Milliseconds to wait before forcing the soft keyboard open for the hand-built search field.
	 */
	private static final int showSoftKeyboardDelay = 150;//ms

	/**
	 * Supplies the action bar where no native one is used; several lifecycle and menu callbacks
	 * below forward to it.
	 */
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
	/**
	 * Only assigned on the path that builds the bar by hand in onPostCreate; code that uses it
	 * checks the platform first.
	 */
	EditText searchText;
	int searchResultNumeralColor;
	int searchResultHightlightColor;
	/**
	 * One page view per tab, index-aligned with rsAdapters and with ViewPager positions; filled in
	 * ListFragment.onCreateView.
	 */
	View[] rsViews;
	ViewPager mPager;
	private TabsAdapter tabsAdapter;
	private SearchTabs tabs;
	private PagerAdapter mPagerAdapter;
	SearchResultAdapter[] rsAdapters;
	InputMethodManager imm;
	SearchView searchView;
	/**
	 * searchViewLayoutCnt and searchViewImgCnt count the LinearLayouts and ImageViews met during
	 * one styleSearchView walk, so each can be styled by its position.
	 */
	int searchViewLayoutCnt;
	int searchViewImgCnt;
	/**
	 * True when the layout has a range pane, in which case ranges are chosen in RangeFragment and
	 * the range menu item is removed.
	 */
	boolean isDualPane;
	/**
	 * Ranges sent with every request; starts as ALL and is replaced as a whole, not edited, when
	 * the user applies a new selection.
	 */
	Set<Book.Range> ranges;

	@Override
	public MenuInflater getMenuInflater() {
		// Menu inflation goes through the helper so it can place items on its own bar.
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (aboveGingerbread()) {
			ActionBar actionBar = getActionBar();
			if (aboveHoneycomb()) {
				actionBar.setHomeButtonEnabled(true);
			}
			actionBar.setDisplayShowTitleEnabled(false);
		} else {
			// Older path: the helper draws the bar, and the customizer adds a weighted
			// LinearLayout holding an EditText that fills the spare width.
			mActionBarHelper.showTitle = false;
			mActionBarHelper.customizer = new ActionBarHelper.Customizer() {
				@Override
				public void customize(ViewGroup actionBar) {
					Resources res = getResources();
					LinearLayout ll = new LinearLayout(Search.this);
					ll.setPadding(0, 0, 0, 0); 
					ll.setBackgroundResource(R.drawable.search_text);
					int padding = floatToInt(dpToPx(4, res.getDisplayMetrics()));
					// Width 0 with weight 1 makes the layout take all width the bar leaves over;
					// -1 is a match-parent height.
					LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(
							0, -1);
					springLayoutParams.bottomMargin = padding;
					springLayoutParams.weight = 1;
					ll.setLayoutParams(springLayoutParams);

					searchText = new EditText(Search.this);
					searchText.setTextColor(res.getColor(android.R.color.primary_text_dark));
					searchText.setHintTextColor(res.getColor(R.color.SearchHintColor));
					searchText.setSingleLine();
					searchText.setBackgroundResource(0);
					searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					LinearLayout.LayoutParams searchTextLayout = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, -1);
					searchText.setLayoutParams(searchTextLayout);
					searchText.setPadding(padding, 0, padding, 0);
					// Enter or D-pad center on key down runs the search and consumes the event;
					// any other key falls through to the EditText.
					searchText.setOnKeyListener(new View.OnKeyListener() {
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								switch (keyCode) {
								case KeyEvent.KEYCODE_DPAD_CENTER:
								case KeyEvent.KEYCODE_ENTER:
									onSearch();
									return true;
								}
							}
							return false;
						}
					});
					ll.addView(searchText);
					actionBar.addView(ll);
					searchText.postDelayed(new Runnable() {
						public void run() {
							showSoftKeyboard();
						}
					}, showSoftKeyboardDelay);
					// Needs mPager to exist already, since the hint depends on the current tab.
					setSearchTextHint(mPager.getCurrentItem());
				}};
		}
		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	private void showSoftKeyboard() {
		// Used only where searchText was built, as the calls to it check the platform first.
		imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	private BroadcastReceiver finishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both run before super.onCreate and before the layout is inflated.
		hardwareAccelerate(this);
		forceLocale(this);
		super.onCreate(savedInstanceState);
		ranges = EnumSet.of(Book.Range.ALL);
		mActionBarHelper.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// The range pane exists only in some layouts, so its presence decides dual-pane mode.
		isDualPane = findViewById(R.id.range_pane) != null;
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		// On a broadcast whose action is this class's name, the screen finishes and then
		// broadcasts Main's class name, passing the request on.
		finishReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Search.this.finish();
				sendBroadcast(new Intent(Main.class.getName()));
			}
		};
		// Unregistered in onDestroy.
		registerReceiver(finishReceiver, new IntentFilter(getClass().getName()));
		// padContent iterates rsViews, so ListFragment.onCreateView must already have filled it.
		padContent();
	}

	/**
	 * Sets equal left and right padding on every result list from the current text size and, in
	 * dual pane, the range pane width, which is passed negated; top and bottom padding are kept.
	 */
	void padContent() {
		int fontSize = adjustTextSize(this, mediumTextSize);
		int greenColumWidth = isDualPane ? -findViewById(R.id.range_pane).getLayoutParams().width : 0;
		int padding = textPadding(this, fontSize, greenColumWidth, 40, 8);
		for (View v: rsViews) {
			View list = v.findViewById(R.id.list);
			list.setPadding(padding, list.getPaddingTop(), padding, list.getPaddingBottom());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!aboveGingerbread()) {
			searchText.postDelayed(new Runnable() {
				    public void run(){
				    	showSoftKeyboard();
				    }
				}, showSoftKeyboardDelay);
		}
		padContent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}

	/**
	 * Advances by one, not by the match length, so overlapping matches are all found, e.g. "aaa"
	 * with "aa" gives [0, 1]. StringUtils.split drops empty tokens, so hightlight never passes an
	 * empty string.
	 */
	static List<Integer> indexesOf(String str, String searchStr)     {
		List<Integer> indexes = new ArrayList<Integer>();
		int lastIndex = 0;
		while ((lastIndex = str.indexOf(searchStr, lastIndex)) >= 0) {
			indexes.add(lastIndex);
			lastIndex += 1;
		}
		return indexes;
	}

	/**
	 * Colors every case-sensitive occurrence of each space-separated word, e.g. key "God love" on
	 * "God is love" colors 0–3 and 7–11; spans from different words may overlap.
	 */
	Spannable hightlight(String str, String key) {
		Spannable span = SpannableString.valueOf(str);
		for (String part: StringUtils.split(key, ' ')) {
			int len = part.length();
			for (int i: indexesOf(str, part)) {
				span.setSpan(new ForegroundColorSpan(searchResultHightlightColor), 
						i, i + len,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflated first so both the helper and super see the items.
		getMenuInflater().inflate(R.menu.search_menu, menu);
		boolean retValue = false;
		// The menu is shown if either the helper or super asks for it.
		retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
		retValue |= super.onCreateOptionsMenu(menu);
		if (aboveGingerbread()) {
			// Newer path: a SearchView becomes the action view of the search_text item, and the
			// separate search item is hidden because the view has its own submit button.
			searchView = new SearchView(this);
			if (aboveHoneycomb()) {
				searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			}
			// Not iconified, so the query field is open at once instead of showing only an icon.
			searchView.setIconifiedByDefault(false);
			searchView.setIconified(false);
			searchView.setSubmitButtonEnabled(true);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					onSearch();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});
			// Styling and sizing come after the listener is set and before the view is attached to
			// the menu item.
			styleSearchView(searchView, 0);
			resizeSearchView();
			MenuItem searchText = menu.findItem(R.id.search_text);
			searchText.setActionView(searchView);
			setSearchTextHint(mPager.getCurrentItem());
			menu.findItem(R.id.search).setVisible(false);
		} else {
			// Older path: the hand-built field lives in the helper's bar, and the search item runs
			// the query instead.
			menu.removeItem(R.id.search_text);
		}
		if (isDualPane) {
			// In dual pane the side pane replaces the range menu item.
			menu.removeItem(R.id.range);
		}
		return retValue;
	}

	/**
	 * Walks the view tree depth-first. LinearLayouts are counted after their children, so the
	 * first two layouts to finish get the search_text and search_text_right backgrounds.
	 * ImageViews are counted in visit order: images 1, 2 and 3 get the search, reset and submit
	 * icons, and image 0 and any later ones are left as they are.
	 */
	private void styleSearchView(View view, int position) {
		Resources res;
		if (view instanceof SearchView) {
			SearchView v = (SearchView)view;
			for (int i = 0; i < v.getChildCount(); i++) {
				styleSearchView(v.getChildAt(i), i);
			}
			// Reset once the top-level walk ends, so the next call counts from zero.
			searchViewImgCnt = 0;
			searchViewLayoutCnt = 0;
		} else if (view instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout)view;
			for (int i = 0; i < ll.getChildCount(); i++) {
				styleSearchView(ll.getChildAt(i), i);
			}
			if (searchViewLayoutCnt == 0) {
				ll.setBackgroundResource(R.drawable.search_text);
			} else if (searchViewLayoutCnt == 1) {
				ll.setBackgroundResource(R.drawable.search_text_right);
			}
			searchViewLayoutCnt++;
		} else if (view instanceof EditText) {
			res = getResources();
			((EditText)view).setTextColor(res.getColor(android.R.color.primary_text_dark));
			((EditText)view).setHintTextColor(res.getColor(R.color.SearchHintColor));
			((EditText)view).setBackgroundResource(0);
		} else if (view instanceof TextView) {
			((TextView)view).setTextColor(0xffffffff);
		} else if (view instanceof ImageView) {
			ImageView img = (ImageView)view;
			if (searchViewImgCnt == 1) {
				img.setImageResource(R.drawable.search);
			} else if (searchViewImgCnt == 2) {
				img.setImageResource(R.drawable.reset);
			} else if (searchViewImgCnt == 3) {
				img.setImageResource(R.drawable.submit);
			}
			searchViewImgCnt++;
		}
	}

	/**
	 * Max width is the screen width, less 104dp unless in dual pane or the device has a menu key;
	 * e.g. a 720px screen at density 2 gives 720 − 208 = 512px.
	 */
	void resizeSearchView() {
		searchView.setMaxWidth(
				getWindowManager().getDefaultDisplay().getWidth() - 
				(isDualPane || hasMenuButton() ? 0 :
					floatToInt(dpToPx(104, getResources().getDisplayMetrics()))));
	}

	/**
	 * Above Honeycomb the device is asked; otherwise a menu key is assumed only below the
	 * Gingerbread check, and the middle band reports none.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	boolean hasMenuButton() {
		return aboveHoneycomb() ?
				ViewConfiguration.get(this).hasPermanentMenuKey() :
					!aboveGingerbread();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// searchView exists only on this path.
		if (aboveGingerbread()) {
			resizeSearchView();
		}
		padContent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			goToMain();
		} else if (!aboveGingerbread() && id == R.id.search) {
			onSearch();
		} else if (id == R.id.range) {
			if (aboveGingerbread()) {
				// Focus leaves the query field before the range dialog opens.
				searchView.clearFocus();
			}
			(new RangeDialog()).show(getSupportFragmentManager(), null);
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	@Override
	public void onBackPressed() {
		goToMain();
	}

	private void onSearch() {
		// Reads whichever field this platform built; a blank or space-only query does nothing.
		String text = (aboveGingerbread() ? searchView.getQuery() : searchText.getText()).toString();
		if (isNotBlank(text)) {
			// Every tab gets the new text and zeroed counters, and loaded is set to false so tasks
			// still running for the old query are ignored. Only the current tab is searched now;
			// onPageSelected searches each other tab when it is first shown.
			for (SearchResultAdapter a: rsAdapters) {
				a.loaded = false;
				a.text = text;
				a.page = 0;
				a.pages = 0;
				a.clear();
			}
			search();
			hideSoftKeyboard();
		}
	}

	private void goToMain() {
		// Zeros and verse −1 are the "no value" markers, so no extras are added and Main opens
		// without a target.
		goToMain(0, 0, -1, 0);
	}

	/**
	 * Only positive ids and a non-negative verse become extras; verse 0 counts as a value, so −1
	 * is the marker for none.
	 */
	final void goToMain(int bookId, int chId, int verse, int footnote) {
		hideSoftKeyboard();
		Intent i = new Intent(this, Main.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (bookId > 0) {
			i.putExtra(Main.BOOK, bookId);
		}
		if (chId > 0) {
			i.putExtra(Main.CHAPTER, chId);
		}
		if (verse >= 0) {
			i.putExtra(Main.VERSE, verse);
		}
		if (footnote > 0) {
			i.putExtra(Main.FOOTNOTE, footnote);
		}
		startActivity(i);
	}

	final void hideSoftKeyboard() {
		if (imm.isActive()) {
			IBinder tok = null;
			// The window token comes from whichever search field this platform built.
			if (aboveGingerbread()) {
				tok = searchView.getWindowToken();
			} else {
				tok = searchText.getWindowToken();
			}
			imm.hideSoftInputFromWindow(tok, 0);
		}
	}

	/**
	 * The footer view itself is stored on the list under the loading_more tag key; this only adds
	 * or removes it.
	 */
	static void showLoadMore(ListView v, boolean show) {
		View loadMore = (View)v.getTag(R.layout.loading_more);
		if (show) {
			v.addFooterView(loadMore);
		} else {
			v.removeFooterView(loadMore);
		}
	}

	/**
	 * Each list carries its adapter under the R.id.list tag key, set in ListFragment.
	 */
	static SearchResultAdapter adapter(AbsListView v) {
		return (SearchResultAdapter)v.getTag(R.id.list);
	}

	void loadMore(ListView v) {
		// The untagged list state works as an in-flight guard: "load" is set while a page request
		// runs and is cleared on success or once a new search replaced it, so a failed request
		// leaves the tag set and this list makes no further load-more requests.
		if (v.getTag() == null) {
			v.setTag("load");
			showLoadMore(v, true);
			SearchResultAdapter adapter = adapter(v);
			// Asks for page adapter.page + 1: after the first search page is 1, so the first
			// load-more asks for page 2.
			adapter.task = new SearchTask(this, getLocale(this), getResources(),
					adapter.text, adapter.type, adapter.page + 1) {
				@Override
				protected void onPostExecute(SearchResult rs) {
					// A page of an earlier search only frees the list for the new one.
					if (!adapter.loaded || adapter.task != this) {
						v.setTag(null);
						return;
					}
					// On success the footer is hidden, rows are appended, the section index is
					// rebuilt, the page count goes up and the guard tag is cleared.
					if (rs != null) {
						showLoadMore(v, false);
						for (Object r: rs.list) {
							adapter.add(r);
						}
						updateSectionIndexer(v);
						adapter.page++;
						v.setTag(null);
						logUsage();
					} else {
						// The dialog is posted to the list's queue rather than shown from inside
						// this callback.
						v.post(new Runnable() {
							@Override
							public void run() {
								showDisconnectedDialog(getResources(),
										((Search)v.getContext()).getSupportFragmentManager());
							}});
					}
				}
			}.execute(ranges.toArray(new Book.Range[0]));
		}
	}

	/**
	 * Runs the first request for the current tab only. loaded is set before the request starts, so
	 * selecting the tab again does not start a second request.
	 */
	void search() {
		final View v = rsViews[mPager.getCurrentItem()];
		final ListView list = (ListView)v.findViewById(R.id.list);
		final SearchResultAdapter adapter = adapter(list);
		adapter.loaded = true;
		final View noResults = v.findViewById(R.id.no_results);
		noResults.setVisibility(View.GONE);
		showLoadMore(list, false);
		final View loading = v.findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		// Keeping the task on the adapter makes it the only request whose results are accepted.
		adapter.task = new SearchTask(this, getLocale(this), getResources(),
				adapter.text, adapter.type) {
			@Override
			protected void onPostExecute(SearchResult rs) {
				// Results for a tab that was reset or searched again meanwhile are dropped.
				if (!adapter.loaded || adapter.task != this) {
					return;
				}
				loading.setVisibility(View.GONE);
				// On failure loaded stays true, so reselecting the tab does not retry; a new query
				// or a range change does.
				if (rs == null) {
					showDisconnectedDialog(getResources(),
							getSupportFragmentManager());
				} else {
					// Total page count comes from the server page, while page is set to 1 only
					// when rows arrived.
					adapter.pages = rs.pages;
					if (rs.list != null) {
						for (Object r: rs.list) {
							adapter.add(r);
						}
					}
					updateSectionIndexer(list);
					if (rs.list == null || rs.list.isEmpty()) {
						noResults.setVisibility(View.VISIBLE);
					} else {
						adapter.page = 1;
					}
					logUsage();
				}
			}
		}.execute(ranges.toArray(new Book.Range[0]));
	}

	/**
	 * Above the Gingerbread check the list is a SearchResultView that rebuilds its own index;
	 * otherwise fast scroll is switched off.
	 */
	static void updateSectionIndexer(ListView v) {
		if (aboveGingerbread()) {
			((SearchResultView)v).updateSectionIndexer();
		} else {
			v.setFastScrollEnabled(false);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int pos) {
		// Changes the hint, then lazily searches a tab that has a query but has not been loaded
		// for it.
		setSearchTextHint(pos);
		SearchResultAdapter a = rsAdapters[pos];
		if (isNotBlank(a.text) && !a.loaded) {
			search();
		}
	}

	void setSearchTextHint(int pos) {
		Resources res = getResources();
		// The search string and the tab type's name are joined with no separator.
		String hint = res.getString(R.string.search) + 
				res.getString(rsAdapters[pos].type.name);
		if (aboveGingerbread()) {
			if (searchView != null) {
			    searchView.setQueryHint(hint);
			}
		} else {
			if (searchText != null) {
				searchText.setHint(hint);
			}
		}
	}

	View loadMoreView() {
		// Inflated with no parent; ListFragment attaches it to each list as the load-more footer.
		View v = getLayoutInflater().inflate(R.layout.loading_more, null);
		return v;
	}

	/**
	 * Labels each tab with its adapter type's name, so rsAdapters must be built before the tabs
	 * ask for views.
	 */
	static class FixedTabsAdapter implements TabsAdapter {

		private Search mContext;

		public FixedTabsAdapter(Search ctx) {
			mContext = ctx;
		}

		@Override
		public View getView(int position) {
			ViewPagerTabButton tab =
					(ViewPagerTabButton)mContext.getLayoutInflater().inflate(
							R.layout.search_tab, null);
			tab.setText(mContext.rsAdapters[position].type.name);
			return tab;
		}
	}

	/**
	 * Builds both adapters, their page views and the pager and tabs, and writes them into the
	 * activity's fields, which the rest of the activity reads afterwards.
	 */
	public static class ListFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View fView = inflater.inflate(R.layout.search_list, container);
			final Search search = (Search)getActivity();
			SearchResultAdapter verseAdater =
					new SearchResultAdapter(search) {
				@Override
				View getView(Object item, View view) {
					Verse v = (Verse)item;
					ViewHolder h = (ViewHolder)view.getTag();
					TextView id = h.id;
					id.setText(v.displayId);
					// The id column is five text sizes wide for verses and six for footnotes, so
					// the content column lines up on every row.
					id.setWidth(floatToInt(id.getTextSize() * 5));
					h.content.setText(search.hightlight(v.content, text));
					return view;
				}
				@Override
				String getSection(Object item) {
					return ((Verse)item).section;
				}
			};
			verseAdater.type = SearchType.VERSE;
			SearchResultAdapter footnoteAdater =
					new SearchResultAdapter(search) {
				@Override
				View getView(Object item, View view) {
					Footnote f = (Footnote)item;
					ViewHolder h = (ViewHolder)view.getTag();
					TextView id = h.id;
					id.setText(f.displayId);
					id.setWidth(floatToInt(id.getTextSize() * 6));
					h.content.setText(search.hightlight(f.content, text));
					return view;
				}
				@Override
				String getSection(Object item) {
					return ((Footnote)item).section;
				}
			};
			footnoteAdater.type = SearchType.FOOTNOTE;
			footnoteAdater.bgColor = 0xfff9f9f9;
			// Array order sets the tab order: position 0 is verses, 1 is footnotes.
			search.rsAdapters = new SearchResultAdapter[] {verseAdater, footnoteAdater};
			search.rsViews = new View[search.rsAdapters.length];
			for (int i = 0; i < search.rsAdapters.length; i++) {
				final SearchResultAdapter a = search.rsAdapters[i];
				View v = inflater.inflate(R.layout.search_results, null);
				v.setBackgroundColor(a.bgColor);
				final ListView list = (ListView)v.findViewById(R.id.list);
				View loadMore = search.loadMoreView();
				// Adding the footer before setAdapter and removing it right after lets
				// showLoadMore add and remove it later; on older platforms a ListView only accepts
				// footers that were present when its adapter was set.
				list.setTag(R.layout.loading_more, loadMore);
				list.addFooterView(loadMore);
				list.setTag(R.id.list, a);
				list.setAdapter(a);
				list.removeFooterView(loadMore);
				list.setOnScrollListener(new LoadMoreListener());
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						SearchResultAdapter adapter = adapter((ListView)parent);
						// A position at or past the count is the load-more footer, so it is
						// ignored.
						if (position < adapter.getCount()) {
							Object item = adapter.getItem(position);
							int bookId = 0, chId = 0, verse = -1, footnote = 0;
							if (adapter.type == SearchType.VERSE) {
								Verse v = (Verse)item;
								bookId = v.bookId; chId = v.chapterId;
								verse = v.numeral();
							} else if (adapter.type == SearchType.FOOTNOTE) {
								Footnote f = (Footnote)item;
								// Footnote rows store a verse id, from which the book and chapter
								// are derived.
								bookId = Footnote.bookId(f.verseId);
								chId = Footnote.chapterId(f.verseId);
								verse = Verse.numeral(f.verseNo);
								footnote = f.no;
							}
							search.goToMain(bookId, chId, verse, footnote);
						}
					}
				});

				search.rsViews[i] = v;
			}

			Resources res = getResources();
			search.searchResultNumeralColor = res.getColor(R.color.SearchResultNumeralColor);
			search.searchResultHightlightColor = res.getColor(R.color.SearchResultHighlightColor);
			search.mPager = (ViewPager)fView.findViewById(R.id.pager);
			// The pager adapter shares the same rsViews array, so positions match the adapters.
			search.mPagerAdapter = new SearchAdapter(search.rsViews);
			search.mPager.setAdapter(search.mPagerAdapter);
			search.mPager.setCurrentItem(0);
			search.tabs = (SearchTabs)fView.findViewById(R.id.tabs);
			search.tabsAdapter = new FixedTabsAdapter(search);
			search.tabs.setAdapter(search.tabsAdapter);
			search.tabs.setViewPager(search.mPager);
			// The tabs report page changes to this activity through onPageSelected.
			search.tabs.listener = search;
			return fView;
		}
	}

	/**
	 * Serves a fixed set of prebuilt views; each position always returns the same view object.
	 */
	static class SearchAdapter extends PagerAdapter {
		View[] rsViews;

		public SearchAdapter(View[] rsViews) {
			this.rsViews = rsViews;
		}

		@Override
		public int getCount() {
			return rsViews.length;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View v = rsViews[position];
			((ViewPager) container).addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object returned by instantiateItem is the view itself, so identity is the test.
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Builds the URL from locale, query, type, range parameter and page, fetches it through the
	 * cached HTTP helper, and parses rows and the page count from the same document; any exception
	 * gives a null result.
	 */
	private static class SearchTask extends AsyncTask<Book.Range, Void, SearchResult> {
		String text, locale;
		Context ctx;
		SearchType type;
		int page;
		Resources res;

		SearchTask(Context ctx, String locale, Resources res, String text, SearchType type) {
			// The first request for a query asks for page 0.
			this(ctx, locale, res, text, type, 0);
		}

		SearchTask(Context ctx, String locale, Resources res, String text, 
				SearchType type, int page) {
			this.text = text;
			this.type = type;
			this.page = page;
			this.res = res;
			this.locale = locale;
			this.ctx = ctx;
		}

		@Override
		protected SearchResult doInBackground(Book.Range... ranges) {
			SearchResult rs = null;
			try {
				Document doc = Jsoup.parse(httpGetCached(ctx, locale, searchUrl(locale, text, type,
						Book.Range.toSearchParam(ranges), page)));
				rs = new SearchResult();
				rs.list = type.parse(res, doc, text);
				rs.pages = searchPages(doc);
			} catch (Exception e) {
				// a null result signals a failed request
			}
			return rs;
		}
	}

	private static class SearchResult {
		List<?> list;
		int pages;
	}

	private static class LoadMoreListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			SearchResultAdapter adapter = adapter(view);
			// Loads more only while pages remain and the last visible row is within five of the
			// total, e.g. 20 items with row 15 visible: 15 + 5 ≥ 20. onScroll fires often, and
			// loadMore's tag guard keeps that to one request at a time.
			if (adapter.page < adapter.pages &&
					(view.getLastVisiblePosition() + 5 >= totalItemCount)) {
				((Search)view.getContext()).loadMore((ListView)view);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The keyboard closes as soon as the user starts dragging a list.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				((Search)view.getContext()).hideSoftKeyboard();
			}
		}
	}

	/**
	 * Side-pane range picker: a checkable list of every range and an apply button that builds the
	 * new set from the checked rows.
	 */
	public static class RangeFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final Search search = (Search)getActivity();
			View fView = inflater.inflate(R.layout.search_range, container);
			final Range ranges[] = Range.values();
			final int len = ranges.length; 
			CharSequence[] items = new CharSequence[len];
			Resources res = getResources();
			for (int i = 0; i < len; i++) {
				items[i] = res.getString(ranges[i].name);
			}
			ArrayAdapter<CharSequence> adapter =
					new ArrayAdapter<CharSequence>(
							search, R.layout.range_item, items);
			final ListView rangeList = (ListView)fView
					.findViewById(R.id.range_list);
			rangeList.setAdapter(adapter);
			rangeList.setItemsCanFocus(false);
			for (Range r: search.ranges) {
				// Rows were built from values() in order, so a range's ordinal is its row.
				rangeList.setItemChecked(r.ordinal(), true);
			}
			fView.findViewById(R.id.range_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(search, R.string.range_applied, Toast.LENGTH_SHORT).show();
					EnumSet<Range> newRanges = EnumSet.noneOf(Book.Range.class);
					for (int i = 0; i < rangeList.getCount(); i++) {
						if (rangeList.isItemChecked(i)) {
							newRanges.add(ranges[i]);
						}
					}
					// Only a changed set restarts anything; if the current tab has a query, all
					// tabs are reset and the current one is searched again.
					if (!search.ranges.equals(newRanges)) {
						search.ranges = newRanges;
						if (isNotBlank(
								search.rsAdapters[search.mPager.getCurrentItem()].text)) {
							for (SearchResultAdapter a: search.rsAdapters) {
								a.loaded = false;
								a.page = 0;
								a.pages = 0;
								a.clear();
							}
							search.search();
							search.hideSoftKeyboard();
						}
					}
				}});
			return fView;
		}
	}

	/**
	 * The dialog edits a copy of the ranges in checkedItems; only OK writes it back, and cancel
	 * discards it because the array is rebuilt each time the dialog is made.
	 */
	public static class RangeDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Search activity = (Search)getActivity();
			final Range ranges[] = Range.values();
			final int len = ranges.length; 
			CharSequence[] items = new CharSequence[len];
			Resources res = getResources();
			for (int i = 0; i < len; i++) {
				items[i] = res.getString(ranges[i].name);
			}
			final boolean[] checkedItems = new boolean[len];
			for (Range r: activity.ranges) {
				checkedItems[r.ordinal()] = true;
			}
			return dialogBuilder(activity)
					.setTitle(R.string.range)
					.setMultiChoiceItems(items, checkedItems,
							new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							checkedItems[which] = isChecked;
							// OK is enabled only while at least one box is checked, so this dialog
							// cannot apply an empty selection.
							int checkedCnt = 0;
							for (boolean c: checkedItems) {
								if (c) checkedCnt++;
							}
							((AlertDialog)dialog).getButton(
									AlertDialog.BUTTON_POSITIVE).setEnabled(checkedCnt > 0);
						}})
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								EnumSet<Range> newRanges = EnumSet.noneOf(Book.Range.class);
								for (int i = 0; i < checkedItems.length; i++) {
									if (checkedItems[i]) {
										newRanges.add(ranges[i]);
									}
								}
								if (!activity.ranges.equals(newRanges)) {
									activity.ranges = newRanges;
									if (isNotBlank(activity.rsAdapters[activity.mPager.getCurrentItem()].text)) {
										for (SearchResultAdapter a: activity.rsAdapters) {
											a.loaded = false;
											a.page = 0;
											a.pages = 0;
											a.clear();
										}
										activity.search();
										activity.hideSoftKeyboard();
									}
								}
							}})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}})
								.create();
		}
	}

	/**
	 * Holds one tab's paging state: pages is the server's total, page is how many have loaded,
	 * loaded marks that a first request has run, and text is the query. Subclasses bind a row and
	 * give the section string.
	 */
	abstract static class SearchResultAdapter extends ArrayAdapter<Object>
	implements SectionIndexer  {
		int pages;
		int page;
		boolean loaded;
		String text;
		// the request whose results this list shows
		AsyncTask<?, ?, ?> task;
		boolean secionIndexerFlag;
		SearchType type;
		int bgColor;
		/**
		 * First letter of a section mapped to its first row; rebuilt by getSections and read by
		 * the two lookups below.
		 */
		private Map<String, Integer> sections = new LinkedHashMap<String, Integer>();

		SearchResultAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * Creates the row and its ViewHolder only when no view is recycled, but reapplies text
		 * size, line spacing and the content's left margin on every bind, so changed settings show
		 * on reused rows.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Search search = (Search)getContext();
			View v;
			if (view == null) {
				v = search.getLayoutInflater().inflate(R.layout.search_result_item, null);
				ViewHolder h = new ViewHolder();
				h.id = (TextView)v.findViewById(R.id.id);
				h.content = (TextView)v.findViewById(R.id.content);
				v.setTag(h);
			} else {
				v = view;
			}
			ViewHolder h = (ViewHolder)v.getTag();
			int textSize = adjustTextSize(search, mediumTextSize);
			DisplayMetrics dm = search.getResources().getDisplayMetrics();
			float lineSpacing = dpToPx(adjustLineSpacing(search, LINE_SPACING), dm);
			TextView id = h.id;
			id.setLineSpacing(lineSpacing, 1);
			id.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			TextView content = h.content;
			content.setLineSpacing(lineSpacing, 1);
			content.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			((LinearLayout.LayoutParams)content.getLayoutParams()).leftMargin = textSize;
			// The subclass fills the id and content for this row's item.
			return getView(getItem(position), v);
		}

		/**
		 * Groups rows by the first character of their section, keeping the first row of each; e.g.
		 * sections "Gen", "Gen", "Exo" give {G: 0, E: 2}.
		 */
		@Override
		public Object[] getSections() {
			Map<String, Integer> map = new LinkedHashMap<String, Integer>();
			for (int i = 0; i < getCount(); i++) {
				String s = getSection(getItem(i)).substring(0, 1);
				if (!map.containsKey(s)) {
					map.put(s, i);
				}
			}
			sections = map;
			return sections.keySet().toArray();
		}

		@Override
		public int getPositionForSection(int section) {
			// Out-of-range section numbers are clamped to the last section; with no sections the
			// answer is 0.
			String[] keys = sections.keySet().toArray(new String[]{});
			return keys.length > 0 ?
					sections.get(keys[Math.min(section, keys.length - 1)]) :
						0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int section = 0, index = 0;
			for (Map.Entry<String, Integer> e: sections.entrySet()) {
				int s = e.getValue();
				if (position >= s) {
					section = index;
				}
				index++;
			}
			return section;
		}

		abstract String getSection(Object item);
		abstract View getView(Object item, View view);

		/**
		 * Caches the two text views of a row so binding does no lookups.
		 */
		class ViewHolder {
			TextView id;
			TextView content;
		}
	}
}
