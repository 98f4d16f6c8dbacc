package com.welvavex.mobile.android.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Dialog fragment that also tells a listener when it is dismissed, so its opener can refresh.
 */
public class WelvavexDialogFragment extends DialogFragment {

	private DialogInterface.OnDismissListener onDismissListener;

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		onDismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}
}
