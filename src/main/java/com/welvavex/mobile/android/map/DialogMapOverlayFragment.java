package com.welvavex.mobile.android.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogActivityFragment;

/**
 * Dialog for choosing the map type and which overlays are shown. Choices go to the default shared
 * preferences only through the OK path; nothing else calls updateMapConfig.
 */
public class DialogMapOverlayFragment extends DialogActivityFragment {
	
	private SharedPreferences prefs;
	private Spinner mapTypeSpinner;
	private String prefMapType;
	
	CharSequence[] overlayPrefs;
	CheckBox [] overlayChecks;
	
	@Override
	protected int dialogLayout() {
		return R.layout.dialog_overlays;
	}
	
	@Override
	public void okButtonClicked() {
		// Preferences are written before the base OK handling runs.
		updateMapConfig();
		super.okButtonClicked();
	}
	
	@Override
	public void configureContainer(DialogActivityContainer container) {
		container.configureOKButton(getString(R.string.ok_button));
		container.configureCancelButton(getString(R.string.cancel));
		container.setTitle(getString(R.string.overlay_label));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onActivityCreated(savedInstanceState);

		// Get prefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Get the string for the stored map type preference.
		prefMapType = getString(R.string.pref_map_type);
		// Get your spinner element.
		mapTypeSpinner = (Spinner)getActivity().findViewById(R.id.mapTypeSpinner);
		// Create an ArrayAdapter using the string array and a default spinner layout.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.mapTypeNames, R.layout.item_spinner);
		// Specify the layout to use when the list of choices appears.
		adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
		// Apply the adapter to your spinner.
		mapTypeSpinner.setAdapter(adapter);
		// The stored value is a spinner position, an index into R.array.mapTypeNames, so
		// reordering that array changes which type a saved value selects.
		mapTypeSpinner.setSelection(prefs.getInt(prefMapType, -1));
		
		// Must come after prefs is set, since each overlay's checked state is read from it.
		setupOverlays();
	}
	
	protected void setupOverlays() {
		setupOverlays(R.array.overlay_prefs, R.array.overlay_defaults);
	}
	
	/**
	 * Writes the spinner position and one boolean per overlay key. overlayPrefs and overlayChecks
	 * must stay aligned by index.
	 */
	private void updateMapConfig() {
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		// Set the map type.
		prefEditor.putInt(prefMapType, mapTypeSpinner.getSelectedItemPosition());
		
		// Now add the sub-overlays.
		for(int i = 0; i < overlayPrefs.length; i++) {
			// Each entry of the overlay prefs array is used directly as a preference key.
			prefEditor.putBoolean((String)overlayPrefs[i], overlayChecks[i].isChecked());
		}
		
		prefEditor.commit();
	}
	
	/**
	 * Builds one checkable row per entry of prefsId. prefsId, defaultsId and R.array.overlay_names
	 * are parallel arrays matched by index, so names and defaults need at least as many entries as
	 * prefsId.
	 */
	protected void setupOverlays(int prefsId, int defaultsId) {
		
		/**
		 * Work out the how many views we need and how to create them.
		 */
		overlayPrefs = getResources().getTextArray(prefsId);
		CharSequence [] overlayNames = getResources().getTextArray(R.array.overlay_names);
		
		// Find the root view.
		LinearLayout overlaysView = (LinearLayout)getActivity().findViewById(R.id.map_overlay_layout);
		
		int numOverlays = overlayNames.length;
		overlayChecks = new CheckBox[numOverlays];
		
		// Create the check box items.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		// Defaults are read as text. An entry counts as checked only if it equals "true" exactly,
		// so "True" or "1" start unchecked.
		CharSequence [] overlayDefaults = getResources().getTextArray(defaultsId);
		for(int i = 0; i < overlayPrefs.length; i++) {
			// Inflate it.
			View itemView = inflater.inflate(R.layout.item_checkable, null);
			
			// Find the label and set it.
			((TextView)itemView.findViewById(R.id.item_label)).setText(overlayNames[i]);
			
			// Set the view's id.
			itemView.setId(i);
			
			// Find the checkbox inside it.
			CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.check_button);
			overlayChecks[i] = checkBox;
			
			// Pre-select the check box if true in config.
			if(prefs.getBoolean((String)overlayPrefs[i], (overlayDefaults[i].equals("true") ? true : false))) {
				checkBox.setChecked(true);
			}
			
			// Add the view into the root.
			overlaysView.addView(itemView);
		}
	}
}
