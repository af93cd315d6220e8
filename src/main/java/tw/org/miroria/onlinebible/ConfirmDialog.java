/*
 * Shows a dialog titled with a message and a single OK button; when forceQuit is set, dismissing
 * it calls the host activity's onBackPressed. show builds the fragment and ignores any failure to
 * show it.
 */
package tw.org.miroria.onlinebible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

class ConfirmDialog extends DialogFragment {

	String msg;
	boolean forceQuit;

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (forceQuit) {
			FragmentActivity a = getActivity();
			// The fragment may already be detached when it is dismissed, so getActivity can return
			// null.
			if (a != null) {
				a.onBackPressed();
			}
		}
	}

	static void show(String msg, FragmentManager mgr) {
		show(msg, mgr, false);
	}

	static void show(String msg, FragmentManager mgr, boolean forceQuit) {
		ConfirmDialog d = new ConfirmDialog();
		d.msg = msg;
		d.forceQuit = forceQuit;
		try {
			d.show(mgr, null);
		} catch (Throwable t) {
			// ignore any failure to show the dialog
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(msg)
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					// An empty handler is enough because the alert dialog closes itself on a
					// button press, which reaches onDismiss.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
			.create();
	}

}
