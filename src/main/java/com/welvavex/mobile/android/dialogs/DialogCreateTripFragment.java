/*
 * Asks for the name of a new trip and returns it to the calling activity, prefilled with a
 * template string followed by today's date. When OK is pressed with a non-blank name, it also
 * saves the auto-create checkbox state and the auto-create name template in the default shared
 * preferences. It then finishes with DIALOG_OK and a "tripName" extra.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DialogCreateTripFragment extends DialogActivityFragment {
    private View nameLayout;

    @Override
    protected int dialogLayout() {
        return com.welvavex.mobile.android.R.layout.dialog_trip_create;
    }

    @Override
    public void configureContainer(DialogActivityContainer container) {
        container.setTitle(getString(com.welvavex.mobile.android.R.string.trip_create_dialog_title));
        container.configureOKButton(getString(com.welvavex.mobile.android.R.string.trip_create_new_button));
        container.configureCancelButton(getString(com.welvavex.mobile.android.R.string.cancel));
    }

    @Override
    protected void setupViews() {
        // name_entry is a label and entry pair; its label_view and entry_view are filled
        // separately below.
        nameLayout = getActivity().findViewById(com.welvavex.mobile.android.R.id.name_entry);
        TextView labelView = (TextView) nameLayout.findViewById(com.welvavex.mobile.android.R.id.label_view);
        labelView.setText(com.welvavex.mobile.android.R.string.trip_name_label);

        String enteredText = getString(com.welvavex.mobile.android.R.string.trip_desc_template);
        // The prefill is the template text, a space, and the date in the device locale's short
        // format, so its exact form varies by locale.
        String now = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(Calendar.getInstance().getTime());

        ((TextView)nameLayout.findViewById(com.welvavex.mobile.android.R.id.entry_view)).setText(enteredText + " " + now);
    }

    @Override
    public void okButtonClicked(){
        // Searches the whole activity view tree for entry_view, not only name_entry.
        String tripName = ((TextView)getActivity().findViewById(com.welvavex.mobile.android.R.id.entry_view)).getText().toString();
        // Trimming rejects whitespace-only names; the toast is shown and the dialog stays open.
        if (tripName.trim().length() == 0){
            Toast.makeText(getActivity(), "Please enter a valid Trip name!", Toast.LENGTH_SHORT).show();
        } else {
            CheckBox autoCreateCheckBox = (CheckBox)getActivity().findViewById(R.id.auto_create_checkbox);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean("auto_create", autoCreateCheckBox.isChecked());
            // Stores the auto-create template string, not the name the user typed.
            prefEditor.putString("auto_create_tripName", getString(R.string.trip_auto_template));
            // commit writes synchronously, so the preferences are saved before the activity
            // finishes.
            prefEditor.commit();

            Intent intent = new Intent();
            intent.putExtra("tripName", tripName);
            getActivity().setResult(DIALOG_OK, intent);
            getActivity().finish();

        }
    }
}
