/*
 * Offers the same place search as ForwardGeocodingDialog, but inside a WelvavexDialogFragment
 * whose view is inflated in onCreateView. The entry's search action or the search button calls
 * startLocationSearch, which runs a ForwardGeocode request. Its listener stores the matches in
 * results and posts to a Handler, which hides the progress view and then either calls
 * showLocationList or toasts the error. One match is saved to the active AndroidLocationManager at
 * once, and several are offered in a picker. The picker is built only if the fragment still has an
 * activity.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.restapi.ForwardGeocode;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A dialog for performing forward geocoding
 */
public class ForwardGeocodingDialogFragment extends WelvavexDialogFragment {

	private Context context;
	private View progressView;	
	private EditText locationEntry;
	private TextView errorView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Taken from the hosting activity when the view is created, and cast back to Activity
            // on the error paths for runOnUiThread.
            context = getActivity();
            // Not attached to container here, because the fragment adds the returned view itself.
            View v = inflater.inflate(R.layout.forward_geocoding_dialog, container, false);
            progressView = v.findViewById(R.id.find_location_progress);
    		errorView = (TextView)v.findViewById(R.id.find_location_error);

    		locationEntry = (EditText)v.findViewById(R.id.find_location_entry);
    		locationEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
    			@Override
    			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
    				boolean handled = false;
    				// Only the keyboard search action starts a lookup, with no empty-text check.
    				// Other actions return false and fall through to default handling.
    				if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
    					startLocationSearch();
    					handled = true;
    				}
    				return handled;			}
    		});
    		
    		ImageButton search = (ImageButton)v.findViewById(R.id.search_button);
    		search.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				String searchString = locationEntry.getText().toString();
    				// An empty entry shows a toast instead of sending a request.
    				if(searchString.length() != 0) {
    					startLocationSearch();					
    				} else {
    					Toast.makeText(ForwardGeocodingDialogFragment.this.getActivity(), R.string.enter_valid_location, Toast.LENGTH_SHORT).show();
    				}
    			}
    		});
    		Button myLocation = (Button)v.findViewById(R.id.my_location_button);
    		myLocation.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// Saves a null name at latitude and longitude 0.0 with a null time zone, then
    				// dismisses without searching.
    				returnResult(null, 0.0d, 0.0d, null);
    				dismiss();
    			}
    		});            
            
            return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
    }

	private void startLocationSearch() {
		String searchString = locationEntry.getText().toString();
		progressView.setVisibility(View.VISIBLE);
		// Created on the calling UI thread, so replies are handled there whatever thread the
		// listener is called on.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressView.setVisibility(View.GONE);
				// A null obj comes from sendEmptyMessage(0) on success. A WelvavexException shows
				// its message, and other exceptions show a generic error.
				if (msg.obj == null || !(msg.obj instanceof Exception)) {
					// the search succeeded, show the matching locations
					showLocationList();
				}
				else if (msg.obj instanceof WelvavexException)
				{
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, ((Exception)msg.obj).getMessage(), Toast.LENGTH_LONG).show();						
						}
					});
				}
				else {
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, R.string.errorUnexpected, Toast.LENGTH_LONG).show();						
						}
					});					
				}
			}
		};
		
		RestAPISuccessFailureListener successFailureListener = new RestAPISuccessFailureListener() {

			@Override
			public void onRestAPIMethodCallFailure (
					RestAPIMethod notUsedAPIMethod, Exception e) {
				// send a message back to this handler on failure 
				Message msg = new Message();
				msg.obj = e;
				handler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallSuccess (
					RestAPIMethod successfulRestAPIMethod) {
				// Assigned before the message is posted, so showLocationList sees the new matches.
				results = ((ForwardGeocode)successfulRestAPIMethod).getResults();	
				handler.sendEmptyMessage(0);
			}
		};	
		// The same fixed culture code is sent for every search.
		String currentCultureCode = "en-US";
		ForwardGeocode geoCoder = new ForwardGeocode(successFailureListener, searchString, currentCultureCode);
		geoCoder.execute();		
	}
	/**
	 * Casts the active manager to AndroidLocationManager, and callers dismiss the fragment
	 * themselves.
	 */
	protected void returnResult(String placeName, double latitude, double longitude, String timeZone) {
		AndroidLocationManager locMan = (AndroidLocationManager)LocationManager.getActiveLocationManager();
		locMan.setPreferredLocation(placeName, latitude, longitude, timeZone);
	}

	/**
	 * Replaced by each successful search and read only by showLocationList.
	 */
	Vector<Location> results = null;
	private void showLocationList() {
		// locations in the same order as the names shown in the list
		final ArrayList<Location> listedLocations = new ArrayList<Location>(results.size());
		// The which argument indexes listedLocations, the locality-filtered list.
		final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Location location = listedLocations.get(which);
				returnResult(location.getDisplayString(), location.getLatitude(), location.getLongitude(), location.getTimeZoneName());
				dismiss();
			}
		};		
		// One match is saved at once, even if its locality is empty.
		if(results.size() == 1) {
			// if only one match is found, just return
			Location location = results.firstElement();
			returnResult(location.getDisplayString(), location.getLatitude(), location.getLongitude(), location.getTimeZoneName());
			dismiss();
		}
		// report error when there are no matches
		else {
			// Only matches with a non-empty locality are offered. For example, with four results
			// where two lack a locality, the picker shows two names, and index 0 maps to the first
			// kept location.
			ArrayList<String> items = new ArrayList<String>(results.size());
			for(Location location : results) {
				String displayString = location.getDisplayString();
				String locality = location.getLocality();
				if(locality != null && locality.length() > 0) {
					items.add(displayString);
					listedLocations.add(location);
				}				
				
			}
			// Covers an empty result set as well as one where no match has a locality.
			if(items.size() == 0) {
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, R.string.no_results, Toast.LENGTH_LONG).show();						
					}
				});				
	            
				return;
			}
			// The reply can arrive after the fragment is detached, and then getActivity() returns
			// null, so no picker is built.
			if (getActivity() == null) {
				return;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
	        		R.layout.item_spinner_dropdown, items);
	        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

			// Shown as its own AlertDialog over the fragment, which is dismissed only after a
			// pick.
			new AlertDialog.Builder(getActivity())
				.setAdapter(adapter, click)
				.show();
			
			return;
		}
	}
}
