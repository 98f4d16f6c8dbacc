package com.welvavex.mobile.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Alert with up to three buttons whose listeners are plain View.OnClickListeners. A click does
 * not close the dialog by itself: the listener decides, usually by calling dismiss().
 */
public class CustomTripleButtonDialog extends AlertDialog {

	private final int[] buttons = { BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE };
	private final View.OnClickListener[] listeners = new View.OnClickListener[3];

	public CustomTripleButtonDialog(Context context) {
		super(context);
	}

	public void setPositiveButton(int textId, View.OnClickListener listener) {
		setButton(0, textId, listener);
	}

	public void setNeutralButton(int textId, View.OnClickListener listener) {
		setButton(1, textId, listener);
	}

	public void setNegativeButton(int textId, View.OnClickListener listener) {
		setButton(2, textId, listener);
	}

	private void setButton(int index, int textId, View.OnClickListener listener) {
		listeners[index] = listener;
		setButton(buttons[index], getContext().getText(textId), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void show() {
		super.show();
		// The buttons exist once the dialog is shown; their own listeners replace the
		// dismissing default.
		for (int i = 0; i < buttons.length; i++) {
			if (listeners[i] != null) {
				getButton(buttons[i]).setOnClickListener(listeners[i]);
			}
		}
	}
}
