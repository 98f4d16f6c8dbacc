/*
 * Shows a license dialog with three buttons, each of which dismisses it and finishes the host
 * activity. The buy button opens this app's market listing, the email button starts a plain-text
 * send intent to the support address with user and device details, and the exit button only
 * closes. The back key ends the activity the same way as the exit button.
 */
package com.welvavex.mobile.vending.licensing.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;

public class LVLDialog extends Dialog {
	
	private Activity activity;
	
	public LVLDialog(Context context, int appName) {
		super(context, R.style.DefaultDialogTheme);
		// The cast requires the context to be an Activity, or it throws ClassCastException; the
		// field keeps it so that onKeyDown can finish it.
		final Activity activity = (Activity)context;
		this.activity = activity;
		setContentView(R.layout.lvl_dialog);
        // The layout must contain android.R.id.title, or findViewById returns null and the next
        // line throws.
        TextView titleView = (TextView)findViewById(android.R.id.title);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setText(context.getResources().getString(appName));
        
        Button buyButton = (Button)findViewById(R.id.buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
	   	        // The package name points the market link at this app's own listing.
	   	        Intent myIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + activity.getPackageName() + "&feature=search_result"));
				activity.startActivity(myIntent);
				activity.finish();
			}
        });     
        
        Button emailButton = (Button)findViewById(R.id.email_support_button);
        emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				Intent emailIntent = new Intent (Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.support_email_address) });
				// Each detail starts with a newline, so the body begins with a blank line.
				String emailText = "\nUser Name: " + ConfigurationManager.userEmail.get();
				emailText += "\nVersion: " + Application.getInstance().getVersion();
				emailText += "\nManufacturer: " + Application.getPlatformProvider().getManufacturerName();
				emailText += "\nModel: " + Application.getPlatformProvider().getDeviceName();
				emailText += "\nFirmware: " + Application.getPlatformProvider().getProperty("firmware");
				
				emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
				activity.startActivity(emailIntent);
				activity.finish();
			}
        }); 
        Button cancel = (Button)findViewById(R.id.exit_button);
        cancel.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                dismiss();
                activity.finish();
              }
        });       
	}
	
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Only the first back press, with repeat count 0, is handled; other keys and repeats
			// return false and are not consumed.
			boolean consumed = false;
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
	            dismiss();
                activity.finish();
				consumed = true;
			}
			return consumed;
		}
}
