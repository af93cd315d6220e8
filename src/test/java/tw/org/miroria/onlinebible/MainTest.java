/*
 * Drives Main end to end under AppRunner with Robolectric's native graphics. It covers first
 * launch, chapter rendering, paging and prefetch, footnotes and purchases, the jump and history
 * dialogs, settings, locale, about, sharing, beam, ads, caching and loss of connection. Each test
 * builds fresh activities through Drive and asserts on what a user would meet: view text, selected
 * tabs, dialogs and started intents. StubSite.requests is a shared record of fetched paths, so the
 * tests that assert on it clear it first. Saved histories, the notice flag and the disk cache
 * carry over between activities built within one test.
 */
package tw.org.miroria.onlinebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.org.miroria.onlinebible.Drive.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.simonvt.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import site.StubSite;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	/**
	 * The pager position of Matthew 1, as asserted on a fresh start. Tests add chapter offsets to
	 * it, so MATTHEW_1 + 1 is Matthew 2.
	 */
	private static final int MATTHEW_1 = 929;

	@Test
	public void startShowsSplashBarMenuMatthewOneTabsAndTheNoticeOncePerVersion() throws Exception {
		// Built directly rather than through Drive.main, so the splash can be checked before shown
		// idles it away.
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(m.mSplashDialog.isShowing());
		shown(m);
		assertNull(m.mSplashDialog);
		assertNotNull(m.getActionBar());
		assertEquals(66, m.books.size());
		assertEquals(MATTHEW_1, m.pager.getCurrentItem());
		// The selected tab's title names the book and the chapter in Chinese numerals.
		assertEquals("馬太福音第一章", selectedTab(m));
		Dialog notice = dialogWith(R.id.notice);
		String text = ((TextView) notice.findViewById(R.id.notice)).getText().toString();
		assertTrue(text.startsWith(m.getString(R.string.notice_1)));
		// Closing the notice is what lets the second Main below start without it.
		notice.findViewById(R.id.close_btn).performClick();

		shown(m = Robolectric.buildActivity(Main.class).setup().get());
		assertNull(dialogWith(R.id.notice));
	}

	@Test
	public void aChapterShowsTitlesMetaOutlinesVersesParagraphsAndFootnoteMarkers() throws Exception {
		Main m = main();
		String s = text(m);
		// The expected start fixes the render order: testament, book, author and place lines, a
		// blank line, the theme, the outline headings, then the chapter heading and verse 1 ending
		// with its marker digit.
		assertTrue(s, s.startsWith("新約\n馬太福音\n著者　馬太\n寫作地點　巴勒斯坦\n\n主題　王的來歷與降生\n\n"
				+ "壹　王的身分\n一　王的家譜\n\n第一章　1這是耶穌基督的家系記錄1，"));
		assertTrue(s.contains("5撒門從喇合得了波阿斯，波阿斯從路得1得了俄備得，俄備得的兒子是耶西。\n\n6耶西"));
		// Verse 18 is split by an outline, so its two halves show as 18 with the half labels, and
		// the outline heading sits between them.
		assertTrue(s.contains("1。\n\n二　王的降生\n\n18上耶穌基督出生的經過是這樣：\n\n1　從聖靈成孕\n\n18下祂的母親"));
		Spanned t = chapter(m).getText();
		ClickableSpan[] markers = t.getSpans(0, t.length(), ClickableSpan.class);
		// Each footnote marker is one ClickableSpan; Matthew 1 has seven, and the first covers
		// only the digit 1.
		assertEquals(7, markers.length);
		assertEquals("1", t.subSequence(t.getSpanStart(markers[0]), t.getSpanEnd(markers[0])).toString());
		assertTrue(chapter(m).isTextSelectable());
	}

	@Test
	public void aTabChangesTheChapterWhichLoadsPrefetchesIsSavedAndAddedToTheHistory() throws Exception {
		final Main m = main();
		// Tab child 2 is the right-hand neighbour of the selected chapter, so clicking it moves
		// one chapter forward.
		m.tabs.getChildAt(2).performClick();
		until("Matthew 2", () -> text(m).contains("希律作王"));
		assertEquals("馬太福音第二章", selectedTab(m));
		// Position MATTHEW_1 + 2 is Matthew 3, whose text is fetched ahead while Matthew 2 is
		// shown.
		final CopyText next = (CopyText) m.chAdapter.getItem(MATTHEW_1 + 2).getView().findViewById(R.id.chapter);
		until("Matthew 3 prefetched", () -> next.getText().toString().contains("馬太福音第３章第１節。"));
		// The newest saved history comes first and holds one-based book 40 and chapter 2.
		History h = m.getSavedHistories().toList().get(0);
		assertEquals(40, h.bookId);
		assertEquals(2, h.chId);
		// A new Main reopens at the saved chapter instead of Matthew 1.
		assertEquals(MATTHEW_1 + 1, main().pager.getCurrentItem());
	}

	@Test
	public void aFootnoteMarkerOpensTheFootnoteInTheFreeBooksAndThePurchaseDialogElsewhere() throws Exception {
		final Main m = main();
		// indexOf finds the text just before the marker, and + 2 moves past its two characters
		// onto the digit.
		tap(chapter(m), text(m).indexOf("記錄1") + 2);
		until("the footnote", () -> dialogWith(R.id.footnote) != null
				&& ((TextView) dialogWith(R.id.footnote).findViewById(R.id.footnote)).length() > 0);
		assertEquals("家系記錄說明王的來歷：祂是大衛王位的承繼人，\n也是神應許給亞伯拉罕的那一位後裔。",
				((TextView) dialogWith(R.id.footnote).findViewById(R.id.footnote)).getText().toString());
		dialogWith(R.id.footnote).findViewById(R.id.close_btn).performClick();

		// jump takes a one-based book and chapter: 1, 1 is Genesis 1, where a footnote needs a
		// purchase.
		m.jump(1, 1);
		until("Genesis 1", () -> text(m).contains("太初之時"));
		// + 3 moves past the three characters before the marker digit.
		tap(chapter(m), text(m).indexOf("造出了1") + 3);
		AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.access_premium_content), shadowOf(purchase).getTitle());
		assertFalse(m.isPurchased());
	}

	@Test
	public void purchaseAsksBillingForABuyIntentAndTheUnpaidAnswerKeepsFootnotesLocked() throws Exception {
		final Main m = main();
		// The billing connection must exist once shown returns, before the purchase path below is
		// taken.
		assertNotNull(m.mService);
		m.jump(1, 1);
		until("Genesis 1", () -> text(m).contains("太初之時"));
		tap(chapter(m), text(m).indexOf("造出了1") + 3);
		AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
		purchase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// No intent sender was launched, so the answer carried no buy intent, and nothing counts
		// as purchased.
		assertNull(shadowOf(m).getLastIntentSenderRequest());
		assertFalse(m.isPurchased());
		// After a further idle, a second tap on the marker brings a new purchase dialog and still
		// no footnote.
		idle(500);
		tap(chapter(m), text(m).indexOf("造出了1") + 3);
		assertNotSame(purchase, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(dialogWith(R.id.footnote));
	}

	@Test
	public void theJumpDialogPicksABookThenAChapterWithinItsCountAndThePagerGoesThere() throws Exception {
		final Main m = main();
		menu(m, R.id.jump);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker book = (NumberPicker) d.findViewById(R.id.bookPicker);
		NumberPicker ch = (NumberPicker) d.findViewById(R.id.chapterPicker);
		// The book picker starts at the current book, 40, and the chapter picker's maximum is that
		// book's chapter count.
		assertEquals(40, book.getValue());
		assertEquals(28, ch.getMaxValue());
		// Each click on child 0 raises the book by one; three clicks go from 40 to 43, and the
		// chapter maximum follows, to 21.
		for (int i = 0; i < 3; i++) {
			book.getChildAt(0).performClick();
		}
		assertEquals(43, book.getValue());
		assertEquals(21, ch.getMaxValue());
		ch.setValue(3);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("John 3", () -> text(m).contains("尼哥底母"));
		assertEquals("約翰福音第三章", selectedTab(m));
	}

	@Test
	public void theHistoriesListNewestFirstAndPickingOneReopensItsFootnoteOrScrollPosition() throws Exception {
		final Main m = main();
		// The footnote visit becomes one history entry and John 3, scrolled to 300, becomes
		// another.
		tap(chapter(m), text(m).indexOf("記錄1") + 2);
		dialogWith(R.id.footnote).findViewById(R.id.close_btn).performClick();
		m.jump(43, 3);
		until("John 3", () -> text(m).contains("尼哥底母"));
		idle(1500);
		// onScrollEnd(300) reports a finished scroll at y 300, which is then stored with John 3.
		m.onScrollEnd(300);
		menu(m, R.id.histories);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker picker = (NumberPicker) d.findViewById(R.id.historiesPicker);
		// Child 1 is the picker's shown value; the newest entry, John 3, shows first.
		assertEquals(2, picker.getMaxValue());
		assertEquals("約翰福音 3", ((TextView) picker.getChildAt(1)).getText().toString());
		picker.setValue(1);
		// A footnote entry shows the book, chapter:verse and # with the footnote number.
		assertEquals("馬太福音 1:1#1", ((TextView) picker.getChildAt(1)).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("the footnote again", () -> dialogWith(R.id.footnote) != null
				&& ((TextView) dialogWith(R.id.footnote).findViewById(R.id.footnote)).length() > 0);
		assertEquals(MATTHEW_1, m.pager.getCurrentItem());
		dialogWith(R.id.footnote).findViewById(R.id.close_btn).performClick();

		menu(m, R.id.histories);
		d = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker p = (NumberPicker) d.findViewById(R.id.historiesPicker);
		// Steps the value up from 0 until John 3 is shown, rather than assuming its index.
		for (int i = 0; !((TextView) p.getChildAt(1)).getText().toString().equals("約翰福音 3"); i++) {
			p.setValue(i);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Picking a plain chapter entry restores its stored scroll of 300 instead of opening a
		// footnote.
		until("John 3 at 300", () -> text(m).contains("尼哥底母") && scrolled(page(m)) == 300);
	}

	@Test
	public void theTextSizeSettingReRendersTheChapter() throws Exception {
		final Main m = main();
		menu(m, R.id.settings);
		// Item 3 of the settings list is chosen; the chapter keeps the setting it was rendered
		// with as a tag under R.id.settings, which until waits for.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		until("the larger text", () -> Integer.valueOf(3).equals(chapter(m).getTag(R.id.settings)));
		// Setting 3 renders at 28 sp, compared in pixels within half a pixel.
		assertEquals(Utils.spToPx(28, m.getResources().getDisplayMetrics()), chapter(m).getTextSize(), 0.5);
	}

	@Test
	public void theLocaleItemRestartsMainAgainstTheSimplifiedUtf8Site() throws Exception {
		Main m = main();
		// The locale item finishes Main and starts it again.
		menu(m, R.id.locale);
		assertTrue(m.isFinishing());
		// Cleared so that only the restarted Main's fetches are checked.
		StubSite.requests.clear();
		Main again = main(started(m));
		assertTrue(again.isSimplefiedChinese());
		assertTrue(text(again).contains("這是耶穌基督的家系記錄"));
		// The restarted Main fetches Matthew 1 from the simplified site's chapter path.
		assertTrue(StubSite.requests.contains("scripture.example/gb/read_List.php?f_BookNo=40&f_ChapterNo=1"));
	}

	@Test
	public void theAboutScreenShowsTheVersionAndBackReturnsToMain() throws Exception {
		Main m = main();
		menu(m, R.id.about);
		// The about screen is built from the intent Main started, as the system would build it.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(m)).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		// Back finishes the about screen and starts Main by its class name.
		about.onBackPressed();
		assertTrue(about.isFinishing());
		assertEquals(Main.class.getName(), started(about).getComponent().getClassName());
	}

	@Test
	public void aCopyOpensTheShareChooserWithTheTextTheSharedFromLineAndTheStoreLink() throws Exception {
		Main m = main();
		// One plain-text share target is registered; the inner send intent is expected to name its
		// package.
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "com.example.notes";
		notes.activityInfo.name = "Share";
		shadowOf(m.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);
		// Selects the first two characters, the testament heading, before copying.
		Selection.setSelection((Spannable) chapter(m).getText(), 0, 2);
		chapter(m).onTextContextMenuItem(android.R.id.copy);
		// The 600 ms idle runs the copy's posted work before the started intent is read.
		idle(600);
		Intent chooser = started(m);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.notes", send.getPackage());
		// The shared text is the selection, a blank line, the shared-from line and
		// CopyText.share_url.
		assertEquals("新約\n\n分享自 線上聖經 " + CopyText.share_url, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void beamPushesTheChapterAndMainOpenedByABeamJumpsToIt() throws Exception {
		// Both NFC hardware and the NFC feature flag are turned on, so Main has an adapter on
		// which to register its push callback.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Main m = main();
		NdefRecord r = shadowOf(NfcAdapter.getDefaultAdapter(m)).getNdefPushMessageCallback()
				.createNdefMessage(null).getRecords()[0];
		assertEquals("application/tw.org.miroria.onlinebible.main", r.toMimeType());
		// The payload is the pager position plus one, as text: Matthew 1 gives MATTHEW_1 + 1, and
		// a received "1" opens Genesis 1.
		assertEquals(String.valueOf(MATTHEW_1 + 1), new String(r.getPayload()));
		// A discovered-NDEF intent carrying one MIME record of the same type imitates a received
		// beam.
		Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] {new NdefMessage(NdefRecord.createMime(r.toMimeType(), "1".getBytes()))});
		final Main beamed = Robolectric.buildActivity(Main.class, beam).setup().get();
		until("Genesis 1", () -> beamed.pager != null && page(beamed) != null && text(beamed).contains("太初之時"));
	}

	@Test
	public void afterThreeChapterLoadsAnAdShowsForSevenSecondsAndATapOpensItsLink() throws Exception {
		// Cleared so the ad fetches checked below come from this test; the ad stays gone on start
		// and appears only after the tab click's loads.
		StubSite.requests.clear();
		Main m = main();
		final ImageView ad = (ImageView) m.findViewById(R.id.ad);
		assertEquals(View.GONE, ad.getVisibility());
		m.tabs.getChildAt(2).performClick();
		until("the ad", () -> ad.getVisibility() == View.VISIBLE);
		assertTrue(StubSite.requests.contains("ads.example/admin/androidad_out.php"));
		assertTrue(StubSite.requests.contains("ads.example/images/ad1.png"));
		// A tap opens the ad's link in a started intent; 7000 ms of looper time later the ad is
		// gone again.
		ad.performClick();
		assertEquals(Uri.parse("http://ads.example/go/bible-study"), started(m).getData());
		idle(7000);
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void pagesComeFromTheDiskCacheWhenTheSiteIsDown() throws Exception {
		// The first Main fills the disk cache, and the second, started with the site down, still
		// shows Matthew 1 from it.
		main();
		try (AutoCloseable down = siteDown()) {
			assertTrue(text(main()).contains("家系記錄"));
		}
	}

	@Test
	public void aChapterThatFailedWhileMainWasAwayLoadsWhenItIsShownAgain() throws Exception {
		// Kept as a controller so that one Main can be paused, stopped, restarted and resumed.
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		final Main m = c.get();
		shown(m);
		// The jump's requests hang on the stalled port while Main stops, then fail once the closer
		// drops them and restores the port.
		try (AutoCloseable stalled = siteStalled()) {
			m.jump(1, 1);
			c.pause().stop();
		}
		idle(500);
		c.restart().resume();
		// Moving to Genesis 2 and back to position 0 shows that Genesis 1 loads again once it is
		// shown.
		m.pager.setCurrentItem(1);
		until("Genesis 2", () -> text(m).contains("創世記第２章"));
		m.pager.setCurrentItem(0);
		until("Genesis 1", () -> text(m).contains("太初之時"));
	}

	@Test
	public void withoutTheSiteTheDisconnectedDialogShowsAndClosesTheScreen() throws Exception {
		// With the site down from the start, the disconnected dialog appears, and its positive
		// button finishes Main.
		try (AutoCloseable down = siteDown()) {
			Main m = Robolectric.buildActivity(Main.class).setup().get();
			until("the disconnected dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(m.getString(R.string.require_connection), shadowOf(d).getTitle());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(100);
			assertTrue(m.isFinishing());
		}
	}

	@Test
	public void eachLoadPingsBothUsageAddresses() throws Exception {
		StubSite.requests.clear();
		main();
		// Polled because the pings are separate requests that may finish after the chapter is
		// shown.
		until("the pings", () -> StubSite.requests.contains("usage.example/images/hit.png")
				&& StubSite.requests.contains("scripture.example/images/hit.png"));
	}

	/**
	 * Returns the text of the first selected tab child, or null when none is selected; tab
	 * children are cast to TextView.
	 */
	static String selectedTab(Main m) {
		for (int i = 0; i < m.tabs.getChildCount(); i++) {
			if (m.tabs.getChildAt(i).isSelected()) {
				return ((TextView) m.tabs.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}
}
