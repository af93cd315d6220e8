/*
 * Uses the activity itself as the themed context and leaves every base callback as it is.
 */
package tw.org.miroria.onlinebible;

import android.app.Activity;
import android.content.Context;

public class ActionBarHelperHoneycomb extends ActionBarHelper {
	protected ActionBarHelperHoneycomb(Activity activity) {
		super(activity);
	}

	@Override
	protected Context getActionBarThemedContext() {
		return mActivity;
	}
}
