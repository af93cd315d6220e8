/*
 * Loads the book list and display resources in the background, then builds the chapter reader on
 * the UI thread. doInBackground fetches the menu through the cached HTTP helper and stores the
 * typeface, colours and paragraph data in fields of main. onPostExecute takes the list, creates
 * the chapter adapter, pager and tabs, and restores the saved chapter. It then marks main as
 * initialised, runs any deferred onInit action, and registers NFC push callbacks. An empty list
 * shows the disconnected dialog instead, and none of this UI setup happens then.
 */
package tw.org.miroria.onlinebible;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.astuetz.viewpager.extensions.SwipeyTabButton;
import com.astuetz.viewpager.extensions.TabsAdapter;

import java.util.ArrayList;
import java.util.List;

class ChapterLoadTask extends AsyncTask<Void, Void, List<Book>> {
  private final Main.MainChapterFragment fragment;
  private final Main main;
  private final View view;
  private final LayoutInflater inflater;

  ChapterLoadTask(Main.MainChapterFragment fragment, Main main, View view, LayoutInflater inflater) {
    this.fragment = fragment;
    this.main = main;
    this.view = view;
    this.inflater = inflater;
  }

  @Override
  protected List<Book> doInBackground(Void... p) {
    String locale = Utils.getLocale(main);
    List<Book> books;
    try {
      // Any failure while fetching or parsing leaves an empty list, which onPostExecute treats as
      // a lost connection.
      books = Book.list(Utils.httpGetCached(main, locale, Utils.url(locale, Book.BIBLE_MENU_URL)));
    } catch (Exception e) {
      books = new ArrayList<Book>();
    }

    if (!main.isTypefaceUnsupported())
      try {
        // Throwable is caught, so even an Error from loading the asset only leaves tf null.
        main.tf = Typeface.createFromAsset(main.getAssets(), Utils.typeface);
      } catch (Throwable e) { main.tf = null; }

    Resources res = main.getResources();
    main.footnoteColor = res.getColor(R.color.FootnoteNumeralColor);
    main.verseNumeralColor = res.getColor(R.color.VerseNumeralColor);
    main.titleColor = res.getColor(R.color.titleColor);
    main.outlineColor = res.getColor(R.color.OutlineNumeralColor);
    main.outlineHighlightColor = res.getColor(R.color.SearchResultHighlightColor);
    // The paragraphs result is stored in a field here on the background thread, with the colours,
    // before the pager that displays chapters is created.
    main.paragraphs = main.paragraphs();

    return books;
  }

  @Override
  protected void onPostExecute(List<Book> result) {
    // The result arrives asynchronously, so no UI is touched if the activity is already finishing.
    if (!main.isFinishing()) {
      if (result.isEmpty())
        Utils.showDisconnectedDialog(fragment.getResources(), main.getSupportFragmentManager());
      else {
        String version = Utils.getVersion(main);
        // The saved version is updated before showing the notice, so it appears once per app
        // version; the notice includes purchase text only when not purchased.
        if (!version.equals(main.getSavedVersion())) {
          main.setSavedVersion(version);
          NoticeDialog.show(main.getSupportFragmentManager(), !main.isPurchased());
        }

        view.findViewById(R.id.loading).setVisibility(View.GONE);
        view.findViewById(R.id.colorline).setVisibility(View.VISIBLE);

        // books is assigned before the chapter adapter is built and attached to the pager.
        main.books = result;
        main.chAdapter = new Main.ChapterAdapter(main);

        main.pager = (ViewPager) view.findViewById(R.id.pager);
        main.pager.setOffscreenPageLimit(Main.pagerCache);
        main.pager.setOnPageChangeListener(main);

        // Cumulative chapters are 1-based while pager items are 0-based, so a saved chapter 5
        // selects item 4.
        main.currentCumulativeChapter = main.getSavedCumulativeChapter();

        main.pager.setAdapter(main.chAdapter);
        // Passing false jumps straight to the page without a smooth-scroll animation.
        main.pager.setCurrentItem(main.currentCumulativeChapter - 1, false);

        main.tabs = (ChapterTabs) view.findViewById(R.id.tabs);
        main.tabsAdapter = new TabsAdapter() {
          @Override
          public View getView(int p) {
            SwipeyTabButton tab =
                (SwipeyTabButton) inflater.inflate(R.layout.main_tab, null);
            tab.setText(main.chAdapter.getPageTitle(p));
            return tab;
          }
        };
        main.tabs.setAdapter(main.tabsAdapter);
        main.tabs.setViewPager(main.pager);
        main.tabs.listener = main;
        main.showTabs(main.currentCumulativeChapter);

        // the pager fires no page change for the first item
        if (main.currentCumulativeChapter == 1)
          main.onPageSelected(0);

        // init is set only after the pager and tabs exist; onInit is run once and then cleared so
        // it cannot run again.
        main.init = true;
        if (main.onInit != null) {
          main.onInit.run();
          main.onInit = null;
        }

        // The NFC adapter is assigned inside the condition; on older platforms or devices without
        // NFC no beamer is created.
        if (Utils.aboveHoneycomb() &&
            (main.mNfcAdapter = NfcAdapter.getDefaultAdapter(main)) != null) {
          main.beamer = new Main.Beamer();
          main.beamer.activity = main;
          // Failures while registering the push callbacks are ignored, leaving the beamer assigned
          // but possibly unregistered.
          try {
            main.mNfcAdapter.setNdefPushMessageCallback(main.beamer, main);
            main.mNfcAdapter.setOnNdefPushCompleteCallback(main.beamer, main);
          } catch (Throwable e) {}
        }
      }
    }
  }
}
