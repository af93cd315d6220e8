/*
 * Runs the main reading screen: a ViewPager of ChapterFragments, one per chapter of the whole
 * Bible numbered cumulatively from 1. Each chapter's text is fetched over HTTP, built into styled
 * spannable text in background AsyncTasks and shown in a CopyText. Page selection drives the rest:
 * it loads the chapter and its neighbours, saves position and history in this activity's private
 * preferences, and in dual-pane layouts fetches and highlights the book's outlines beside the
 * text. Jumps come from menus, dialogs, intents, NFC beams and outline taps, and a one-shot
 * OnPageLoadedListener carries scroll targets across the asynchronous load. Ownership read from
 * the in-app billing service decides footnote access and whether ads appear.
 */
package tw.org.miroria.onlinebible;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.simonvt.widget.NumberPicker;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Main extends FragmentActivity implements
		ViewPager.OnPageChangeListener, ChapterScrollView.OnScrollEndListener {
	/**
	 * Intent extra keys read by onNewIntent: BOOK with CHAPTER selects a chapter, OUTLINE_ID
	 * selects the outline's chapter, and OUTLINE_CONTENT is the text to scroll to once that
	 * chapter is shown.
	 */
	static final String BOOK = "book";
	static final String CHAPTER = "chapter";
	static final String OUTLINE_ID = "outlineId";
	static final String OUTLINE_CONTENT = "outlineContent";
	/**
	 * Preference keys in this activity's private preferences; DB_INITIALIZED becomes true when a
	 * restore-transactions response arrives with RESULT_OK.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	private static final String savedVersion = "savedVersion";
	/**
	 * Colours applied as ForegroundColorSpans by render, renderOutlines and syncOutlines.
	 * syncOutlines removes every span whose colour equals outlineHighlightColor, so that value
	 * must stay distinct from the colours used for ordinary outline text.
	 */
	int footnoteColor;
	int titleColor;
	int outlineColor;
	int outlineHighlightColor;
	int verseNumeralColor;
	/**
	 * Serves NFC push callbacks; its activity field has to point at this Main before any message
	 * is created.
	 */
	Beamer beamer;
	private static final int BEAM = 1;
	private Handler mHandler;
	NfcAdapter mNfcAdapter;
	/**
	 * Until init is true, every menu action except About is ignored and an NFC chapter number is
	 * parked in onInit instead of being jumped to.
	 */
	boolean init;
	/**
	 * While true, scroll-end and page-change syncing leave the outlines highlight alone; an
	 * outline tap sets it and clears it one second after the chapter starts scrolling, so the
	 * tapped outline stays highlighted meanwhile.
	 */
	boolean vetoOutlinesSync;
	static final String VERSE = "verse";
	static final String FOOTNOTE = "footnote";
	/**
	 * Non-null exactly while a Search or OutlinesActivity started from here has not reported back;
	 * Back, locale switching and onDestroy broadcast to those activities when either is set.
	 */
	private BroadcastReceiver finishSearchReceiver;
	private BroadcastReceiver finishOutlinesReceiver;
	/**
	 * Fallback for getSavedCumulativeChapter when nothing is stored: chapter 1 of this book.
	 */
	private static final int defaultBookeId = Book.MATTHEW_ID;
	static final int pagerCache = 7;
	/**
	 * Ad rotation state: ads is null until the list has been fetched, the loading flags stop
	 * overlapping fetches, and currentAdIdx is the next ad to show.
	 */
	int currentAdIdx;
	boolean loadingAds;
	boolean loadingAdImg;
	List<Ad> ads;

	/**
	 * Keeps the title but hides the home icon; the native action bar is used when
	 * Utils.aboveGingerbread() is true, otherwise the helper's own flag is cleared before the
	 * helper finishes its setup.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (Utils.aboveGingerbread()) {
			final ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		} else {
			mActionBarHelper.showHome = false;
		}

		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	protected void onTitleChanged(CharSequence title, int color) {
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	private static StyleSpan boldSpan() {
		return new StyleSpan(Typeface.BOLD);
	}

	/**
	 * Returns null when there is no typeface or isTypefaceUnsupported holds; callers pass that
	 * null straight into Utils.spannable along with the other spans.
	 */
	private TypefaceSpan typefaceSpan(Typeface tf) {
		if (tf == null || isTypefaceUnsupported()) {
			return null;
		}
		return new CustomTypefaceSpan(null, tf);
	}
	
	/**
	 * True for the zh_cn locale or on API level 8 and below; in both cases chapter and outline
	 * text keep the default font.
	 */
	final boolean isTypefaceUnsupported() {
		return isSimplefiedChinese() || Build.VERSION.SDK_INT <= 8;
	}

	/**
	 * Scales the size through adjustTextSize, converts sp to pixels and truncates, and creates the
	 * span with dip set to false so the value is read as pixels. If adjustTextSize left 14
	 * unchanged and the scaled density were 2.0, the span would be 28 px.
	 */
	private AbsoluteSizeSpan sizeSpan(int size) {
		return new AbsoluteSizeSpan(Float.valueOf(spToPx(adjustTextSize(size)))
				.intValue(), false);
	}

	/**
	 * One indent unit is the adjusted size in pixels; the first line is indented first units and
	 * wrapped lines rest units, except that wrapped lines get no margin when
	 * Utils.aboveGingerbread() is true. With a 20 px unit, first 1 and rest 4, the first line
	 * starts at 20 px and later lines at 80 px.
	 */
	private LeadingMarginSpan identSpan(int size, int first, int rest) {
		int ident = Utils.floatToInt(spToPx(adjustTextSize(size)));
		return new LeadingMarginSpan.Standard(first * ident,
				Utils.aboveGingerbread() ? 0 : rest * ident);
	}

	/**
	 * Null when Utils.aboveGingerbread() is true, so numerals are raised only otherwise; render
	 * adds a micro size span under the same condition.
	 */
	private static SuperscriptSpan superscriptSpan() {
		return Utils.aboveGingerbread() ? null : new SuperscriptSpan();
	}

	private ForegroundColorSpan titleColorSpan() {
		return new ForegroundColorSpan(this.titleColor);
	}

	private float spToPx(int sp) {
		return Utils.spToPx(sp, this.getResources().getDisplayMetrics());
	}

	final float dpToPx(int dp) {
		return Utils.dpToPx(dp, this.getResources().getDisplayMetrics());
	}

	/**
	 * Book ids are 1-based and books is 0-based, so id 1 reads index 0; books must be filled
	 * before this is called.
	 */
	final Book book(int id) {
		return this.books.get(id - 1);
	}

	/**
	 * Calling it again does nothing because the field is cleared, and onConfigurationChanged
	 * relies on that null to know no splash is showing.
	 */
	void removeSplashScreen() {
		if (this.mSplashDialog != null) {
			this.mSplashDialog.dismiss();
			this.mSplashDialog = null;
		}
	}

	/**
	 * Shows a non-cancelable dialog and, once it is on screen, posts its own dismissal one second
	 * later through a handler on the UI thread.
	 */
	void showSplashScreen() {
		this.mSplashDialog = new Dialog(this, R.style.SplashScreen);
		this.mSplashDialog.setContentView(R.layout.splash);
		this.mSplashDialog.setCancelable(false);
		this.mSplashDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				(new Handler())
						.postDelayed(new Runnable() {
							public void run() {
								removeSplashScreen();
							}
						}, 1000); // 1 second
			}
		});
		this.mSplashDialog.show();
	}

	Dialog mSplashDialog;

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Intentionally does not call super: no state is saved.
	}

	/**
	 * When the outlines pane exists and is visible, its width is passed negated to
	 * Utils.textPadding; otherwise 0 is passed.
	 */
	int textPadding(int fontSize) {
		final View outlinesPane = findViewById(R.id.outlines_pane);
		return Utils.textPadding(this, fontSize,
				outlinesPane != null && outlinesPane.getVisibility() == View.VISIBLE ? -outlinesPanelWidth()
						: 0);
	}

	/**
	 * Set by mServiceConn when the billing service connects and cleared on disconnect;
	 * refreshPurchaseStatus and onDestroy check it for null first.
	 */
	IInAppBillingService mService;
	private static final String purchaseId = "footnotes";
	/**
	 * Product ids currently owned; only purchaseId is consulted, through isPurchased, which gates
	 * footnotes and ads.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();

	/**
	 * Queries owned in-app items synchronously on the calling thread and sets or clears purchaseId
	 * in mOwnedItems. Only a response code of 0 updates the set; any other code keeps the previous
	 * state, and a RemoteException is logged to Crashlytics with the state unchanged. Does nothing
	 * until the service is bound.
	 */
	void refreshPurchaseStatus() {
		if (this.mService != null) {
			boolean purchased = false;
			try {
				Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> ownedSkus =
							ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList =
							ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String sku = ownedSkus.get(i);
						if ((purchaseId.equals(sku))) {
							purchased = true;
							break;
						}
					}
					if (purchased) {
						this.mOwnedItems.add(purchaseId);
					} else {
						this.mOwnedItems.remove(purchaseId);
					}
				}
			} catch (RemoteException e) {
				Crashlytics.logException(e);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The locale is forced before any string or layout is loaded, so the title and views use
		// the chosen language.
		Utils.hardwareAccelerate(this);
		Utils.forceLocale(this);
		showSplashScreen();
		// setTheme precedes super.onCreate and setContentView so the layout inflates with
		// AppTheme.
		this.setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		mActionBarHelper.onCreate(savedInstanceState);
		final String indent;
		// Adds two leading spaces to the title only when Utils.aboveGingerbread() is true and
		// Utils.aboveHoneycomb() is false.
		if (Utils.aboveGingerbread() && !Utils.aboveHoneycomb()) {
			indent = "  ";
		} else {
			indent = "";
		}
		setTitle(indent + getString(R.string.app_name));
		setContentView(R.layout.main);
		// Dual-pane mode is decided by whether the inflated layout contains an outlines pane; the
		// pane is then shown or hidden by orientation.
		this.isDualPane = findViewById(R.id.outlines_pane) != null;
		adaptOutlinesPane();
		this.mHandler = new Handler();
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the bind intent explicit, which bindService requires on newer platform
		// levels; the connection callback then loads purchase state.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	boolean isDualPane;

	/**
	 * Writes outlinesPanelWidth into the pane's layout params; the new width takes effect on the
	 * next layout pass.
	 */
	private void resizeOutlinesPane() {
		View outlinesPane = findViewById(R.id.outlines_pane);
		if (outlinesPane != null) {
			outlinesPane.getLayoutParams().width = this.outlinesPanelWidth();
		}
	}

	/**
	 * The pane takes 375/1000 of display width in portrait and 325/1000 in landscape, in integer
	 * arithmetic: a 1080 px portrait display gives 375 * 1080 / 1000 = 405 px. Returns 0 when the
	 * layout has no pane.
	 */
	private int outlinesPanelWidth() {
		View outlinesPane = findViewById(R.id.outlines_pane);
		final int ret;
		if (outlinesPane != null) {
			int width = getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_PORTRAIT ? 375 : 325;
			ret =
					width
							* getWindowManager().getDefaultDisplay().getWidth()
							/ 1000;
		} else {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Flips the pane, then waits 100 ms on the chapter's scroll view before re-syncing the
	 * outlines highlight with the chapter's scroll position, giving the relayout time to finish.
	 * Needs the current chapter fragment to have a view.
	 */
	private void toggleOutlinesPane() {
		View outlinesPane = findViewById(R.id.outlines_pane);
		if (outlinesPane != null) {
			ScrollView chapterContent = (ScrollView)
					chAdapter.getItem(pager.getCurrentItem()).getView().findViewById(R.id.scroll);

			displayOutlinesPane(outlinesPane.getVisibility() == View.GONE);

			chapterContent.postDelayed(new Runnable() {
				@Override
				public void run() {
					syncOutlinesWithChapterScroll();
				}
			}, 100);
		}
	}

	/**
	 * Chapter margins depend on pane visibility, so every visibility change recomputes them.
	 */
	private void displayOutlinesPane(boolean yes) {
		View outlinesPane = findViewById(R.id.outlines_pane);
		if (outlinesPane != null) {
			outlinesPane.setVisibility(yes ? View.VISIBLE : View.GONE);
			resizeChapterMargin();
		}
	}

	private void resizeChapterMargin() {
		shrinkChapterMargin(isVerticalAndDisplayOutlinesPane());
	}

	/**
	 * True only in portrait with the pane visible; that is the case where chapter side padding is
	 * cut to a quarter.
	 */
	private boolean isVerticalAndDisplayOutlinesPane() {
		boolean ret = false;
		View outlinesPane = findViewById(R.id.outlines_pane);
		if (outlinesPane != null) {
			ret =
					getResources().getConfiguration().orientation ==
							Configuration.ORIENTATION_PORTRAIT
							&& outlinesPane.getVisibility() == View.VISIBLE;
		}
		return ret;
	}

	/**
	 * Changes only the current page's padding and only when it differs, avoiding a needless
	 * relayout. A computed padding of 40 px becomes 10 px when drop is true.
	 */
	private void shrinkChapterMargin(boolean drop) {
		if (this.chAdapter != null && this.pager != null) {
			View chView = this.chAdapter.getItem(this.pager.getCurrentItem()).getView();
			if (chView != null) {
				int padding = textPadding(adjustTextSize(Utils.mediumTextSize));
				if (drop) {
					padding = padding / 4;
				}
				View chapter = chView.findViewById(R.id.chapter);
				if (chapter.getPaddingLeft() != padding) {
					chapter.setPadding(
							padding, chapter.getPaddingTop(),
							padding, chapter.getPaddingBottom());
				}
			}
		}
	}

	/**
	 * Billing observer callbacks that keep mOwnedItems and the DB_INITIALIZED flag in step with
	 * purchase notifications.
	 */
	private class PremiumPurchaseObserver extends PurchaseObserver {
		public PremiumPurchaseObserver(Handler handler) {
			super(Main.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (supported) {
				restoreDatabase();
			}
		}

		/**
		 * Any state other than PURCHASED removes the item, so ownership follows the latest
		 * notification for that id.
		 */
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				mOwnedItems.add(itemId);
			} else {
				mOwnedItems.remove(itemId);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	}

	/**
	 * The version string lives in this activity's private preferences; getSavedVersion returns an
	 * empty string when none was saved.
	 */
	final void setSavedVersion(String v) {
		getPreferences(MODE_PRIVATE).edit().putString(savedVersion, v).commit();
	}

	final String getSavedVersion() {
		return getPreferences(MODE_PRIVATE).getString(savedVersion, "");
	}

	ChapterTabs tabs;
	ChapterAdapter chAdapter;
	ViewPager pager;
	Typeface tf;
	TabsAdapter tabsAdapter;
	HistoriesDialog historiesDialog;
	JumpDialog jumpDialog;
	/**
	 * Verse positions that start a custom paragraph; render reads it for every verse after the
	 * first, so it must be set before any chapter renders.
	 */
	Set<Paragraph> paragraphs;

	/**
	 * Reads the whole asset into a string, splits it into lines and parses them with Paragraph.of.
	 * A read failure is rethrown unchecked, and the stream is closed in every case.
	 */
	Set<Paragraph> paragraphs() {
		Set<Paragraph> ps = new HashSet<Paragraph>();
		InputStream is = null;
		try {
			is = getResources().getAssets().open("verse_all_paragraph.txt");
			ps = Paragraph.of(IOUtils.readLines(new StringReader(IOUtils.toString(is))));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return ps;
	}

	/**
	 * One pager page. Its view is filled only when it is the current chapter; neighbouring pages
	 * are filled later by onPageSelected's prefetch.
	 */
	public static class ChapterFragment extends Fragment {
		int bookId;
		int chapterId;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			// Without arguments the fragment falls back to book 1, chapter 1.
			bookId = args == null ? 1 : args.getInt("bookId");
			chapterId = args == null ? 1 : args.getInt("chapterId");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View v = inflater.inflate(R.layout.chapter, container, false);
			final Main main = (Main) getActivity();
			Section currentSection = main.currentSection();
			if (bookId == currentSection.bookId && chapterId == currentSection.chapterId) {
				main.load(v, bookId, chapterId);
			}
			return v;
		}
	}

	/**
	 * Maps pager positions 0 to Chapter.totalCount - 1 onto cumulative chapters from 1 upward,
	 * handing out the fragments cached in chapterFragments.
	 */
	public static class ChapterAdapter extends FragmentStatePagerAdapter {
		private Main activity;

		public ChapterAdapter(Main activity) {
			super(activity.getSupportFragmentManager());
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return Chapter.totalCount;
		}

		@Override
		public ChapterFragment getItem(int position) {
			Section s = Main.section(position + 1);
			return this.activity.chapterFragment(s.bookId, s.chapterId);
		}

		/**
		 * The title is the book name followed directly by Chapter.displayId, with no separator
		 * added here.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			Section s = Main.section(position + 1);
			return new StringBuilder(this.activity.book(s.bookId).name).append(
					Chapter.displayId(this.activity.getResources(), s.bookId, s.chapterId)).toString();
		}
	}

	private static class Section {
		int bookId;
		int chapterId;
	}

	/**
	 * Turns a 1-based chapter number across the whole Bible into a book and chapter by subtracting
	 * each book's chapter count until the remainder fits. If Chapter.count(1) were 50 and
	 * Chapter.count(2) were 40, 60 would give book 2, chapter 10.
	 */
	private static Section section(int cumulativeChapter) {
		int chapterId = cumulativeChapter;
		int bookId = 1;
		// Skip whole books until the remaining chapter number falls inside one.
		for (; chapterId > Chapter.count(bookId); chapterId -= Chapter.count(bookId), bookId++) {
		}
		Section s = new Section();
		s.bookId = bookId;
		s.chapterId = chapterId;
		return s;
	}

	final int adjustTextSize(int size) {
		return Utils.adjustTextSize(this, size);
	}

	final int adjustLineSpacing(int size) {
		return Utils.adjustLineSpacing(this, size);
	}

	/**
	 * Compares the app locale with the zh_cn constant as Locale objects; the answer picks the
	 * default font and the target of the locale menu toggle.
	 */
	boolean isSimplefiedChinese() {
		return LocaleUtils.toLocale(Utils.getLocale(this)).equals(LocaleUtils.toLocale(Utils.zh_cn_locale));
	}

	final void setSetting(int setting) {
		Utils.setSetting(this, setting);
	}

	private int getSetting() {
		return Utils.getSetting(this);
	}

	/**
	 * 1-based chapter across all books, set in onPageSelected; the pager position is always one
	 * less.
	 */
	int currentCumulativeChapter = 1;

	/**
	 * Re-runs the tab strip's scroll callback at the current page with zero offset so it redraws
	 * its titles, as the settings dialog needs after a text-size change.
	 */
	private void refreshPagerTitleStrip() {
		if (pager != null) {
			this.tabs.onPageScrolled(pager.getCurrentItem(), 0F, 0);
		}
	}

	void showTabs(int cumulativeChapter) {
		this.tabs.setVisibility(View.VISIBLE);
		this.tabs.onPageScrolled(cumulativeChapter - 1, 0F, 0);
	}

	/**
	 * Turns off typing in the picker's text field: child index 1 is taken as its EditText, its
	 * focus listener is replaced with an empty one, and its input type becomes TYPE_NULL so no
	 * soft keyboard opens.
	 */
	private static NumberPicker disableKeyboard(NumberPicker n) {
		EditText text = ((EditText) n.getChildAt(1));
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		text.setInputType(InputType.TYPE_NULL);
		return n;
	}

	/**
	 * Sets the picker to 65% of display height, e.g. 1280 px gives 832 px; the dialogs call it
	 * again after rotation.
	 */
	private NumberPicker resize(NumberPicker n) {
		n.getLayoutParams().height =
				getWindowManager().getDefaultDisplay().getHeight() * 65 / 100;
		return n;
	}

	List<Book> books;

	/**
	 * Adds the chapter counts of all books with a smaller id, then chapterId. With counts 50 and
	 * 40 for books 1 and 2, book 3 chapter 5 gives 95. Needs books loaded; an unknown bookId adds
	 * only the earlier books.
	 */
	private int cumulativeChapterCount(int bookId, int chapterId) {
		int count = 0;
		for (Book b : books) {
			if (b.id < bookId) {
				count += Chapter.count(b.id);
			} else if (b.id == bookId) {
				count += chapterId;
			}
		}
		return count;
	}

	/**
	 * Moves the pager without animation and returns whether it moved. Selecting the current page
	 * again does not make the pager call onPageSelected, so callers that get false call
	 * onPageSelected themselves to run pending OnPageLoadedListeners.
	 */
	private boolean jump(int cumulativeChapter) {
		int current = this.pager.getCurrentItem();
		int next = cumulativeChapter - 1;
		boolean diff = next != current;
		if (diff) {
			this.pager.setCurrentItem(next, false);
			refreshPagerTitleStrip();
		}
		return diff;
	}

	final boolean jump(int bookId, int chapterId) {
		return jump(cumulativeChapterCount(bookId, chapterId));
	}

	/**
	 * The outline id carries its book and chapter, read back by Outline.bookId and
	 * Outline.chapterId.
	 */
	private boolean jump(String outlineId) {
		int bookId = Outline.bookId(outlineId);
		int chapterId = Outline.chapterId(outlineId);
		return jump(cumulativeChapterCount(bookId, chapterId));
	}

	private static final String cumulativeChapter = "cumulativeChapter";

	private void saveCumulativeChapter(int c) {
		getPreferences(MODE_PRIVATE).edit().putInt(cumulativeChapter, c).commit();
	}

	/**
	 * Defaults to chapter 1 of defaultBookeId in cumulative form. Any failure reading the stored
	 * int, such as a value of another type under the key, also falls back to that default.
	 */
	final int getSavedCumulativeChapter() {
		int def = cumulativeChapterCount(defaultBookeId, 1);
		int r;
		try {
			r = getPreferences(MODE_PRIVATE).getInt(cumulativeChapter, def);
		} catch (Throwable e) {
			r = def;
		}
		return r;
	}

	static final String histories = "histories";

	/**
	 * Returns an empty Histories when nothing is stored or the stored JSON fails to parse, so
	 * callers never see null.
	 */
	Histories getSavedHistories() {
		Histories hs = new Histories();
		String hsStr = getPreferences(MODE_PRIVATE).getString(histories, null);
		if (hsStr != null) {
			try {
				hs = Histories.fromJSONArray(new JSONArray(hsStr));
			} catch (JSONException e) {
			}
		}
		return hs;
	}

	/**
	 * If serialising throws, nothing is written and the previously saved list stays.
	 */
	void saveHistories(Histories hs) {
		try {
			getPreferences(MODE_PRIVATE).edit().putString(histories, hs.toJSONArray().toString())
					.commit();
		} catch (JSONException e) {
		}
	}

	/**
	 * Book and chapter pickers for jumping; the pickers are kept in a list so
	 * onConfigurationChanged can resize them.
	 */
	static class JumpDialog extends DialogFragment {
		List<NumberPicker> pickers = new ArrayList<NumberPicker>();

		private JumpDialog() {
		}

		void resize() {
			Main activity = (Main) getActivity();
			if (activity != null) {
				for (NumberPicker p : pickers) {
					activity.resize(p);
				}
			}
		}

		/**
		 * The starting position travels in fragment arguments, which onCreateDialog reads back.
		 */
		static JumpDialog of(int bookId, int chapterId) {
			JumpDialog d = new JumpDialog();
			Bundle args = new Bundle();
			args.putInt("bookId", bookId);
			args.putInt("chapterId", chapterId);
			d.setArguments(args);
			return d;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			int bookId = args.getInt("bookId");
			int chapterId = args.getInt("chapterId");
			final Main main = (Main) getActivity();
			View v = main.getLayoutInflater().inflate(R.layout.jump, null, false);
			final NumberPicker bookPicker =
					main.resize(disableKeyboard((NumberPicker) v.findViewById(R.id.bookPicker)));
			pickers.add(bookPicker);
			bookPicker.setMinValue(1);
			// Book picker values are book ids, 1 to books.size(), shown as book names through the
			// formatter.
			bookPicker.setMaxValue(main.books.size());
			bookPicker.setValue(bookId);
			bookPicker.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					return main.book(value).name;
				}
			});
			final NumberPicker chPicker =
					main.resize(disableKeyboard((NumberPicker) v.findViewById(R.id.chapterPicker)));
			pickers.add(chPicker);
			chPicker.setMinValue(1);
			chPicker.setMaxValue(Chapter.count(bookId));
			chPicker.setValue(chapterId);
			final TextView unit = (TextView) v.findViewById(R.id.unit);
			unit.setText(Chapter.displayUnit(getResources(), bookId));
			// Changing the book resets the chapter picker's range to that book's chapter count and
			// updates the unit label.
			bookPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					chPicker.setMinValue(1);
					chPicker.setMaxValue(Chapter.count(newVal));
					unit.setText(Chapter.displayUnit(getResources(), newVal));
				}
			});
			return Utils
					.dialogBuilder(main)
					.setTitle(R.string.jump)
					.setView(v)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final int bookId = bookPicker.getValue();
							final int chapterId = chPicker.getValue();
							// The jump is posted 500 ms later on the main looper, after the dialog
							// has closed. If the chosen chapter is already showing, onPageSelected
							// is called directly so the page refreshes and listeners still fire.
							new Handler(main.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!main.jump(bookId, chapterId)) {
										main.onPageSelected(main.currentCumulativeChapter - 1);
									}
								}
							}, 500);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}
	}

	/**
	 * Lists saved history entries in a wheel; the Histories object is handed in through a field
	 * rather than through arguments.
	 */
	static class HistoriesDialog extends DialogFragment {
		Histories hs;
		NumberPicker picker;

		private HistoriesDialog() {
		}

		void resize() {
			Main main = (Main) getActivity();
			if (main != null && this.picker != null) {
				main.resize(this.picker);
			}
		}

		static HistoriesDialog of(Histories hs) {
			HistoriesDialog d = new HistoriesDialog();
			d.hs = hs;
			return d;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Main main = (Main) getActivity();
			View v = main.getLayoutInflater().inflate(R.layout.histories, null, false);
			final NumberPicker hsPicker =
					main.resize(disableKeyboard((NumberPicker) v.findViewById(R.id.historiesPicker)));
			picker = hsPicker;
			hsPicker.setMinValue(0);
			final List<History> list = hs.toList();
			// The range 0 to size - 1 needs a non-empty list, which onOptionsItemSelected checks
			// before showing the dialog.
			hsPicker.setMaxValue(list.size() - 1);
			hsPicker.setFormatter(new HistoryFormatter(this, list, main));
			return Utils
					.dialogBuilder(main)
					.setTitle(R.string.histories)
					.setView(v)
					.setPositiveButton(android.R.string.ok, new HistoryClickListener(list, hsPicker, main))
					.setNegativeButton(android.R.string.cancel, new HistoryCancelListener()).create();
		}
	}

	/**
	 * Scrolls a loaded chapter view to a verse and, if given, opens a footnote. It rebuilds the
	 * plain text render produced for the verse's first entry: the display number, then each
	 * character preceded by its footnote numerals separated by full-width spaces. That string is
	 * handed to Utils.scrollY, so it must match render's layout. Does nothing when the verse
	 * number has no entries.
	 */
	void jump(View view, final int verse, final String footnote) {
		final CopyText tv = (CopyText) view.findViewById(R.id.chapter);
		Chapter ch = (Chapter) tv.getTag();
		final List<Verse> verses = ch.verses().get(verse);
		final ScrollView scroll = ((ScrollView) view.findViewById(R.id.scroll));
		scroll.post(new Runnable() {
			@Override
			public void run() {
				if (verses != null) {
					Verse v = verses.get(0);
					String text = v.displayNo(getResources());
					for (int j = 0; j < v.content.length(); j++) {
						List<Integer> footnoteIds;
						if (!(footnoteIds = v.footnoteIds(j)).isEmpty()) {
							boolean first = true;
							for (Integer footnoteId : footnoteIds) {
								text += (first ? "" : "　") + footnoteId;
								first = false;
							}
						}
						text += v.content.charAt(j);
					}
					// The target is raised 4 dp above the match and shifted by the text view's top
					// padding, since the scroll view measures from above that padding.
					int scrollY = Utils.scrollY(tv, text) - Float.valueOf(dpToPx(4)).intValue()
							+ tv.getPaddingTop();
					scroll.smoothScrollTo(0, scrollY);
					if (footnote != null) {
						showFootnote(footnote);
					}
				}
			}
		});
	}

	/**
	 * Handles three requests that can be combined: VERSE, with optional FOOTNOTE, installs a
	 * listener that scrolls once the page loads; OUTLINE_ID jumps to an outline's chapter and
	 * scrolls to OUTLINE_CONTENT; BOOK with CHAPTER jumps. Only one OnPageLoadedListener is kept,
	 * so an outline request replaces a pending verse listener.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		final int verse = intent.getIntExtra(VERSE, -1);
		if (verse >= 0) {
			setOnPageLoadedListener(new OnPageLoadedListener() {
				@Override
				public void onLoad(View view) {
					CopyText tv = (CopyText) view.findViewById(R.id.chapter);
					Chapter ch = (Chapter) tv.getTag();
					List<Verse> verses = ch.verses().get(verse);
					String footnoteId = null;
					int footnote = intent.getIntExtra(FOOTNOTE, 0);
					if (footnote > 0) {
						for (Verse v : verses) {
							// FOOTNOTE is a footnote number; the first verse entry whose map
							// contains that number supplies the footnote id.
							if ((footnoteId = v.footnoteIds.get(footnote)) != null) {
								break;
							}
						}
					}
					jump(view, verse, footnoteId);
				}
			});
		}
		final String oId = intent.getStringExtra(OUTLINE_ID);
		if (oId != null) {
			final String oContent = intent.getStringExtra(OUTLINE_CONTENT);
			setOnPageLoadedListener(new OnPageLoadedListener() {
				@Override
				public void onLoad(final View view) {
					final ScrollView scroll = ((ScrollView) view.findViewById(R.id.scroll));
					scroll.post(new Runnable() {
						@Override
						public void run() {
							CopyText tv = (CopyText) view.findViewById(R.id.chapter);
							int scrollY = Utils.scrollY(tv, oContent) -
									Float.valueOf(dpToPx(4)).intValue() + tv.getPaddingTop();
							scroll.smoothScrollTo(0, scrollY);
						}
					});
				}
			});
			if (!jump(oId)) {
				onPageSelected(currentCumulativeChapter - 1);
			}
		}

		int bookId = intent.getIntExtra(BOOK, 0);
		int chId = intent.getIntExtra(CHAPTER, 0);
		if (bookId > 0 && chId > 0) {
			if (!jump(bookId, chId)) {
				onPageSelected(currentCumulativeChapter - 1);
			}
		}
		else {
			// Without a chapter target the intent becomes the current one, so onResume checks it
			// for an NFC action.
			setIntent(intent);
		}

		// The window flag is set half a second later, and any failure is ignored.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
							WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					);
				} catch (Throwable e) {
				}
			}
		}, 500);
	}

	private void restoreDatabase() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (!prefs.getBoolean(DB_INITIALIZED, false)) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Tells any open Search or OutlinesActivity to finish by broadcasting their class names, then
	 * unregisters the matching receivers and unbinds billing if a service is held.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.finishSearchReceiver != null) {
			sendBroadcast(new Intent(Search.class.getName()));
			unregisterReceiver(this.finishSearchReceiver);
		}
		if (this.finishOutlinesReceiver != null) {
			sendBroadcast(new Intent(OutlinesActivity.class.getName()));
			unregisterReceiver(this.finishOutlinesReceiver);
		}
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	private void initializeOwnedItems() {
		new Thread(new Runnable() {
			@Override
			public void run() {

			}
		}).start();
	}

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			// Converts the binder to the billing interface and refreshes ownership right away,
			// without waiting for the next onResume.
			mService = IInAppBillingService.Stub.asInterface(service);
			refreshPurchaseStatus();
		}
	};

	/**
	 * Handles an NFC intent delivered to this activity and re-reads purchases, which may have
	 * changed while paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			processIntent(getIntent());
		}
		refreshPurchaseStatus();
	}

	Runnable onInit;

	/**
	 * Reads the first record of the first NDEF message as a decimal chapter number, the format
	 * Beamer writes. If init is still false the jump is stored in onInit to run later.
	 */
	void processIntent(Intent intent) {
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		final NdefMessage msg = (NdefMessage) rawMsgs[0];
		final int cumulativeChapter = Integer.parseInt(
				new String(msg.getRecords()[0].getPayload()));
		if (this.init) {
			jump(cumulativeChapter);
		} else {
			this.onInit = (new Runnable() {
				@Override
				public void run() {
					jump(cumulativeChapter);
				}
			});
		}
	}

	/**
	 * Registered when the locale is switched; it restarts the activity only when neither child
	 * receiver is still registered.
	 */
	final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			if (finishSearchReceiver == null && finishOutlinesReceiver == null) {
				restart();
			}
		}
	};

	@Override
	public boolean onSearchRequested() {
		initSearch();
		goToSearch();
		return true;
	}

	/**
	 * Re-sets the splash layout and resizes open pickers for the new orientation, then re-applies
	 * the pane visibility and width rules.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.mSplashDialog != null) {
			this.mSplashDialog.setContentView(R.layout.splash);
		}
		if (this.jumpDialog != null && !this.jumpDialog.isHidden()) {
			this.jumpDialog.resize();
		}
		if (this.historiesDialog != null && !this.historiesDialog.isHidden()) {
			this.historiesDialog.resize();
		}
		adaptOutlinesPane();
	}

	/**
	 * In dual-pane layouts the pane shows in landscape and hides in portrait, and its width is
	 * recomputed.
	 */
	void adaptOutlinesPane() {
		if (isDualPane) {
			displayOutlinesPane(getResources().getConfiguration().orientation ==
					Configuration.ORIENTATION_LANDSCAPE);
			resizeOutlinesPane();
		}
	}

	/**
	 * Sends the current chapter to another device over NFC and posts a BEAM message to the
	 * activity's handler when the push completes.
	 */
	static class Beamer implements NfcAdapter.CreateNdefMessageCallback,
			NfcAdapter.OnNdefPushCompleteCallback {
		Main activity;

		@Override
		public void onNdefPushComplete(NfcEvent nfcEvent) {
			this.activity.mHandler.obtainMessage(BEAM).sendToTarget();
		}

		@Override
		public NdefMessage createNdefMessage(NfcEvent nfcEvent) {
			// One MIME record whose type is application/ plus the lowercased activity class name
			// and whose payload is currentCumulativeChapter as decimal text, so chapter 40 becomes
			// the bytes of "40".
			NdefMessage msg = new NdefMessage(
					new NdefRecord[] {createMimeRecord(
							"application/" + Main.class.getName().toLowerCase(),
							String.valueOf(this.activity.currentCumulativeChapter).getBytes()
					)}
			);
			return msg;
		}

		public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
			// The MIME type goes into the record type as US-ASCII bytes, with an empty record id,
			// as TNF_MIME_MEDIA records expect.
			byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
			NdefRecord mimeRecord = new NdefRecord(
					NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
			return mimeRecord;
		}
	}

	/**
	 * Created during field initialisation with this activity; lifecycle, title and menu hooks in
	 * this class forward to it.
	 */
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	@Override
	public MenuInflater getMenuInflater() {
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	/**
	 * The result is true if either the helper or the superclass wants the menu shown; histories
	 * goes on the action bar when room allows.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		boolean retValue = false;
		retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
		retValue |= super.onCreateOptionsMenu(menu);
		if (Utils.aboveGingerbread()) {
			menu.findItem(R.id.histories).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return retValue;
	}

	/**
	 * Every action except About needs init. Handled items return true, and unknown ids go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = true;
		final int itemId = item.getItemId();
		if (this.init && itemId == R.id.settings) {
			(new SettingsDialog()).show(getSupportFragmentManager(), null);
		}
		else if (this.init && itemId == R.id.jump) {
			Section s = currentSection();
			this.jumpDialog = JumpDialog.of(s.bookId, s.chapterId);
			this.jumpDialog.show(getSupportFragmentManager(), null);
		}
		else if (this.init && itemId == R.id.histories) {
			Histories hs = getSavedHistories();
			if (!hs.toList().isEmpty()) {
				this.historiesDialog = HistoriesDialog.of(hs);
				this.historiesDialog.show(getSupportFragmentManager(), null);
			}
		}
		else if (this.init && itemId == R.id.outlines) {
			// Dual-pane layouts toggle the side pane; otherwise OutlinesActivity opens with the
			// current book, chapter and the outline at the current scroll position, after
			// registering the receiver it reports back to.
			if (this.isDualPane) {
				toggleOutlinesPane();
			} else {
				initOutlines();
				Section s = currentSection();
				final Intent i = new Intent(this, OutlinesActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.putExtra(OutlinesActivity.BOOK_ID, s.bookId);
				i.putExtra(OutlinesActivity.BOOK_NAME, book(s.bookId).name);
				i.putExtra(OutlinesActivity.CHAPTER_ID, s.chapterId);
				i.putExtra(OutlinesActivity.OUTLINE, getCurrentOutline());
				overridePendingTransition(0, 0);
				startActivity(i);
			}
		}
		else if (init && itemId == R.id.search) {
			initSearch();
			goToSearch();
		}
		else if (init && itemId == R.id.locale) {
			// Toggles between Utils.zh_tw_locale and Utils.zh_cn_locale. If child activities are
			// open they are told to finish, and restartReceiver restarts this activity once both
			// receivers are gone; otherwise it restarts at once.
			final String locale;
			if (isSimplefiedChinese()) {
				locale = Utils.zh_tw_locale;
			} else {
				locale = Utils.zh_cn_locale;
			}
			Utils.setLocale(this, locale);
			registerReceiver(restartReceiver, new IntentFilter(getClass().getName()));
			if (this.finishSearchReceiver != null || this.finishOutlinesReceiver != null) {
				if (this.finishSearchReceiver != null) {
					sendBroadcast(new Intent(Search.class.getName()));
				}
				if (this.finishOutlinesReceiver != null) {
					sendBroadcast(new Intent(OutlinesActivity.class.getName()));
				}
			}
			else {
				restart();
			}
		}
		else if (itemId == R.id.about) {
			final Intent i = new Intent(this, AboutActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0, 0);
			startActivity(i);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * One-shot callback run with the page view once a selected page finishes loading; it carries a
	 * verse or outline scroll across the asynchronous load.
	 */
	interface OnPageLoadedListener {
		void onLoad(View view);
	}

	private OnPageLoadedListener onPageLoadedListener;

	void setOnPageLoadedListener(OnPageLoadedListener l) {
		this.onPageLoadedListener = l;
	}

	/**
	 * The listener is cleared after it runs so a later page selection does not repeat the scroll.
	 */
	void triggerOnPageLoadedListener(View view) {
		if (this.onPageLoadedListener != null) {
			this.onPageLoadedListener.onLoad(view);
			this.onPageLoadedListener = null;
		}
	}

	/**
	 * Registers a receiver on this class's name action once; when it fires it unregisters itself
	 * and finishes this activity unless the outlines receiver is still waiting.
	 */
	void initSearch() {
		if (this.finishSearchReceiver == null) {
			this.finishSearchReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					unregisterReceiver(finishSearchReceiver);
					finishSearchReceiver = null;
					if (finishOutlinesReceiver == null) {
						finish();
					}
				}
			};
			registerReceiver(finishSearchReceiver, new IntentFilter(getClass().getName()));
		}
	}

	/**
	 * Same pattern for OutlinesActivity; each receiver finishes this activity only when the other
	 * is gone.
	 */
	void initOutlines() {
		if (this.finishOutlinesReceiver == null) {
			this.finishOutlinesReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					unregisterReceiver(finishOutlinesReceiver);
					finishOutlinesReceiver = null;
					if (finishSearchReceiver == null) {
						finish();
					}
				}
			};
			registerReceiver(finishOutlinesReceiver, new IntentFilter(getClass().getName()));
		}
	}

	void goToSearch() {
		final Intent i = new Intent(this, Search.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		startActivity(i);
	}

	/**
	 * Relaunches this activity with its current intent and no animation. It unregisters
	 * restartReceiver, so it must only run after that receiver was registered, as the locale
	 * action does.
	 */
	void restart() {
		unregisterReceiver(restartReceiver);
		final Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/**
	 * While a child activity is open, Back asks it to finish instead of leaving this one.
	 */
	@Override
	public void onBackPressed() {
		if (this.finishSearchReceiver != null || this.finishOutlinesReceiver != null) {
			if (this.finishSearchReceiver != null) {
				sendBroadcast(new Intent(Search.class.getName()));
			}
			if (this.finishOutlinesReceiver != null) {
				sendBroadcast(new Intent(OutlinesActivity.class.getName()));
			}
		} else {
			super.onBackPressed();
		}
	}

	private Section currentSection() {
		return Main.section(this.currentCumulativeChapter);
	}

	/**
	 * Fragments cached under "bookId,chapterId" keys such as "40,1", so each chapter keeps one
	 * fragment instance for the life of the activity and getItem(position).getView() finds the
	 * page on screen.
	 */
	private Map<String, ChapterFragment> chapterFragments = new HashMap<String, ChapterFragment>();

	private ChapterFragment chapterFragment(int bookId, int chapterId) {
		String key = new StringBuilder().append(bookId).append(",").append(chapterId).toString();
		ChapterFragment f = this.chapterFragments.get(key);
		if (f == null) {
			f = new ChapterFragment();
			this.chapterFragments.put(key, f);
			Bundle args = new Bundle();
			args.putInt("bookId", bookId);
			args.putInt("chapterId", chapterId);
			f.setArguments(args);
		}
		return f;
	}

	/**
	 * Loads or re-renders the page's chapter only if the fragment currently has a view; otherwise
	 * nothing happens.
	 */
	void doOnPageSelected(int position) {
		doOnPageSelected(position, null);
	}

	void doOnPageSelected(int position, Runnable complete) {
		ChapterFragment item = this.chAdapter.getItem(position);
		View view = item.getView();
		if (view != null) {
			load(view, item.bookId, item.chapterId, complete);
			Utils.hideSoftButtons(view);
		}
	}

	/**
	 * Central step after any page change: updates currentCumulativeChapter, loads the page, and on
	 * completion fires the pending OnPageLoadedListener and, 500 ms later, loads the neighbouring
	 * pages. A separate task 500 ms later saves the position, records history, hooks scroll-end
	 * callbacks and refreshes the outlines pane.
	 */
	@Override
	public void onPageSelected(final int position) {
		this.currentCumulativeChapter = position + 1;
		ChapterFragment item = this.chAdapter.getItem(position);
		final View view = item.getView();
		doOnPageSelected(position,
			new Runnable() {
				@Override
				public void run() {
					triggerOnPageLoadedListener(view);
					new Handler(getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							// Covers prefetchPages on each side, kept within 0 and
							// Chapter.totalCount - 1; position 0 gives pages 0 and 1. The current
							// page is included again, but load only runs its callback when the tag
							// already holds the chapter at the current setting.
							for (int i = position - prefetchPages; i <= position + prefetchPages; i++) {
								if (i >= 0 && i < Chapter.totalCount) {
									doOnPageSelected(i);
								}
							}
						}
					}, 500);
				}
			}
		);

		if (this.isDualPane) {
			resizeChapterMargin();
		}

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				saveCumulativeChapter(currentCumulativeChapter);
				Section s = currentSection();
				History h = new History();
				h.bookId = s.bookId;
				h.chId = s.chapterId;
				addHistory(h);

				final ChapterScrollView chScroll = ((ChapterScrollView)
						view.findViewById(R.id.scroll));
				final Main main = Main.this;
				// Scroll-end events from this page now come to onScrollEnd for outline sync and
				// history.
				chScroll.onScrollEnd = main;
				if (main.isDualPane) {
					final View outlinesPane = findViewById(R.id.outlines_pane);
					final int bookIdArg = s.bookId;
					// The pane's plain tag holds the book id whose outlines are loaded; the same
					// book only needs the highlight moved, while a new book triggers a fetch.
					Object bookId = outlinesPane.getTag();
					if (bookId != null && bookId.equals(bookIdArg)) {
						syncOutlinesWithChapter();
					} else {
						outlinesPane.setTag(bookIdArg);
						final ScrollView scroll = (ScrollView)
								outlinesPane.findViewById(R.id.scroll);
						scroll.setVisibility(View.INVISIBLE);
						outlinesPane.findViewById(R.id.loading).setVisibility(View.VISIBLE);
						// Fetches the book's outlines in the background; any failure leaves the
						// result null.
						new AsyncTask<Void, Void, List<Outline>>() {
							@Override
							protected List<Outline> doInBackground(Void... params) {
								final String locale = Utils.getLocale(main);
								String rs = null;
								try {
									rs = Utils.httpGetCached(main, locale, Outline.url(locale, bookIdArg));
								} catch (Exception e) {
								}
								List<Outline> outlines = null;
								if (rs != null) {
									outlines = Outline.list(rs);
								}
								return outlines;
							}

							@Override
							protected void onPostExecute(List<Outline> rs) {
								// The list, null or not, is stored under the R.id.outlines tag,
								// where renderOutlines and syncOutlinesWithChapter read it.
								outlinesPane.setTag(R.id.outlines, rs);
								if (rs == null) {
									Utils.showDisconnectedDialog(getResources(),
											getSupportFragmentManager());
								} else {
									main.renderOutlines(new Runnable() {
										@Override
										public void run() {
											scroll.setVisibility(View.VISIBLE);
											scroll.scrollTo(0, 0);
											scroll.post(new Runnable() {
												@Override
												public void run() {
													syncOutlinesWithChapter();
												}
											});
											Utils.logUsage();
										}
									});
								}
							}
						}.execute();
					}
				}
			}
		}, 500);
	}

	final boolean isPurchased() {
		return this.mOwnedItems.contains(purchaseId);
	}

	/**
	 * A footnote opens if the footnotes item is owned or its book is in Book.FREE_BOOK_IDS;
	 * binarySearch needs that array sorted ascending. Opening records a history entry with the
	 * footnote id; otherwise the purchase dialog shows. A null id does nothing.
	 */
	private void showFootnote(String id) {
		if (id != null) {
			int bookId = Footnote.bookId(id);
			if (isPurchased() || Arrays.binarySearch(Book.FREE_BOOK_IDS, bookId) >= 0) {
				FootnoteDialog.newInstance(
						new StringBuilder(this.book(bookId).name).append(" ").append(
								Footnote.displayId(getResources(), id)).toString(),
						id).show(getSupportFragmentManager(), id);
				Section s = currentSection();
				History h = new History();
				h.bookId = s.bookId;
				h.chId = s.chapterId;
				h.footnote = id;
				addHistory(h);
			} else {
				(new PurchaseDialog()).show(getSupportFragmentManager(), null);
			}
		}
	}

	/**
	 * Single-choice text-size setting; the checked row is the stored setting index.
	 */
	static class SettingsDialog extends DialogFragment {
		private SettingsDialog() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Main main = (Main) getActivity();
			int setting = main.getSetting();
			return Utils
					.dialogBuilder(main)
					.setTitle(R.string.settings)
					.setSingleChoiceItems(
							main.getResources().getStringArray(R.array.text_size_setttings),
							setting,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									main.setSetting(which);
									dialog.dismiss();
									// After 100 ms the title strip, current chapter, outlines,
									// margins and pane are refreshed. The current chapter
									// re-renders because its R.id.settings tag no longer matches
									// the new setting.
									new Handler(main.getMainLooper()).postDelayed(new Runnable() {
										@Override
										public void run() {
											main.refreshPagerTitleStrip();
											main.doOnPageSelected(main.currentCumulativeChapter - 1);
											main.renderOutlines();
											main.resizeChapterMargin();
											main.adaptOutlinesPane();
										}
									}, 100L);
								}
							})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}
	}

	/**
	 * Shows one footnote in a dialog closed by its button or an outside tap; FootnoteLoadTask
	 * fills it asynchronously.
	 */
	static class FootnoteDialog extends DialogFragment {
		private FootnoteDialog() {
		}

		static FootnoteDialog newInstance(String title, String id) {
			FootnoteDialog frag = new FootnoteDialog();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("id", id);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			final Main main = (Main) getActivity();
			final Dialog d = Utils.dialog(main);
			d.setTitle(args.getString("title"));
			d.setContentView(R.layout.footnote);
			d.setCanceledOnTouchOutside(true);
			((Button) d.findViewById(R.id.close_btn)).setOnClickListener(new FootnoteCloseListener(d));
			new FootnoteLoadTask(this, main, args.getString("id"), d).execute();
			return d;
		}
	}

	/**
	 * Clickable footnote numeral without underline; a click goes through showFootnote, so the
	 * purchase check applies.
	 */
	private static class FootnoteSpan extends ClickableSpan {
		String id;
		Main main;

		public FootnoteSpan(String id, Main main) {
			this.id = id;
			this.main = main;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			super.updateDrawState(tp);
			tp.setUnderlineText(false);
		}

		@Override
		public void onClick(View view) {
			main.showFootnote(id);
		}
	}

	/**
	 * Reads, appends and writes back; any failure is swallowed so history problems never interrupt
	 * reading.
	 */
	void addHistory(History h) {
		try {
			Histories hs = getSavedHistories();
			hs.add(h);
			saveHistories(hs);
		} catch (Throwable t) {
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	static class PurchaseDialog extends DialogFragment {
		private PurchaseDialog() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Main main = (Main) getActivity();
			return Utils.dialogBuilder(main).setTitle(R.string.access_premium_content)
					.setPositiveButton(android.R.string.ok, new PurchaseOkListener(main))
					.setNegativeButton(android.R.string.cancel, new PurchaseCancelListener()).create();
		}
	}

	public static class MainChapterFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final Main main = (Main) getActivity();
			final View fView =  inflater.inflate(R.layout.main_chapter, container);
			new ChapterLoadTask(this, main, fView, inflater).execute();
			return fView;
		}
	}

	public static class MainOutlinesFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.main_outlines, container);
		}
	}

	/**
	 * For request code 1001 with RESULT_OK, reads the purchase JSON and records the footnotes
	 * product; any parse error is logged and ownership is left unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					try {
						String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
						JSONObject jo = new JSONObject(purchaseData);
						String sku = jo.getString("productId");
						if ("footnotes".equals(sku)) {
							this.mOwnedItems.add(sku);
						}
					}
					catch (Exception e) {
						Crashlytics.logException(e);
					}
				}
			}
		}
	}


	/**
	 * Fetches the ad list once; while that fetch runs further calls do nothing. On failure ads
	 * stays null so a later call tries again; otherwise the next ad is shown.
	 */
	void showAd() {
		if (this.ads == null) {
			if (!this.loadingAds) {
				this.loadingAds = true;
				new AsyncTask<Void, Void, List<Ad>>() {
					@Override
					protected List<Ad> doInBackground(Void... params) {
						List<Ad> rs = null;
						try {
							rs = Ad.list(Utils.httpGet(null, Ad.URL));
						} catch (Exception e) {
						}
						return rs;
					}

					@Override
					protected void onPostExecute(List<Ad> rs) {
						loadingAds = false;
						ads = rs;
						doShowAd.run();
					}
				}.execute();
			}
		}
		else {
			this.doShowAd.run();
		}
	}

	/**
	 * Shows the next ad only when the list is non-empty, the ad view is hidden and no image is
	 * loading. The image is fetched with its own HTTP client, closed afterwards; on success the
	 * view becomes visible and clickable for Ad.DURATION, then hides and the bitmap is recycled.
	 * On failure the view stays hidden and the index has already advanced.
	 */
	Runnable doShowAd = new Runnable() {
		@Override
		public void run() {
			final ImageView adView = (ImageView) findViewById(R.id.ad);
			if (ads != null && !ads.isEmpty() && adView.getVisibility() == View.GONE && !loadingAdImg) {
				loadingAdImg = true;
				final int size = ads.size();
				// Math.min covers an index left from a longer list; the index then wraps, so three
				// ads rotate 0, 1, 2, 0.
				final Ad ad = ads.get(Math.min(currentAdIdx, size - 1));
				currentAdIdx = (currentAdIdx + 1) % ads.size();
				new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap rs = null;
						AndroidHttpClient http = null;
						InputStream is = null;
						try {
							http = AndroidHttpClient.newInstance(null);
							is = Utils.httpGetCachedStream(Main.this, http, ad.imgSrc);
							rs = BitmapFactory.decodeStream(is);
						} catch (Exception e) {
						} finally {
							IOUtils.closeQuietly(is);
							if (http != null) {
								http.close();
							}
						}
						return rs;
					}

					@Override
					protected void onPostExecute(final Bitmap rs) {
						loadingAdImg = false;
						if (rs != null) {
							adView.setImageBitmap(rs);
							adView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.link)));
									} catch (Throwable t) {
									}
								}
							});
							adView.postDelayed(new Runnable() {
								@Override
								public void run() {
									adView.setVisibility(View.GONE);
									rs.recycle();
								}
							}, Ad.DURATION);
							adView.setVisibility(View.VISIBLE);
						}
						else {
							adView.setVisibility(View.GONE);
						}
					}
				}.execute();
			}
		}
	};

	int loadCnt;
	static final int prefetchPages = 1;

	private void load(final View chapter, final int bookId, final int chapterId) {
		load(chapter, bookId, chapterId, null);
	}

	/**
	 * The CopyText tag is the load state: null means not loaded, the string "load" means a fetch
	 * is running, and a Chapter means loaded. The R.id.settings tag holds the text-size setting
	 * the text was rendered with.
	 */
	private void load(final View chapter, final int bookId, final int chapterId, final Runnable onComplete) {
		final CopyText content = (CopyText) chapter.findViewById(R.id.chapter);
		Object tag = content.getTag();
		final Object tmpHolder = "load";
		if (tag == null) {
			content.setTag(tmpHolder);
			content.setText("");
			new AsyncTask<Void, Void, Chapter>() {
				@Override
				protected Chapter doInBackground(Void... params) {
					final String locale = Utils.getLocale(Main.this);
					Chapter ch = null;
					try {
						ch = Chapter.of(bookId, chapterId, Utils.httpGetCached(
								Main.this, locale, Chapter.url(locale, bookId, chapterId)));
					} catch (Exception e) {
					}
					return ch;
				}

				@Override
				protected void onPostExecute(Chapter result) {
					// On failure the tag returns to null so the next selection retries, and the
					// disconnected dialog shows.
					if (result == null) {
						content.setTag(null);
						Utils.showDisconnectedDialog(getResources(), getSupportFragmentManager());
					} else {
						// Ads appear from the fourth successful chapter load onward unless
						// purchased: loadCnt is 3 on that load.
						if (loadCnt > 2 && !isPurchased()) {
							showAd();
						}
						loadCnt++;
						content.setTag(result);
						render(content, new Runnable() {
							@Override
							public void run() {
								chapter.findViewById(R.id.loading).setVisibility(View.GONE);
								if (onComplete != null) {
									onComplete.run();
								}
								Utils.logUsage();
							}
						});
					}
				}
			}.execute();
		} else {
			// Re-render only a loaded chapter whose text-size setting has changed.
			if (tmpHolder.equals(tag)
					|| Integer.valueOf(getSetting()).equals(content.getTag(R.id.settings))) {
				// While a fetch is still running, onComplete runs straight away, before the text
				// is present.
				if (onComplete != null) {
					onComplete.run();
				}
			} else {
				render(content, onComplete);
			}
		}
	}

	final void render(CopyText content) {
		render(content, null);
	}

	/**
	 * Builds the chapter's styled text from the Chapter in the tag on a background thread, then on
	 * the UI thread applies size, line spacing and padding, sets the text and records the setting.
	 * The tag must hold a Chapter when this runs.
	 */
	private void render(final CopyText content, final Runnable callback) {
		(new AsyncTask<Chapter, Void, SpannableStringBuilder>() {
			@Override
			protected SpannableStringBuilder doInBackground(Chapter... params) {
				Chapter ch = params[0];
				SpannableStringBuilder text = new SpannableStringBuilder();
				// The first chapter of a book gets a header: a testament heading before Genesis
				// and Matthew, the book name, one indented line per meta entry and the subject
				// line.
				if (ch.first()) {
					boolean isGene = ch.bookId == Book.GENESIS_ID;
					if (isGene || ch.bookId == Book.MATTHEW_ID) {
						text.append(Utils.spannable(
								getString(isGene ? R.string.old_testment : R.string.new_testment),
								sizeSpan(Utils.mediumTextSize),
								typefaceSpan(tf),
								boldSpan(),
								titleColorSpan()
						)).append("\n");
					}
					text.append(Utils.spannable(
							book(ch.bookId).name,
							sizeSpan(Utils.largeTextSize),
							typefaceSpan(tf),
							boldSpan(),
							titleColorSpan()
					)).append("\n");
					for (Map.Entry<String, String> m : ch.meta.entrySet()) {
						String key = m.getKey();
						int ident = 1;
						text.append(Utils.spannable(
								key + "　" + m.getValue(),
								sizeSpan(Utils.smallTextSize),
								identSpan(Utils.smallTextSize, ident, ident + key.length() + 1),
								typefaceSpan(tf)
						)).append("\n");
					}
					String subjectKey = getResources().getString(R.string.subject);
					text.append(Utils.spannable(
							"\n" + subjectKey + "　" + ch.subject,
							identSpan(Utils.largeTextSize, 0, subjectKey.length() + 1),
							sizeSpan(Utils.largeTextSize),
							typefaceSpan(tf),
							boldSpan(),
							titleColorSpan()
					)).append("\n\n");
				}

				for (int i = 0; i < ch.verses.size(); i++) {
					Verse v = ch.verses.get(i);
					List<Outline> outlines;
					//
					// Insert outlines if necessary
					//
					if ((outlines = ch.groupedOutlines.get(v.no)) != null) {
						// Outlines grouped under this verse's number go before it, with a blank
						// line separating them from the previous verse except on the first verse.
						if (i > 0) {
							text.append("\n\n");
						}
						int oCount = 0;
						for (Outline o : outlines) {
							// Levels up to 1 use medium text, 2 and 3 small, deeper ones micro;
							// the indent unit is half that size, even levels are bold, and a blank
							// line follows the group's last outline.
							int size = o.level <= 1 ? Utils.mediumTextSize : o.level <= 3 ? Utils.smallTextSize : Utils.microTextSize;
							List<Object> spans = new ArrayList<Object>();
							int ident = o.level;
							spans.add(identSpan(size / 2, ident, ident + o.ordinal.length()));
							spans.add(sizeSpan(size));
							spans.add(typefaceSpan(tf));
							spans.add(titleColorSpan());
							if (o.level % 2 == 0) {
								spans.add(boldSpan());
							}
							text.append(
									Utils.spannable(
											o.ordinal + "　" + o.content,
											spans.toArray())).append("\n");
							oCount++;
							if (oCount == outlines.size()) {
								text.append("\n");
							}
						}
					}
					//
					// Insert custom paragraph if necessary.
					//
					else if (i > 0 && paragraphs.contains(new Paragraph(v.bookId, v.chapterId, v.no))) {
						text.append("\n\n");
					}

					String chDisplayId = ch.displayId(getResources());
					// The first verse starts with the chapter's display id in bold title colour
					// when that id is not empty.
					if (i == 0 && StringUtils.isNotEmpty(chDisplayId)) {
						text.append(Utils.spannable(
								chDisplayId,
								typefaceSpan(tf),
								boldSpan(),
								titleColorSpan())
						)
							.append("　");
					}
					text.append(Utils.spannable(
							v.displayNo(getResources()),
							Utils.aboveGingerbread() ? null : sizeSpan(Utils.microTextSize),
							superscriptSpan(),
							new ForegroundColorSpan(verseNumeralColor),
							typefaceSpan(tf))
					);
					// Footnote numerals go before the character they belong to, several at one
					// spot separated by full-width spaces, each clickable through FootnoteSpan
					// with the id mapped from that number. jump(View, int, String) rebuilds this
					// same sequence to find a verse's offset.
					for (int j = 0; j < v.content.length(); j++) {
						List<Integer> footnoteIds;
						if (!(footnoteIds = v.footnoteIds(j)).isEmpty()) {
							boolean first = true;
							for (Integer footnoteId : footnoteIds) {
								text.append(
										Utils.spannable(
												(first ? "" : "　") + footnoteId,
												Utils.aboveGingerbread() ? null : sizeSpan(Utils.microTextSize),
												superscriptSpan(),
												new FootnoteSpan(v.footnoteIds.get(footnoteId), Main.this),
												new ForegroundColorSpan(footnoteColor),
												typefaceSpan(tf))
									);
								first = false;
							}
						}
						text.append(v.content.charAt(j));
					}
				}
				return text;
			}

			@Override
			protected void onPostExecute(SpannableStringBuilder text) {
				// Padding follows the same rule as shrinkChapterMargin: a quarter in portrait with
				// the outlines pane visible.
				int textSize = adjustTextSize(Utils.mediumTextSize);
				content.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				content.setLineSpacing(dpToPx(adjustLineSpacing(Utils.LINE_SPACING)), 1f);
				int padding = textPadding(adjustTextSize(Utils.mediumTextSize));
				if (isVerticalAndDisplayOutlinesPane()) {
					padding = padding / 4;
				}
				if (content.getPaddingLeft() != padding) {
					content.setPadding(
							padding,
							content.getPaddingTop(),
							padding,
							content.getPaddingBottom());
				}
				content.setText(text);
				// Recording the setting lets load skip re-rendering until the text-size setting
				// changes.
				content.setTag(R.id.settings, getSetting());
				if (callback != null) {
					callback.run();
				}
			}
		}).execute((Chapter) content.getTag());
	}

	void renderOutlines() {
		renderOutlines(null);
	}

	/**
	 * Clickable span without underline that runs the supplied action.
	 */
	static class OutlineSpan extends ClickableSpan {
		Runnable onClick;

		public OutlineSpan(Runnable onClick) {
			this.onClick = onClick;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			super.updateDrawState(tp);
			tp.setUnderlineText(false);
		}

		@Override
		public void onClick(View view) {
			onClick.run();
		}
	}

	/**
	 * Renders the list under the pane's R.id.outlines tag into the pane's CopyText in the
	 * background. Each line is a clickable numeral in outlineColor followed by the content in
	 * title colour, hanging-indented by level. Does nothing without a pane.
	 */
	void renderOutlines(final Runnable callback) {
		final View pane = findViewById(R.id.outlines_pane);
		if (pane != null) {
			AsyncTask<List<Outline>, Void, SpannableStringBuilder> task =
					new AsyncTask<List<Outline>, Void, SpannableStringBuilder>() {
						@Override
						protected SpannableStringBuilder doInBackground(List<Outline>... params) {
							SpannableStringBuilder text = new SpannableStringBuilder();
							List<Outline> outlines = params[0];
							for (final Outline o : outlines) {
								// Only levels 0 and 1 get medium size and the typeface; only level
								// 0 is bold.
								int size = o.level <= 1 ? Utils.mediumTextSize : Utils.microTextSize;
								List<Object> spans = new ArrayList<Object>();
								List<Object> numeralSpans = new ArrayList<Object>();
								spans.add(sizeSpan(size));
								numeralSpans.add(sizeSpan(size));
								if (o.level <= 1) {
									spans.add(typefaceSpan(tf));
									numeralSpans.add(typefaceSpan(tf));
								}
								if (o.level == 0) {
									spans.add(boldSpan());
									numeralSpans.add(boldSpan());
								}

								// Tapping a numeral highlights that outline without scrolling the
								// pane, vetoes automatic sync, and queues a listener that scrolls
								// the chapter to the outline text after the chapter loads; the
								// veto lifts one second after scrolling starts. The jump then
								// selects the chapter, or re-selects the current one so the
								// listener still fires.
								OutlineSpan outlineSpan = new OutlineSpan(new Runnable() {
									@Override
									public void run() {
										final String oContent = o.content;
										syncOutlines(oContent, false);
										vetoOutlinesSync = true;
										setOnPageLoadedListener(new OnPageLoadedListener() {
											@Override
											public void onLoad(final View chapter) {
												final ScrollView scroll = ((ScrollView)
														chapter.findViewById(R.id.scroll));
												scroll.post(new Runnable() {
													@Override
													public void run() {
														CopyText tv = (CopyText)
																chapter.findViewById(R.id.chapter);
														int scrollY = Utils.scrollY(tv, oContent) -
																Float.valueOf(dpToPx(4)).intValue() +
																tv.getPaddingTop();
														scroll.smoothScrollTo(0, scrollY);
														scroll.postDelayed(new Runnable() {
															@Override
															public void run() {
																vetoOutlinesSync = false;
															}
														}, 1000);
													}
												});
											}
										});
										if (!jump(o.id)) {
											onPageSelected(currentCumulativeChapter - 1);
										}
									}
								});
								numeralSpans.add(outlineSpan);
								numeralSpans.add(new ForegroundColorSpan(outlineColor));
								spans.add(titleColorSpan());
								int ident = o.level;
								text
										.append(
												Utils.spannable(
														new SpannableStringBuilder()
																.append(
																		Utils.spannable(
																				o.ordinal,
																				numeralSpans.toArray()))
																.append(
																		Utils.spannable(
																				"　" + o.content,
																				spans.toArray()
																		)
																),

														identSpan(size / 2, ident, ident + o.ordinal.length())
												)
										)
										.append("\n");
							}
							return text;
						}

						@Override
						protected void onPostExecute(SpannableStringBuilder text) {
							pane.findViewById(R.id.loading).setVisibility(View.GONE);
							CopyText content = (CopyText) pane.findViewById(R.id.outlines);
							content.setTextSize(TypedValue.COMPLEX_UNIT_SP, adjustTextSize(Utils.mediumTextSize));
							content.setLineSpacing(dpToPx(adjustLineSpacing(Utils.LINE_SPACING)), 1f);
							content.setText(text);
							//
							// Remember the setting the outlines were rendered with
							//
							pane.setTag(R.id.settings, getSetting());
							if (callback != null) {
								callback.run();
							}
						}
					};
			task.execute((List<Outline>) pane.getTag(R.id.outlines));
		}
	}

	void syncOutlines(final String oContent) {
		syncOutlines(oContent, true);
	}

	/**
	 * Needs the current page to have a view; returns the outline at its scroll position.
	 */
	String getCurrentOutline() {
		ScrollView scroll = (ScrollView)
				chAdapter.getItem(pager.getCurrentItem()).getView().findViewById(R.id.scroll);
		return getOutline(scroll.getScrollY());
	}

	/**
	 * Walks the chapter's outlines in groupedOutlines order, treating that order as top to bottom.
	 * An outline whose offset equals y wins; otherwise the first outline below y yields the one
	 * before it; if none lies below, the last one seen is used. With outlines at 100, 400 and 700
	 * and y = 500, the 400 outline is returned. Null when the page is not loaded.
	 */
	String getOutline(int y) {
		String oContent = null;
		View itemView = chAdapter.getItem(pager.getCurrentItem()).getView();
		if (itemView != null) {
			CopyText text = (CopyText) itemView.findViewById(R.id.chapter);
			Object tag = text.getTag();
			if (tag instanceof Chapter) {
				Chapter ch = (Chapter) tag;
				Outline prevO = null;
				Outline targetO = null;
				Collection<List<Outline>> values = ch.groupedOutlines.values();
				for (List<Outline> list : values) {
					if (list != null) {
						for (Outline o : list) {
							int scrollY = Utils.scrollY(text, o.content) -
									Float.valueOf(dpToPx(4)).intValue();
							if (scrollY == y) {
								targetO = o;
							} else if (scrollY >= y && prevO != null) {
								targetO = prevO;
							}
							if (targetO != null) {
								oContent = targetO.content;
								break;
							}
							prevO = o;
						}
						if (targetO != null) {
							break;
						}
						if (prevO != null) {
							oContent = prevO.content;
						}
					}
				}
			}
		}
		return oContent;
	}

	/**
	 * Each scroll end moves the outline highlight, unless vetoed, and records a history entry with
	 * the scroll offset.
	 */
	@Override
	public void onScrollEnd(int y) {
		if (!this.vetoOutlinesSync) {
			String oContent = getOutline(y);
			if (oContent != null) {
				syncOutlines(oContent);
			}
		}
		Section s = currentSection();
		History h = new History();
		h.bookId = s.bookId;
		h.chId = s.chapterId;
		h.scrollY = y;
		addHistory(h);
	}

	/**
	 * Runs the scroll-end logic at the current scroll position, which also records a history
	 * entry.
	 */
	void syncOutlinesWithChapterScroll() {
		ScrollView scroll = (ScrollView)
				chAdapter.getItem(pager.getCurrentItem()).getView().findViewById(R.id.scroll);
		onScrollEnd(scroll.getScrollY());
	}

	/**
	 * Picks, off the UI thread, the outline for the current chapter from the book's list: the
	 * first outline of that chapter, else the last one before the first later chapter, else the
	 * last outline. With outline chapters 1, 1, 3, 5 and current chapter 4, the chapter 3 outline
	 * is chosen. Skipped while vetoed or before the list is loaded.
	 */
	void syncOutlinesWithChapter() {
		if (!this.vetoOutlinesSync) {
			final View outlinesPane = findViewById(R.id.outlines_pane);
			if (outlinesPane != null) {
				final List<Outline> outlines = (List<Outline>) outlinesPane.getTag(R.id.outlines);
				if (outlines != null) {
					new AsyncTask<List<Outline>, Void, String>() {
						@Override
						protected String doInBackground(List<Outline>... params) {
							int currentChId = currentSection().chapterId;
							Outline prevO = null;
							Outline targetO = null;
							String oContent = null;
							for (Outline o : params[0]) {
								if (o.chapterId() == currentChId) {
									targetO = o;
								} else if (o.chapterId() > currentChId && prevO != null) {
									targetO = prevO;
								}
								if (targetO != null) {
									oContent = targetO.content;
									break;
								}
								prevO = o;
							}
							if (oContent == null) {
								oContent = prevO.content;
							}
							return oContent;
						}

						@Override
						protected void onPostExecute(String oContent) {
							syncOutlines(oContent);
						}
					}.execute(outlines);
				}
			}
		}
	}

	/**
	 * Optionally scrolls the pane so oContent sits 4 dp below the top, then moves the highlight:
	 * every span in outlineHighlightColor is removed and the first occurrence of oContent is
	 * coloured. If the same text appears twice only the first gets the highlight, and text not
	 * found leaves nothing highlighted.
	 */
	void syncOutlines(String oContent, boolean syncScroll) {
		View pane = findViewById(R.id.outlines_pane);
		if (pane != null) {
			CopyText content = (CopyText) pane.findViewById(R.id.outlines);
			if (syncScroll) {
				ScrollView scroll = (ScrollView) pane.findViewById(R.id.scroll);
				int scrollY = Utils.scrollY(content, oContent) -
						Float.valueOf(dpToPx(4)).intValue();
				scroll.smoothScrollTo(0, scrollY);
			}
			Editable text = content.getText();
			ForegroundColorSpan[] spans =
					text.getSpans(0, text.length(), ForegroundColorSpan.class);
			for (ForegroundColorSpan s : spans) {
				if (s.getForegroundColor() == outlineHighlightColor) {
					text.removeSpan(s);
				}
			}
			int start = text.toString().indexOf(oContent);
			if (start != -1) {
				int end = start + oContent.length();
				text.setSpan(new ForegroundColorSpan(outlineHighlightColor), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
