/*
 * Shows the about screen with the app version text, handing action bar work to an ActionBarHelper
 * built when the activity is constructed. Each lifecycle, title and menu hook below forwards to
 * that helper alongside the framework call. Both the back key and the action bar home button start
 * Main without animation and finish this activity. The content's left and right padding is
 * computed on create and again on every configuration change.
 */
package tw.org.miroria.onlinebible;

import static tw.org.miroria.onlinebible.Utils.aboveGingerbread;
import static tw.org.miroria.onlinebible.Utils.aboveHoneycomb;
import static tw.org.miroria.onlinebible.Utils.forceLocale;
import static tw.org.miroria.onlinebible.Utils.getVersion;
import static tw.org.miroria.onlinebible.Utils.hardwareAccelerate;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends FragmentActivity {

	/**
	 * Created in a field initializer so the helper already exists when onCreate and the other
	 * overrides below reach it.
	 */
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	@Override
	public MenuInflater getMenuInflater() {
		// Lets the helper wrap the platform inflater so menus inflated here pass through it.
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// getActionBar is only called when aboveGingerbread holds, and the home button is only
		// enabled when aboveHoneycomb also holds.
		if (aboveGingerbread()) {
			ActionBar a = getActionBar();
			if (aboveHoneycomb()) {
				a.setHomeButtonEnabled(true);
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
		// OR-ed so the menu is shown if either the helper or the superclass reports one.
		retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
		retValue |= super.onCreateOptionsMenu(menu);
		return retValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home is routed through onBackPressed so both ways out return to Main in the same
			// way.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These run before super.onCreate and before the layout below is inflated.
		hardwareAccelerate(this);
		forceLocale(this);
		super.onCreate(savedInstanceState);
		mActionBarHelper.onCreate(savedInstanceState);

		setTitle(getString(R.string.about));
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.version)).setText(getVersion(this));
		// Padding depends on the current configuration, so onConfigurationChanged repeats this
		// call.
		padContent();
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, Main.class);
		// The flag and the zero transition together suppress the animation both when Main opens
		// and when this activity leaves.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		overridePendingTransition(0, 0);
		// Finishing keeps the about screen off the back stack once Main is shown.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		padContent();
	}

	private void padContent() {
		// Left and right padding come from Utils.textPadding for the large text size, while the
		// existing top and bottom padding are kept.
		int padding = Utils.textPadding(this, Utils.largeTextSize);
		View cont = findViewById(R.id.about_containter);
		cont.setPadding(padding, cont.getPaddingTop(), padding, cont.getPaddingBottom());
	}

}
