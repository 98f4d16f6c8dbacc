/*
 * Shows the current trip's laps as an expandable list, newest lap first. Each group row holds a
 * lap's time and distance, with four detail rows under it: lap time, split time, distance and
 * pace. An auto-lap button opens a program picker. After inflation, onFinishInflate wires the
 * button and calls setupListView, which rebuilds headerData and lapData from the trip and binds
 * them through a SimpleExpandableListAdapter. updateCurrentLap then rewrites the first group and
 * its child list in place, so setupListView must have run first. Either picker route ends in a
 * setCurrentProgram overload, which starts or stops a program on the application's
 * ActivityRecorder.
 */
package com.welvavex.allsport.tripview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;

import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.AllSportView;
import com.welvavex.allsport.GpsAppActivity;
import com.welvavex.allsport.TripViewActivity;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.ProgramWorkout;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class LapTreeView extends AllSportView {
	/**
	 * Dialog id that onCreateDialog answers with the auto-lap picker.
	 */
	private static final int	AUTO_LAP_CHOICES	= 1;
	
	private ExpandableListView					lapTreeView;
	private Button								autoLapButton;
	/**
	 * One map per lap with keys name, lapTime and dist, newest lap at index 0.
	 */
	private ArrayList<HashMap<String, String>>	headerData;
	/**
	 * Parallel to headerData: per lap, four label/value maps in the fixed order lap time, split
	 * time, distance, pace, which updateCurrentLap relies on by index.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>>	lapData;
	/**
	 * Checked position in the picker and index for the button label; starts at 0, the first entry,
	 * and is reused as the checked position whichever list the dialog shows.
	 */
	private int					autoLapChoice	= 0;
	private Context ctxt;
	private String[]			autoLapChoices;
	
	public LapTreeView(Context context) {
		super(context);
		ctxt = context;
	}

	public LapTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctxt = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		autoLapChoices = getBaseActivity().getResources().getStringArray(R.array.select_auto_lap);
		
		this.lapTreeView = (ExpandableListView) this.findViewById(R.id.LapList);

		this.autoLapButton = (Button) this.findViewById(R.id.AutoLapButton);
		// The label comes from the fixed array even when the dialog later lists stored programs
		// instead.
		this.autoLapButton.setText(this.autoLapChoices[autoLapChoice]);
		this.autoLapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(AUTO_LAP_CHOICES);
			}
		});

		ActivityRecorder recorder = ((AllSportApplication)ctxt.getApplicationContext()).getActivityRecorder();
		// With no recorder there is nothing to start or stop, so the auto-lap section is hidden.
		if(recorder == null)
		{
			((LinearLayout) this.findViewById(R.id.AutoLapsSection)).setVisibility(View.GONE);
		}
		
		
		// Runs last, after lapTreeView has been looked up, since setupListView sets the adapter on
		// it.
		setupListView();
	}

	
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case AUTO_LAP_CHOICES:
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
				builder.setTitle(R.string.auto_lap);
				// Logged-in users pick from their stored programs; everyone else picks from the
				// fixed select_auto_lap array.
				if ( ((GpsAppActivity) getBaseActivity()).getLoginManager().isUserLoggedIn() ){
					final CharSequence[] programNames; 
					final long[] programIds;
					long userId = ((SQLiteUserProfileManager) UserProfileManager.getInstance()).getIdForUser(ConfigurationManager.userId.get());
					//Cursor with id,name
					Cursor programList = ((SQLiteUserProfileManager) UserProfileManager.getInstance()).getProgramList(userId);
					// One extra slot so position 0 is Off with id 0; a cursor of 2 programs gives
					// 3 entries, Off at 0 and the programs at 1 and 2.
					programNames = new CharSequence[1+programList.getCount()];
					programIds = new long[1+programList.getCount()];
					programNames[0] = getString(R.string.off);
					programIds[0] = 0;
					int index = 1;
					while(programList.moveToNext()){
						// Column 1 is read as the name and column 0 as the id, matching the
						// cursor's id,name layout.
						programNames[index] = programList.getString(1);
						programIds[index] = programList.getInt(0);
						index++;
					}
					programList.close();
					builder.setSingleChoiceItems(programNames, this.autoLapChoice, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							autoLapChoice = whichButton;
							autoLapButton.setText(programNames[autoLapChoice]);
							// Position 0 is Off and goes through the int overload to stop the
							// program; any other position loads the program by its id and starts
							// it.
							if(whichButton == 0)
							{
								setCurrentProgram(0);
							}else{
							setCurrentProgram( ((SQLiteUserProfileManager) UserProfileManager.getInstance()).getProgram(programIds[whichButton]) );
							}
							dismissDialog(AUTO_LAP_CHOICES);
						}
					});
				}else{
					builder.setSingleChoiceItems(R.array.select_auto_lap, this.autoLapChoice, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							autoLapChoice = whichButton;
							autoLapButton.setText(autoLapChoices[autoLapChoice]);
							// The position itself is passed as the program choice, so 0 stops the
							// program and any other position starts the program with that number.
							setCurrentProgram(autoLapChoice);
							dismissDialog(AUTO_LAP_CHOICES);
						}
					});
				}
				dialog = builder.create();
				break;
		}
		return dialog;
	}

	
	
	/**
	 * 0 means off and stops the program. The context is cast to TripViewActivity to refresh its
	 * buttons, so this only works when the view sits in that activity.
	 */
	protected void setCurrentProgram(int choice) {

		ActivityRecorder recorder = ((AllSportApplication)ctxt.getApplicationContext()).getActivityRecorder();
		if (recorder != null) {

			if (choice == 0) {
				recorder.stopProgram();				
			} else {
				recorder.startProgram(choice);
			}
			((TripViewActivity)ctxt).updateButtonIcons(); 
		}
	}

	/**
	 * Same flow as the int overload, with null meaning off.
	 */
	protected void setCurrentProgram(ProgramWorkout prog) {
		
		ActivityRecorder recorder = ((AllSportApplication)ctxt.getApplicationContext()).getActivityRecorder();
		if (recorder != null) {
			if (prog == null) {
				recorder.stopProgram();				
			} else {
				recorder.startProgram(prog);
			}
			((TripViewActivity)ctxt).updateButtonIcons();
		}
	}
	
	
	/**
	 * Rebuilds both lists from the trip and sets a new adapter. The key arrays must match the map
	 * keys written in initLapHeaderEntries and initLapEntries.
	 */
	public void setupListView() {
		this.initLapHeaderEntries();
		this.initLapEntries();

		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(this.getContext(), headerData,
				R.layout.list_item_lap_header, new String[] { "name", "lapTime", "dist" }, new int[] { R.id.NameView,
						R.id.LapTimeView, R.id.DistView }, lapData, R.layout.list_item_lap_detail, new String[] {
						"label", "value" }, new int[] { R.id.LabelView, R.id.ValueView });
		lapTreeView.setAdapter(adapter);
	}
	
	
	
	/**
	 * Rewrites the newest lap's entries in place from the trip's current track, treating index 0
	 * of both lists as that lap; nothing is done with no trip or empty lists.
	 */
	public void updateCurrentLap() {
		UnitFormatter formatter = new UnitFormatter();

		Trip currentTrip = ((AllSportApplication) ctxt.getApplicationContext()).getCurrentTrip();
		if (currentTrip != null) {
			if(headerData.size() > 0)
			{
				HashMap<String, String> entryMap = headerData.get(0);
				entryMap.put("lapTime", formatter.getTimeValue(currentTrip.getCurrentTrack().getTotalTime()));
				entryMap.put("dist", formatter.getDistanceValue(currentTrip.getCurrentTrack().getDistance()));
			}
			if(lapData.size() > 0)
			{
				ArrayList<HashMap<String, String>> currentLap = lapData.get(0);
				// get(0) to get(3) follow the order initLapEntries adds them: lap time, split
				// time, distance, pace.
				HashMap<String, String> mapEntry = currentLap.get(0);
				mapEntry.put("value", formatter.getTimeValue(currentTrip.getCurrentTrack().getTotalTime()));
				mapEntry = currentLap.get(1);
				mapEntry.put("value", formatter.getTimeValue(currentTrip.getSplitTime(currentTrip.getCurrentTrack())));
				mapEntry = currentLap.get(2);
				mapEntry.put("value", formatter.getDistanceValue(currentTrip.getCurrentTrack().getDistance()));
				mapEntry = currentLap.get(3);
				mapEntry.put("value", formatter.getPaceValue(currentTrip.getCurrentTrack().getAveragePace()));
			}
		}
	}
	
	
	
	private void initLapHeaderEntries() {
		UnitFormatter formatter = new UnitFormatter();

		Trip currentTrip = ((AllSportApplication) ctxt.getApplicationContext()).getCurrentTrip();
		if (currentTrip == null) {
			headerData = new ArrayList<HashMap<String, String>>();
		} else {
			headerData = new ArrayList<HashMap<String, String>>(currentTrip.getLapCount());
			Track currentTrack;
			// Walks laps from last to first so the newest lands at index 0; with 3 laps the names
			// come out Lap 3, Lap 2, Lap 1, numbered i + 1.
			for (int i = currentTrip.getLapCount() - 1; i >= 0; i--) {
				currentTrack = (Track) currentTrip.getTracks().elementAt(i);
				HashMap<String, String> entryMap = new HashMap<String, String>(3);
				entryMap.put("name", getResources().getString(R.string.lap) + " " + (i + 1));
				entryMap.put("lapTime", formatter.getTimeValue(currentTrack.getTotalTime()));
				entryMap.put("dist", formatter.getDistanceValue(currentTrack.getDistance()));
				headerData.add(entryMap);
			}
		}
	}

	private void initLapEntries() {
		UnitFormatter formatter = new UnitFormatter();

		Trip currentTrip = ((AllSportApplication) ctxt.getApplicationContext()).getCurrentTrip();

		if (currentTrip == null) {
			lapData = new ArrayList<ArrayList<HashMap<String, String>>>();
		} else {
			lapData = new ArrayList<ArrayList<HashMap<String, String>>>(currentTrip.getLapCount());
			Track currentTrack;
			ArrayList<HashMap<String, String>> currentLapStats;
			// Same reverse order as initLapHeaderEntries, so child list k belongs to header k.
			for (int i = currentTrip.getLapCount() - 1; i >= 0; i--) {
				currentLapStats = new ArrayList<HashMap<String, String>>(4);
				currentTrack = (Track) currentTrip.getTracks().elementAt(i);

				HashMap<String, String> mapEntry = new HashMap<String, String>(2);
				mapEntry.put("label", getResources().getString(R.string.lap_time));
				mapEntry.put("value", formatter.getTimeValue(currentTrack.getTotalTime()));
				currentLapStats.add(mapEntry);
				mapEntry = new HashMap<String, String>(2);
				mapEntry.put("label", getResources().getString(R.string.split_time));
				mapEntry.put("value", formatter.getTimeValue(currentTrip.getSplitTime(currentTrack)));
				currentLapStats.add(mapEntry);
				mapEntry = new HashMap<String, String>(2);
				mapEntry.put("label", getResources().getString(R.string.distance));
				mapEntry.put("value", formatter.getDistanceValue(currentTrack.getDistance()));
				currentLapStats.add(mapEntry);
				mapEntry = new HashMap<String, String>(2);
				mapEntry.put("label", getResources().getString(R.string.pace));
				mapEntry.put("value", formatter.getPaceValue(currentTrack.getAveragePace()));
				currentLapStats.add(mapEntry);

				lapData.add(currentLapStats);
			}
		}
	}
	
	
	
	
	
	
	
	
}
