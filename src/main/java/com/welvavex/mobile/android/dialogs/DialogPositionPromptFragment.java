/*
 * Asks for a name and description for a new waypoint at a given position, which the user can
 * adjust, and returns them with DIALOG_OK. The position comes from the "lat" and "long" bundle
 * values. The text comes from "poi-name" and "poi-desc" when those are present; they are the keys
 * onSaveInstanceState writes. Otherwise the name defaults to "POI" plus an id taken from the
 * current trip.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.widgets.PositionEntryView;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

public class DialogPositionPromptFragment extends DialogActivityFragment {
    private GeodeticCoordinate localcurrentWaypointPosition;
    private String poiName;
    private String poiDesc;
    private TextView nameView;
    private PositionEntryView positionEntry;
    private TextView descView;

    @Override
    public void configureContainer(DialogActivityContainer container) {
        container.setTitle(getString(R.string.waypoint_dialog_title));
        container.configureOKButton(getString(R.string.mark_button));
        container.configureCancelButton(getString(R.string.cancel));
    }

    @Override
    protected int dialogLayout() {
        return R.layout.dialog_waypoint;
    }

    @Override
    public void initFromActivityExtras(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Missing "lat" or "long" keys read as 0.0.
            localcurrentWaypointPosition = new GeodeticCoordinate(savedInstanceState.getDouble("lat"), savedInstanceState.getDouble("long"));
            // The description is read only when a name is present, so a lone "poi-desc" is
            // ignored.
            if (savedInstanceState.getString("poi-name") != null)
            {
            poiName = savedInstanceState.getString("poi-name");
            poiDesc = savedInstanceState.getString("poi-desc");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Saved under the same keys initFromActivityExtras reads, so text the user typed can be
        // restored instead of the default name.
        outState.putString("poi-name", nameView.getText().toString());
        outState.putString("poi-desc", descView.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupViews() {
        View nameLayout = getActivity().findViewById(R.id.name_entry);
        TextView labelView = (TextView) nameLayout.findViewById(R.id.label_view);
        labelView.setText("Name:");

        nameView = (TextView) nameLayout.findViewById(R.id.entry_view);
        // This placeholder stays only when no position was given; otherwise it is replaced below.
        nameView.setText("current position");

        View descLayout = getActivity().findViewById(R.id.desc_entry);
        labelView = (TextView) descLayout.findViewById(R.id.label_view);
        labelView.setText("Description:");

        descView = (TextView) descLayout.findViewById(R.id.entry_view);
        descView.setText("");

        positionEntry = (PositionEntryView) getActivity().findViewById(R.id.position_entry);

        if (localcurrentWaypointPosition != null) {
            positionEntry.updatePosition(localcurrentWaypointPosition);
            if (poiName == null) {
                // Needs a current trip on the recorder; if getNextPointId returns 7, the default
                // name is "POI 7".
                ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
                Trip trip = recorder.getCurrentTrip();
                String name = "POI " + trip.getNextPointId(1);
                nameView.setText(name);
            } else {
                nameView.setText(poiName);
                descView.setText(poiDesc);
            }
        }

    }

    @Override
    public void okButtonClicked(){
        // positionEntry is always assigned in setupViews, even without an initial position, so it
        // is set by the time OK can be clicked.
        GeodeticCoordinate position = positionEntry.getPosition();

        Intent intent = new Intent();
        intent.putExtra("name", nameView.getText().toString());
        intent.putExtra("desc", descView.getText().toString());
        intent.putExtra("lat", position.getLatitude());
        intent.putExtra("long", position.getLongitude());

        getActivity().setResult(DIALOG_OK, intent);
        getActivity().finish();
    }
}
