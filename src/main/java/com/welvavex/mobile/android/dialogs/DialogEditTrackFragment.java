/*
 * Edits a track's name and description. The current values arrive in a Bundle through
 * initFromActivityExtras under "trackName" and "trackDesc", and setupViews shows them. OK returns
 * the edited text under the same two keys with DIALOG_OK.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.welvavex.mobile.android.R;

public class DialogEditTrackFragment extends DialogActivityFragment {
    protected EditText nameField;
    protected EditText descriptionField;
    private String trackName;
    private String description;

    @Override
    public void configureContainer(DialogActivityContainer container) {
        container.setTitle(getString(R.string.edit_track_details));
        container.configureOKButton(getString(R.string.ok_button));
        container.configureCancelButton(getString(R.string.cancel));
    }

    @Override
    protected int dialogLayout() {
        return R.layout.dialog_track_edit;
    }

    @Override
    public void initFromActivityExtras(Bundle savedInstanceState) {
        // Without input there is nothing to edit, so the host is finished; the fields then stay
        // null and setupViews shows them empty.
        if (savedInstanceState == null) {
            getActivity().finish();
        } else {
            trackName = savedInstanceState.getString("trackName");
            description = savedInstanceState.getString("trackDesc");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only delegates; the base class does the container setup and calls setupViews.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void okButtonClicked(){
        Intent result = new Intent();
        // The result uses the same keys as the input, so the caller reads back exactly what it
        // sent.
        result.putExtra("trackName", nameField.getText().toString());
        result.putExtra("trackDesc", descriptionField.getText().toString());

        getActivity().setResult(DIALOG_OK, result);
        getActivity().finish();
    }

    @Override
    protected void setupViews() {
        nameField = (EditText) getActivity().findViewById(R.id.TitleEditView);
        descriptionField = (EditText) getActivity().findViewById(R.id.DescriptionEditView);
        nameField.setText(trackName);
        descriptionField.setText(description);
    }
}
