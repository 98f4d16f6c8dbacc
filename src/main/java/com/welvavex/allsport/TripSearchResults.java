/*
 * Shows the search results layout in a window without a title bar.
 */
package com.welvavex.allsport;

import android.os.Bundle;
import android.view.Window;

import com.welvavex.allsportle.R;

public class TripSearchResults extends GpsAppActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call our superclass, then show the results
		super.onCreate(savedInstanceState);

		// Requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.searchresults_main);
	}
	
	
}
