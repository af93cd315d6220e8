/*
 * Starts Main once and reports what it renders. The loop runs 50 ms of main-looper time, then
 * sleeps 20 ms of real time so background loading can post its results, until the current pager
 * page shows chapter text or 600 rounds pass. The title, tab labels and chapter text are then
 * printed, and the window is drawn to a PNG.
 */
package tw.org.miroria.onlinebible;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part, and no more: Robolectric builds Main from the app's own classes against the
 * stub site, waits for the first chapter, prints what the screen shows and writes it to
 * target/screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView chapter = null;
		for (int i = 0; i < 600 && (chapter == null || chapter.getText().length() == 0); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
			View page = main.pager == null ? null : main.chAdapter.getItem(main.pager.getCurrentItem()).getView();
			chapter = page == null ? null : (TextView) page.findViewById(R.id.chapter);
		}
		// Two more seconds of looper time let the page settle after the text arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println(main.getTitle());
		for (int i = 0; i < main.tabs.getChildCount(); i++) {
			System.out.print("[" + ((TextView) main.tabs.getChildAt(i)).getText() + "] ");
		}
		System.out.println();
		System.out.println(chapter.getText());
		View screen = main.getWindow().getDecorView();
		// The bitmap matches the decor view's size. The PNG path is relative to the working
		// directory.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
