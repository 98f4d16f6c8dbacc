/*
 * Base view for screens of stat boxes: clicking a box opens a single-choice list of trip fields,
 * and the chosen field replaces that box's stat. onClick remembers the clicked box and shows the
 * dialog. showChoices builds the list filtered by recording state and rest-speed threshold.
 * setChoice hands the field to the subclass's updateStat and saves every box's field id. Saved ids
 * live in default shared preferences under the subclass key plus the activity id, and
 * getStoredFields reads them back or falls back to the activity's default fields.
 */
package com.welvavex.allsport.tripview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gdata.util.common.base.StringUtil;
import com.welvavex.allsport.AllSportView;
import com.welvavex.allsportle.R;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;

import java.util.Vector;

public abstract class StatsViewListener extends AllSportView implements View.OnClickListener {

	protected final int				SHOW_STATS		= 100;

	private ArrayAdapter			selectableFields;

	/**
	 * View id of the last clicked stat layout, read by showChoices to find that layout.
	 */
	protected int					clickedStat;

	protected abstract String getFieldsStoragePref();
	protected abstract Vector getStatLayouts();
	protected abstract void updateStat(TripField field);
	
	protected Context ctxt;

	
	public StatsViewListener(Context context) {
		super(context);
		ctxt = context;
	}

	public StatsViewListener(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctxt = context;
	}

	@Override
	public void onClick(View v) {
		this.clickedStat =  v.getId();
		this.showDialog(SHOW_STATS);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

			case SHOW_STATS:
				dialog = this.showChoices();
				break;
		}
		return dialog;
	}

	
	protected Vector getStoredFields()
	{
		int activityId = getAllSportApplication().getCurrentActivity().getId();
		// Key is the subclass prefix joined with the activity id, so each activity keeps its own
		// field list; an empty string means nothing saved yet.
		String savedFields = PreferenceManager.getDefaultSharedPreferences(this.ctxt).getString(this.getFieldsStoragePref() + activityId, "");
		Vector statFields;
		if (!savedFields.equals("")) {
			String[] values = StringUtil.split(savedFields, ",", true);
			statFields = new Vector(values.length);
			for (int i = 0; i < values.length; i++) {
				statFields.add(TripFieldManager.getFieldById(Integer.parseInt(values[i])));
			}
		} else {
			statFields = ActivityManager.getDefaultFields(activityId);
		}
		
		return statFields;
	}
	
	private AlertDialog showChoices() {
		LinearLayout tmpLayout = (LinearLayout) this.findViewById(this.clickedStat);
		// The first child's id is taken as the id of the TripField the box shows now.
		int tripField = ((TextView)tmpLayout.getChildAt(0)).getId();
		int selectedFieldIndex = -1;
		int activityId = getAllSportApplication().getCurrentActivity().getId();

		// A non-null recorder means an activity is recording, which lets realTime fields into the
		// list.
		boolean currentlyRecording = getAllSportApplication().getActivityRecorder() != null;

		// Create the array to hold the valid fields for this activity
		Vector fields = TripFieldManager.getFields();
		this.selectableFields = new ArrayAdapter(this.ctxt, android.R.layout.simple_list_item_single_choice);

		for (int i = 0; i < fields.size(); i++) {
			TripField field = (TripField) fields.elementAt(i);
			// If the activity is still running, then add every field. Otherwise
			// leave out the realTime fields.
			if (currentlyRecording || !field.isRealTime()) {
				// Skip these fields when the activity has no rest speed threshold
				if(ActivityFactors.getRestSpeedThreshold(activityId) == 0)
				{
					// These four ids are left out whenever the activity's threshold is 0.
					if(field.getId() == 3 || field.getId() == 2 
							|| field.getId() == 12 || field.getId() == 15)
					{
						continue;
					}
				}
				if (field.getId() == tripField) {
					// The count before add is the index this field will take, so the dialog checks
					// the box's current field; it stays -1, nothing checked, if that field is
					// filtered out.
					selectedFieldIndex = this.selectableFields.getCount();
				}
				
				this.selectableFields.add(field);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(R.string.choose_stat).setSingleChoiceItems(this.selectableFields, selectedFieldIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setChoice(whichButton);
				removeDialog(SHOW_STATS);				
			}
		});
		return builder.create();
	}

	protected void setChoice(int which) {

		TripField tripField = (TripField) this.selectableFields.getItem(which);
		// updateStat runs before the layouts are read, so whatever it changes in the first
		// children is what gets saved.
		this.updateStat(tripField);
		Vector statElements = this.getStatLayouts();
		String storedStats = "";

		int activityId = getAllSportApplication().getCurrentActivity().getId();
		for (int i = 0; i < statElements.size(); i++) {
			int field = ((LinearLayout) statElements.elementAt(i)).getChildAt(0).getId();
			// Ids are joined with a trailing comma; boxes showing fields 4 and 7 give "4,7,".
			storedStats += field + ",";
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.ctxt).edit();
		editor.putString(this.getFieldsStoragePref() + activityId, storedStats);
		editor.commit();
	}
}
