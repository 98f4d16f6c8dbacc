package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.login.LoginManager;

/**
 * Tells the user that a feature needs an account and offers to log in or to register. The
 * listener hears the outcome of the login or registration; cancelling calls neither.
 */
public class LoginRequiredDialog extends AlertDialog {

	public LoginRequiredDialog(final Context context, final LoginManager loginManager,
			final LoginManager.LoginListener listener) {
		super(context);
		setMessage(context.getString(R.string.error_not_logged_in));
		setButton(BUTTON_POSITIVE, context.getString(R.string.login_pref_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loginManager.login((Activity) context, listener, false);
			}
		});
		setButton(BUTTON_NEUTRAL, context.getString(R.string.register_pref_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loginManager.register((Activity) context, listener);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}
}
