/*
 * Splash screen that shows its layout without a title bar, then after 2000 ms finishes with
 * RESULT_OK and no exit animation.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {

	private static final int SPLASH_TIME_MS = 2000;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		
		Runnable r = new Runnable() {
			public void run() {
				setResult(Activity.RESULT_OK);
				finish();
		        overridePendingTransition(0, 0);
			}
		};
		
		Handler h = new Handler();
		// The Handler is created on the main thread, so the finish runnable runs there after the
		// delay.
		h.postDelayed(r, SPLASH_TIME_MS);
	}
}
