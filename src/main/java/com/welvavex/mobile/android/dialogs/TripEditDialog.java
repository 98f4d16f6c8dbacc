package com.welvavex.mobile.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/**
 * A Dialog that presents text fields for editing the name and description for a Trip
 */
public class TripEditDialog extends AlertDialog {
	protected View view;
	protected EditText nameField;
	protected EditText descriptionField;
	
	public TripEditDialog(Context context, Trip trip) {
		super(context);
		// The fields start with the trip's current name and description.
		setupDialog(context, trip);
	}

	protected void setupDialog(Context context, Trip trip) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because setView attaches it to the alert dialog.
        view = inflater.inflate(R.layout.trip_edit_detail, null);
        
    	nameField = (EditText) view.findViewById(R.id.TitleEditView);
        descriptionField = (EditText) view.findViewById(R.id.DescriptionEditView);
        
        nameField.setText(trip.getName());
        descriptionField.setText(trip.getDescription());

        setMessage(context.getString(R.string.action_edit_details));

        setView(view);
	}
	
	/**
	 * Sets the action on the Ok button on the Dialog
	 * @param listener the listener for click actions on the dialog's buttons
	 */
	public void setButtonListener(View.OnClickListener listener) {
        // ButtonOk comes from the inflated layout, not from the AlertDialog's own buttons, so
        // dismissing and saving are up to the listener.
        Button okButton = (Button) view.findViewById(R.id.ButtonOk);
        okButton.setOnClickListener(listener);		
	}
	
	/**
	 * Returns the field's current text. This dialog never writes it back to the Trip.
	 */
	public String getName() {
		return nameField.getText().toString();
	}
	
	public String getDescription() {
		return descriptionField.getText().toString();
	}
}
