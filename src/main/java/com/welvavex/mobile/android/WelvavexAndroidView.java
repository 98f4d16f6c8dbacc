package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Base of the app's screen panes that are inflated inside an activity's layout. It forwards the
 * activity's pause, resume and destroy to the pane and keeps the pane's own managed dialogs,
 * created once by onCreateDialog and kept until removeDialog or onDestroy.
 */
public class WelvavexAndroidView extends LinearLayout {

	/** Managed dialogs by id. */
	private HashMap dialogs = new HashMap();

	public WelvavexAndroidView(Context context) {
		super(context);
	}

	public WelvavexAndroidView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the activity this view lives in
	 */
	public Activity getBaseActivity() {
		return (Activity) getContext();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Dismisses and forgets every managed dialog.
	 */
	public void onDestroy() {
		for (Iterator it = dialogs.values().iterator(); it.hasNext();) {
			Dialog dialog = (Dialog) it.next();
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialogs.clear();
	}

	/**
	 * Creates the dialog for an id given to showDialog. Returns null here: subclasses override it.
	 */
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	/**
	 * Shows the managed dialog with this id, creating it through onCreateDialog the first time.
	 */
	public void showDialog(int id) {
		Integer key = Integer.valueOf(id);
		Dialog dialog = (Dialog) dialogs.get(key);
		if (dialog == null) {
			dialog = onCreateDialog(id);
			if (dialog == null) {
				throw new IllegalArgumentException("no dialog with id " + id);
			}
			dialogs.put(key, dialog);
		}
		dialog.show();
	}

	/**
	 * Hides the managed dialog with this id; it is kept for the next showDialog.
	 */
	public void dismissDialog(int id) {
		Dialog dialog = (Dialog) dialogs.get(Integer.valueOf(id));
		if (dialog == null) {
			throw new IllegalArgumentException("no dialog with id " + id + " was shown");
		}
		dialog.dismiss();
	}

	/**
	 * Dismisses the managed dialog with this id and forgets it, so the next showDialog creates it
	 * again.
	 */
	public void removeDialog(int id) {
		Dialog dialog = (Dialog) dialogs.remove(Integer.valueOf(id));
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Shows a message with a title and an OK button.
	 */
	public void showDialog(String title, String message) {
		new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void showDialog(int title, int message) {
		showDialog(getString(title), getString(message));
	}

	/**
	 * Shows a toast on the UI thread; the panes call this from network callbacks too.
	 */
	public void showToast(int resId) {
		showToast(getString(resId));
	}

	public void showToast(final String text) {
		getBaseActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public String getString(int resId) {
		return getContext().getString(resId);
	}
}
