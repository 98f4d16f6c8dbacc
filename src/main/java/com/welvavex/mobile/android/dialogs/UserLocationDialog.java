/*
 * Lists the user's saved locations from a cursor, giving each row a checkbox for the preferred
 * location and a delete button, with an add button that opens AddLocationDialogFragment. Choosing
 * a row or ticking its checkbox stores that location as preferred and finishes the host activity
 * with RESULT_OK and its id under "locationId". Deleting first asks for confirmation through an
 * alert with request code 16, holds the pending id in locationToDelete, and deletes in
 * onActivityResult when the result code is 2. The cursor is deactivated on pause, requeried on
 * resume and after adds or deletes, and closed on destroy.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.locations.UserLocationManager;

public class UserLocationDialog extends DialogActivityFragment
{
	private ListView  locationListView;
	private UserLocationManager locationManager;
	private Cursor locationCursor;
	/**
	 * Pending id between deleteLocation and the alert's result; -1 means nothing is pending.
	 */
	private long locationToDelete;
	private final UserLocation currentLocation = new UserLocation(0, "<Current Location>", 0, 0, null);
	private UserLocation preferredLocation;

	@Override
	protected int dialogLayout() {
		return R.layout.dialog_locations;
	}
	
	@Override
	public void configureContainer(DialogActivityContainer container) {
		container.configureOKButton(getString(R.string.ok_button));
		container.configureCancelButton(getString(R.string.cancel_button));
		container.configureOtherButton(R.drawable.button_add, getString(R.string.add_button));
		container.setTitle("Locations");
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		locationManager = getOutdoorsApplication().getUserLocationManager();
		preferredLocation = locationManager.getPreferredLocation();
		if(preferredLocation == null) {
			preferredLocation = currentLocation;
		} 
		setupListView();
	}


	@Override
	public void otherClicked() {
		AddLocationDialogFragment geocoding = new AddLocationDialogFragment();
		geocoding.setLocationManager(locationManager);
		geocoding.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				updateList();
			}
		});
		
		showDialog(geocoding);
	}
	
	/**
	 * When the deleted id is the preferred one, the preference falls back to id 0; for example,
	 * with preferred id 5, deleting 5 stores 0 and ticks the current-location row after the
	 * requery.
	 */
	private void reallyDeleteLocation(long id) {
		if(locationToDelete != -1) {
			locationManager.deleteLocation(id);
			if (id == preferredLocation.getId()) {
				locationManager.setPreferredLocation(0);
				preferredLocation = currentLocation;
			}
			updateList();
		}
		locationToDelete = -1;
	}
	private void deleteLocation(long id) {
		locationToDelete = id;
		// Request code 16 must match the case handled in onActivityResult, which completes or
		// drops the deletion.
		getOutdoorsActivity().showAlertDialog(this, 16, R.string.delete_location_title, "",R.string.ok_button,R.string.cancel_button);
	}
	
	/**
	 * Finishes the host activity, so any choice closes the dialog at once.
	 */
	private void setPreferredLocation(long locationId) {
		locationManager.setPreferredLocation(locationId);
		Intent data = new Intent();
		data.putExtra("locationId", locationId);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
	
	public void onPause() {
		super.onPause();
		if(locationCursor != null) locationCursor.deactivate();
	}
	
	public void onResume() {
		super.onResume();
		if(locationCursor != null) locationCursor.requery();
	}
	
	public void onDestroy() {
		super.onDestroy();
		if(locationCursor != null) locationCursor.close();
	}
	
	private void locationSelected(long locationId) {
		setPreferredLocation(locationId);
	}
	
	private void updateList() {
		if(locationCursor != null) locationCursor.requery();
	}
	
	private void setupListView() {
		locationCursor = locationManager.getLocationsCursor();
		locationListView = (ListView) getActivity().findViewById(R.id.location_list);
	
		locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				locationSelected(id);
			}
		});
		// getView is overridden to build rows itself: column 0 of the cursor is read as the row id
		// and column 1 as the name.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_location_checkable, locationCursor, new String[] {"name"}, new int[]{R.id.location_name}) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = convertView;
				if (itemView == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
					itemView = inflater.inflate(R.layout.item_location_checkable, null);
				}
				TextView nameView = (TextView) itemView.findViewById(R.id.location_name);
				CheckBox defaultCheck = (CheckBox) itemView.findViewById(R.id.default_check);
				ImageButton deleteButton = (ImageButton) itemView.findViewById(R.id.delete_button);
				// The adapter and this code share one cursor, so it is moved to the row's position
				// before any column is read.
				locationCursor.moveToPosition(position);
				final long id = locationCursor.getLong(0);
				// Listeners are set on every call because rows are recycled, and each closure has
				// to capture this row's own id.
				defaultCheck.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setPreferredLocation(id);
					}
				});
				// id 0 is the "current location" entry, which cannot be deleted
				if(id == 0) {
					deleteButton.setVisibility(View.INVISIBLE);
					nameView.setText(currentLocation.getName());
					defaultCheck.setChecked(currentLocation.getId() == preferredLocation.getId());
				} else {
					nameView.setText(locationCursor.getString(1));
					defaultCheck.setChecked(id == preferredLocation.getId());
					// Visibility is set in both branches because a recycled view may come from the
					// id-0 row, where the button was hidden.
					deleteButton.setVisibility(View.VISIBLE);
					deleteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							deleteLocation(id);
						}
					});
					
				}
				return itemView;
			}
		};
	
	locationListView.setAdapter(adapter);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 16:
			if(resultCode == 2)
				reallyDeleteLocation(locationToDelete);
			else locationToDelete = -1;
			break;
		default:
			// Any other request code goes to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
