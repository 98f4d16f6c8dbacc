/*
 * Shows the search screen layout in a window without a title bar.
 */
package com.welvavex.allsport;

import android.os.Bundle;
import android.view.Window;

import com.welvavex.allsportle.R;

public class TripSearchActivity extends GpsAppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call our superclass, then show the options
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.search_main);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false declines the platform search request.
		return false;
	}
	
	
}
