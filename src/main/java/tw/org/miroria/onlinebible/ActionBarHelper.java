/*
 * Every base callback does nothing, reports the options menu as created and returns the inflater
 * it is given. A subclass therefore overrides only what its platform needs, and the one thing it
 * must supply is a themed context.
 */
package tw.org.miroria.onlinebible;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;

/**
 * The activities' action bar, behind the callbacks they forward. From Honeycomb on the platform
 * draws the bar itself, so the callbacks leave it as it is; showHome, showTitle and customizer
 * shape the compat bar of older platforms.
 */
public abstract class ActionBarHelper {
	protected Activity mActivity;
	boolean showHome = true;
	boolean showTitle = true;
	Customizer customizer;

	interface Customizer {
		void customize(ViewGroup actionBar);
	}

	protected ActionBarHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Utils.aboveHoneycomb() picks the subclass: true gives ActionBarHelperICS and false gives
	 * ActionBarHelperHoneycomb. Callers only ever hold the base type.
	 */
	public static ActionBarHelper createInstance(Activity activity) {
		return Utils.aboveHoneycomb() ? new ActionBarHelperICS(activity)
				: new ActionBarHelperHoneycomb(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onPostCreate(Bundle savedInstanceState) {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	protected void onTitleChanged(CharSequence title, int color) {
	}

	public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
		return superMenuInflater;
	}

	protected abstract Context getActionBarThemedContext();
}
