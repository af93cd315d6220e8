/*
 * Supplies the action bar's themed context from the activity's ActionBar and inherits all other
 * behaviour from the Honeycomb helper.
 */
package tw.org.miroria.onlinebible;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class ActionBarHelperICS extends ActionBarHelperHoneycomb {
	protected ActionBarHelperICS(Activity activity) {
		super(activity);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected Context getActionBarThemedContext() {
			return mActivity.getActionBar().getThemedContext();
	}

}
