/*
 * Edits the name, description and position of a waypoint that carries media.
 * initFromActivityExtras rebuilds a PointOfInterest and its Media from bundle values whose keys
 * start with "poi-". setupViews clears the fields and fills them from that point only when one was
 * built. OK returns the name, description, latitude and longitude with DIALOG_OK, or an empty
 * result with DIALOG_CANCEL when no point exists.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.widgets.PositionEntryView;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

public class DialogMediaPositionPromptFragment extends DialogActivityFragment {
    /**
     * Stays null unless initFromActivityExtras receives a bundle, and that decides whether OK
     * reports DIALOG_OK or DIALOG_CANCEL.
     */
    protected PointOfInterest currentEditablePoi;
    private TextView nameView;
    private PositionEntryView positionEntry;
    private TextView descView;

    @Override
    public void configureContainer(DialogActivityContainer container) {
        container.setTitle(getString(R.string.edit_media_waypoint_dialog_title));
        container.configureOKButton(getString(R.string.action_save));
        container.configureCancelButton(getString(R.string.cancel));
    }

    @Override
    protected int dialogLayout() {
        return R.layout.dialog_waypoint;
    }

    @Override
    public void initFromActivityExtras(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Missing keys read as 0 for numbers and null for strings, so an absent position
            // becomes 0,0 with altitude 0.
            currentEditablePoi = new PointOfInterest(savedInstanceState.getDouble("poi-lat"), savedInstanceState.getDouble("poi-long"), savedInstanceState.getInt("poi-alt"));
            currentEditablePoi.setName(savedInstanceState.getString("poi-name"));
            currentEditablePoi.setDescription(savedInstanceState.getString("poi-desc"));
            // The media details are rebuilt onto the point, but okButtonClicked returns only name,
            // description and position.
            Media media = new Media(savedInstanceState.getString("poi-media-content-uri"), savedInstanceState.getString("poi-media-content-mediatype"));
            media.setSize(savedInstanceState.getInt("poi-media-size"));
            media.setAuthor(savedInstanceState.getString("poi-media-author"));
            media.setCopyright(savedInstanceState.getString("poi-media-copyright"));
            media.setContentType(savedInstanceState.getString("poi-media-content-type"));
            media.setTimestamp(savedInstanceState.getLong("poi-media-content-ts"));
            currentEditablePoi.setMedia(media);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void setupViews() {
        View nameLayout = getActivity().findViewById(R.id.name_entry);
        TextView labelView = (TextView) nameLayout.findViewById(R.id.label_view);
        // The two labels use fixed English text rather than string resources.
        labelView.setText("Name:");

        nameView = (TextView) nameLayout.findViewById(R.id.entry_view);
        nameView.setText("");

        View descLayout = getActivity().findViewById(R.id.desc_entry);
        labelView = (TextView) descLayout.findViewById(R.id.label_view);
        labelView.setText("Description:");

        descView = (TextView) descLayout.findViewById(R.id.entry_view);
        descView.setText("");

        if (currentEditablePoi != null) {
            // positionEntry is assigned only in this branch, and okButtonClicked reads it only
            // under the same non-null check.
            positionEntry = (PositionEntryView) getActivity().findViewById(R.id.position_entry);
            nameView.setText(currentEditablePoi.getName());
            descView.setText(currentEditablePoi.getDescription());
            positionEntry.updatePosition(currentEditablePoi);
        }
    }

    @Override
    public void okButtonClicked(){
        Intent result = new Intent();

        if (currentEditablePoi != null) {
            // Uses the widget's current position, which may differ from the one passed in if the
            // user edited it.
            GeodeticCoordinate position = positionEntry.getPosition();
            result.putExtra("name", nameView.getText().toString());
            result.putExtra("desc", descView.getText().toString());
            result.putExtra("lat", position.getLatitude());
            result.putExtra("long", position.getLongitude());

            getActivity().setResult(DIALOG_OK, result);
        } else {
            // The result intent carries no extras in this case.
            getActivity().setResult(DIALOG_CANCEL, result);
        }

        getActivity().finish();
    }
}
