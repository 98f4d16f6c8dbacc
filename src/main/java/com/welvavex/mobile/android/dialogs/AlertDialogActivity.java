package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity that asks a yes/no question in an alert and returns the answer as its result.
 * Extras: "title" (string resource), "messageText" (text) or "message" (string resource), "pos"
 * and "neg" (string resources of the two buttons). Result: RESULT_POSITIVE (2) or
 * RESULT_NEGATIVE (3); RESULT_CANCELED when the alert is cancelled with back.
 */
public class AlertDialogActivity extends Activity {

	public static final int RESULT_POSITIVE = 2;
	public static final int RESULT_NEGATIVE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String message = intent.getStringExtra("messageText");
		if (message == null) {
			message = getString(intent.getIntExtra("message", 0));
		}

		new AlertDialog.Builder(this)
			.setTitle(intent.getIntExtra("title", 0))
			.setMessage(message)
			.setPositiveButton(intent.getIntExtra("pos", 0), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finishWith(RESULT_POSITIVE);
				}
			})
			.setNegativeButton(intent.getIntExtra("neg", 0), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finishWith(RESULT_NEGATIVE);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finishWith(RESULT_CANCELED);
				}
			})
			.show();
	}

	private void finishWith(int resultCode) {
		setResult(resultCode);
		finish();
	}
}
