/*
 * Lets the user type a place name, look it up with a ForwardGeocode REST request, and save the
 * chosen match as the preferred location of the active AndroidLocationManager. The keyboard search
 * action or the search button calls startLocationSearch, which shows the progress view and starts
 * the request. Its listener stores the matches in results and posts to a Handler, which hides the
 * progress view and then either calls showLocationList or shows an error toast. One match is saved
 * at once, and several are offered in a list picker. The my-location button instead saves a null
 * name at zero coordinates and closes.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
 *
 */
public class ForwardGeocodingDialog extends Dialog {

	/**
	 * Kept so the callbacks can show toasts and cast it to Activity for runOnUiThread, so those
	 * casts require an Activity to be passed in.
	 */
	private Context context;
	/**
	 * Made visible when a search starts and hidden by the handler on every reply, whether it
	 * succeeded or failed.
	 */
	private View progressView;	
	private EditText locationEntry;
	private TextView errorView;

	/**
	 * Create a new Dialog
	 * @param context
	 */
	public ForwardGeocodingDialog(Context context) {
		super(context, R.style.DefaultDialogTheme);
		this.context = context;
	}

	/**
	 * Create a new Dialog with a theme
	 * @param context
	 * @param theme
	 */
	public ForwardGeocodingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Create a new Dialog with a cancelable property
	 * @param context
	 * @param cancelable
	 * @param cancelListener
	 */
	public ForwardGeocodingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forward_geocoding_dialog);

		// size the dialog to fill the width of the device
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		 
		progressView = findViewById(R.id.find_location_progress);
		errorView = (TextView)findViewById(R.id.find_location_error);

		locationEntry = (EditText)findViewById(R.id.find_location_entry);
		locationEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard search action starts a lookup, and unlike the search button it
				// does not check for empty text. Returning false for any other action leaves it to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
					startLocationSearch();
					handled = true;
				}
				return handled;			}
		});
		
		ImageButton search = (ImageButton)findViewById(R.id.search_button);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String searchString = locationEntry.getText().toString();
				// An empty entry shows a toast instead of sending a request.
				if(searchString.length() != 0) {
					startLocationSearch();					
				} else {
					Toast.makeText(ForwardGeocodingDialog.this.getContext(), R.string.enter_valid_location, Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button myLocation = (Button)findViewById(R.id.my_location_button);
		myLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves a null place name, latitude and longitude 0.0 and a null time zone, then
				// closes without searching.
				returnResult(null, 0.0d, 0.0d, null);
				dismiss();
			}
		});
	}

	/**
	 * Reads the entry text once, shows progress and fires the request. The outcome reaches the
	 * views only through the handler created below.
	 */
	private void startLocationSearch() {
		String searchString = locationEntry.getText().toString();
		progressView.setVisibility(View.VISIBLE);
		// Built on the calling UI thread, so handleMessage runs there whatever thread the listener
		// callbacks arrive on.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressView.setVisibility(View.GONE);
				// On success, sendEmptyMessage(0) leaves obj null, which means results has been
				// filled. A WelvavexException shows its own message, and any other exception shows
				// a generic error.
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
				// Set before the message is posted, so showLocationList finds results ready when
				// the handler runs.
				results = ((ForwardGeocode)successfulRestAPIMethod).getResults();	
				handler.sendEmptyMessage(0);
			}
		};	
		// Every request uses this fixed culture code, whatever the device locale.
		String currentCultureCode = "en-US";
		ForwardGeocode geoCoder = new ForwardGeocode(successFailureListener, searchString, currentCultureCode);
		geoCoder.execute();		
	}
	/**
	 * The cast requires the active manager to be an AndroidLocationManager. Dismissing the dialog
	 * is left to the callers.
	 */
	protected void returnResult(String placeName, double latitude, double longitude, String timeZone) {
		AndroidLocationManager locMan = (AndroidLocationManager)LocationManager.getActiveLocationManager();
		locMan.setPreferredLocation(placeName, latitude, longitude, timeZone);
	}

	/**
	 * Written by the success callback, replaced on each search, and read by showLocationList.
	 */
	Vector<Location> results = null;
	private void showLocationList() {
		// locations in the same order as the names shown in the list
		final ArrayList<Location> listedLocations = new ArrayList<Location>(results.size());
		// The which argument indexes listedLocations, the filtered list, not results.
		final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Location location = listedLocations.get(which);
				returnResult(location.getDisplayString(), location.getLatitude(), location.getLongitude(), location.getTimeZoneName());
				dismiss();
			}
		};		
		// A single match is saved without checking its locality.
		if(results.size() == 1) {
			// if only one match is found, just return
			Location location = results.firstElement();
			returnResult(location.getDisplayString(), location.getLatitude(), location.getLongitude(), location.getTimeZoneName());
			dismiss();
		}
		// report error when there are no matches
		else {
			// With zero or several matches, only those with a non-empty locality are listed. For
			// example, if the second of three results has an empty locality, items and
			// listedLocations each get two entries in matching order, and picking index 1 saves
			// the third result.
			ArrayList<String> items = new ArrayList<String>(results.size());
			for(Location location : results) {
				String displayString = location.getDisplayString();
				String locality = location.getLocality();
				if(locality != null && locality.length() > 0) {
					items.add(displayString);
					listedLocations.add(location);
				}				
				
			}
			// Reached both when there are no results and when every match lacks a locality.
			if(items.size() == 0) {
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, R.string.no_results, Toast.LENGTH_LONG).show();						
					}
				});				
	            
				return;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), 
	        		R.layout.item_spinner_dropdown, items);
	        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

			// The picker is a separate AlertDialog, and this dialog stays open beneath it until
			// the click listener dismisses it.
			new AlertDialog.Builder(getContext())
				.setAdapter(adapter, click)
				.show();
			
			return;
		}
	}
}
