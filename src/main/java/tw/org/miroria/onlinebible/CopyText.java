/*
 * Shows text that can be selected and copied but not edited, and after a copy offers to share the
 * copied text. When Utils.aboveGingerbread() is true, the view uses setTextIsSelectable and
 * reports itself as not editable. Otherwise it blocks edits with blockInputs, which onLayout
 * installs and setText lifts. On that path it also hides the soft keyboard after touch, key-up and
 * pre-draw, turns the cursor and focus on only while a selection exists, and lets only the select
 * and copy menu actions through. A copy reads the clipboard back 500 ms later and opens a share
 * chooser with an attribution line added.
 */
package tw.org.miroria.onlinebible;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CopyText extends EditText {
	/**
	 * Set by the instance initializer below, which runs after the EditText constructor returns and
	 * before customize().
	 */
	private InputMethodManager imm;
	// Rejects every edit by keeping the replaced text as it was
	private static final InputFilter[] blockInputs = new InputFilter[] { new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// For typing "a" at dstart = dend = 3 this returns an empty range, so nothing is
			// inserted. For deleting 2..5 it returns those same characters, so they are put back.
			return dest.subSequence(dstart, dend);
		}
	} };
	/**
	 * Appended after the attribution line in every shared message.
	 */
	static final String share_url = "https://play.google.com/store/apps/details?id=tw.org.miroria.onlinebible";

	public CopyText(Context context) {
		super(context);
		customize();
	}

	public CopyText(Context context, AttributeSet attrs) {
		super(context, attrs);
		customize();
	}

	public CopyText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		customize();
	}

	{
		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void customize() {
		// Resource id 0 clears the background.
		setBackgroundResource(0);
		if (Utils.aboveGingerbread()) {
			setTextIsSelectable(true);
		} else {
			setCursorVisible(false);
			setFocusableInTouchMode(false);
		}
		// getDefaultMovementMethod returns null, so this is the only movement method this class
		// gives the view.
		setMovementMethod(ClickMovement.INSTANCE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rs = false;
		// Any exception from the base touch handling is dropped, and the event then reports false.
		try {
			rs = super.onTouchEvent(event);
		} catch (Exception ex) {
		}
		if (!Utils.aboveGingerbread()) {
			hideSoftKeyboard();
		}
		return rs;
	}

	@Override
	protected boolean getDefaultEditable() {
		// When true, the view reports its text as not editable, so setTextIsSelectable gives
		// selection only.
		return (Utils.aboveGingerbread()) ? false : super.getDefaultEditable();
	}

	// below Honeycomb
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean rs = super.onKeyUp(keyCode, event);
		if (!Utils.aboveGingerbread()) {
			hideSoftKeyboard();
		}
		return rs;
	}

	@Override
	public boolean onPreDraw() {
		boolean rs = super.onPreDraw();
		if (!Utils.aboveGingerbread()) {
			hideSoftKeyboard();
		}
		return rs;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!Utils.aboveGingerbread()) { // lift the input block so the new text can be set
			// The filters also run on text given to setText, so with blockInputs in place the old
			// text would be kept. onLayout puts the block back afterwards.
			setFilters(new InputFilter[0]);
		}
		super.setText(text, type);
	}

	// below Honeycomb
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!Utils.aboveGingerbread()) {
			// An empty view keeps no filter until text has been laid out.
			if (getText().length() > 0) {
				setFilters(blockInputs);
			}
		}
	}

	private void hideSoftKeyboard() {
		// Hides only when the input method is active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		return null;
	}

	// below Honeycomb
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (!Utils.aboveGingerbread()) {
			// For example, 4..9 shows the cursor and allows touch focus, while 4..4 hides and
			// disables both.
			boolean hasSelection = selStart != selEnd;
			setCursorVisible(hasSelection);
			setFocusableInTouchMode(hasSelection);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onTextContextMenuItem(int id) {
		if (!Utils.aboveGingerbread()) {
			if (id == android.R.id.startSelectingText || id == android.R.id.selectAll) {
				// Touch focus must be on before a selection can start.
				setFocusableInTouchMode(true);
			}
		}
		boolean rs;
		// On the other path only these four actions reach the base class. Any other action, such
		// as cut or paste, shows a toast and returns false.
		if (Utils.aboveGingerbread() || id == android.R.id.startSelectingText ||
				id == android.R.id.selectAll ||
				id == android.R.id.stopSelectingText ||
				id == android.R.id.copy) {
				rs = super.onTextContextMenuItem(id);
			if (id == android.R.id.copy) {
				// The clipboard is read back 500 ms later, after the base copy has run.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						String copiedText = null;
						// If there is no clip, no item or no text, copiedText stays null and
						// nothing is shared.
						try {
							Object serv = getContext().getSystemService(Context.CLIPBOARD_SERVICE);
							if (Utils.aboveGingerbread()) {
								ClipboardManager clipMgr = (ClipboardManager) serv;
								copiedText = clipMgr.getPrimaryClip().getItemAt(0).getText().toString();
							} else {
								android.text.ClipboardManager clipMgr = (android.text.ClipboardManager) serv;
								copiedText = clipMgr.getText().toString();
							}
						} catch (Throwable t) {
						}
						if (StringUtils.isNotBlank(copiedText)) {
							List<Intent> targetedShareIntents = new ArrayList<Intent>();
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							// Finds every activity that accepts a plain-text send. If there are
							// none, no chooser is shown.
							List<ResolveInfo> resInfo = getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
							if (!resInfo.isEmpty()) {
								Resources res = getResources();
								String sharedFrom = res.getString(R.string.shared_from) + " " + res.getString(R.string.app_name);
								// The message is the copied text, a blank line, "shared from" plus
								// the app name, a space, then share_url.
								String text = new StringBuilder(copiedText)
										.append("\n\n").append(sharedFrom)
										.append(" ").append(share_url).toString();
								for (ResolveInfo resolveInfo : resInfo) {
									String packageName = resolveInfo.activityInfo.packageName;
									// The package named here gets no intent. Every other package
									// gets its own intent aimed at it.
									if (!StringUtils.equals(packageName, "com.facebook.katana")) {
										Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
										targetedShareIntent.setType("text/plain");
										targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
										targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, sharedFrom);
										targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
										targetedShareIntent.setPackage(packageName);
										targetedShareIntents.add(targetedShareIntent);
									}
								}
								// The first intent becomes the chooser's main target and the rest
								// are offered as initial intents. For example, three targets give
								// one main target and two extras.
								Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), res.getString(R.string.share));
								chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
								getContext().startActivity(chooserIntent);
							}
						}
					}
				}, 500);
			}
		} else {
			rs = false;
			Toast.makeText(getContext(), R.string.only_select_and_copy, Toast.LENGTH_LONG)
					.show();
		}
		return rs;
	}
}
