/*
 * Lets the user pick an interval program, edit its name and triggers, and then save or delete it.
 * The program being edited lives in a static field, so it survives the activity being recreated.
 * onResume shows the picker dialog when nothing is loaded, and otherwise rebuilds the editor from
 * the kept program. Each trigger is shown as one inflated row, and edits stay only in the views
 * until persistValues copies them back, so each action that rebuilds the rows or saves calls it
 * first. Saving, deleting and Back clear the static program, so the next visit starts at the
 * picker.
 */
package com.welvavex.allsport.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvavex.allsport.GpsAppActivity;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.outdoors.gpsapp.dao.ProgramTrigger;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.tracking.ProgramWorkout;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class ProgramEditActivity extends GpsAppActivity
{	
	/**
	 * Upper bound on triggers per program. Reaching it hides the Add button, and deleting below it
	 * shows the button again.
	 */
	private final int MAX_TRIGGERS = 10;
	/**
	 * Static so the edited program outlives a configuration change. Null means no program has been
	 * chosen yet, which is what onResume checks to decide whether to show the picker.
	 */
	private static ProgramWorkout program = null;
    private static final int AUTO_LAP_EDIT = 1;
    protected ArrayAdapter<CharSequence> adapter;
    protected BaseAdapter triggerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
		// Both a first start and a return after recreation pass here, and a loaded program is
		// redrawn from memory instead of asking the user again.
		if (program == null)
			showDialog(AUTO_LAP_EDIT);
		else
			setupProgram();
    }

    @Override
    public void onBackPressed()
    {
    	// Clearing here makes the next launch start at the picker instead of reopening the
    	// abandoned program.
    	program = null;
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	// Copies on-screen edits into the static program before the views are torn down, so
    	// setupProgram can show them again after recreation.
    	if (program != null)
    	{
    		persistValues();
    	}
    	else
    	{
	        try
	        {
	            // Removes the picker so it is not restored automatically. dismissDialog throws
	            // IllegalArgumentException when the dialog was never shown, and that is swallowed.
	            dismissDialog(AUTO_LAP_EDIT);
	        }
	        catch (IllegalArgumentException e)
	        {
	            // Ignore.
	        }
    	}
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case AUTO_LAP_EDIT:
        		long userId = ((SQLiteUserProfileManager)UserProfileManager.getInstance()).getIdForUser(ConfigurationManager.userId.get());
            	Cursor c = ((SQLiteUserProfileManager)UserProfileManager.getInstance()).getProgramList(userId);
            	// One extra slot holds the "new program" entry, which follows all stored programs.
            	// With three stored programs the list has four items, and index 3 means new.
            	final CharSequence[] programNames = new CharSequence[c.getCount() + 1];
            	final long[] programIds = new long[c.getCount() + 1];
        		int index = 0;
            	while (c.moveToNext())
            	{
            		// Column 0 of the cursor is read as the program id and column 1 as its display
            		// name.
            		programIds[index] = c.getInt(0);
            		programNames[index] = c.getString(1);
            		index++;
            	}
            	c.close();
            	programNames[index] = getString(R.string.new_program);
            	dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.intervals)
                    .setItems(programNames, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// The last item creates an unsaved program with predefined triggers,
                        	// while any other index loads the stored program with the matching id.
                        	if (whichButton == programNames.length - 1)
                        		program = new ProgramWorkout(getString(R.string.default_program_name), ProgramWorkout.getPredefinedTriggers(1));
                        	else	
                        		program = ((SQLiteUserProfileManager)UserProfileManager.getInstance()).getProgram(programIds[whichButton]);
                            setupProgram();
                            try
                            {
                                dismissDialog(AUTO_LAP_EDIT);
                            }
                            catch (IllegalArgumentException e)
                            {
                                // Ignore.
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							// Cancelling the picker leaves the screen, since there is then no
							// program to edit.
							finish();
						}}).create();
                break;
        }

        return dialog;
    }

    
    private void setupProgram()
    {
    	// Each call inflates a fresh layout, so the listeners and button visibility are set up
    	// again from the current program.
    	setContentView(R.layout.program_edit_dialog);
    	
        // A single adapter is shared by the type spinner of every trigger row.
        adapter = ArrayAdapter.createFromResource(this, R.array.select_trigger_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    	Button btnAdd = ((Button) findViewById(R.id.ButtonAdd));
    	btnAdd.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				addTrigger(v);
			}
    	});
    	
    	Button btnSave = ((Button) findViewById(R.id.ButtonSave));
    	btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveProgram(v);
			}
		});
    	
    	Button btnDelete = ((Button) findViewById(R.id.ButtonDelete));
    	btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deleteProgram(v);
			}
		});
    	
    	// An id of -1 marks a program that was never saved, so there is nothing to delete yet.
    	if (program.getId() == -1)
    		btnDelete.setVisibility(View.GONE);
    	// A program opened with MAX_TRIGGERS triggers already gets no Add button either.
    	if (program.getTriggers().size() >= MAX_TRIGGERS)
    		btnAdd.setVisibility(View.GONE);
    	
        TextView nameField = (TextView) findViewById(R.id.nameField);
        nameField.setText(program.getName());

        populateTriggerList();
    }
    
    private void populateTriggerList()
    {
        LinearLayout triggerListView = (LinearLayout) findViewById(R.id.trigger_list);
        // Rows are rebuilt from scratch on each call, and the row index captured for each item
        // stays valid only until the next rebuild.
        triggerListView.removeAllViews();
        
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < program.getTriggers().size(); i++)
        {
            final View itemView = inflater.inflate(R.layout.program_edit_item, null);
        	final int index = i;
        	ProgramTrigger currentTrigger = (ProgramTrigger) program.getTriggers().get(index);
        	Spinner typeSpinner = (Spinner) itemView.findViewById(R.id.typeSpinner);
        	// A freshly inflated row has no adapter yet, so it gets the shared trigger-type
        	// adapter.
        	if (typeSpinner.getAdapter() == null)
        		typeSpinner.setAdapter(adapter);
        	
    		// The trigger type is used directly as the spinner position, so the numbering must
    		// match the order of the select_trigger_types array.
    		typeSpinner.setSelection(currentTrigger.getTriggerType());
	    			
        	if (typeSpinner.getOnItemSelectedListener() == null) {
        	typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    			@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						TextView valueUnit = (TextView) itemView.findViewById(R.id.valueUnit);
	    				// Position 0 is the distance type, and every other position is labelled in
	    				// minutes.
	    				if (position == 0) {
	    					valueUnit.setText(new UnitFormatter().getDistanceUnits()); 
	    				} else {
	    					valueUnit.setText(R.string.min);
	    				}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
	
	    		});
        	}
        	// Distance values are stored in meters and shown in the user's distance units. Time
        	// values are stored in seconds and shown as minutes, so 150 s shows as 2.5.
        	if (currentTrigger.getTriggerType() == 0)
    		{
            	UnitFormatter unitFormatter = new UnitFormatter();
            	System.out.println("i="+i+" text= "+unitFormatter.getDistanceValueWithoutUnit(currentTrigger.getTriggerValue()));
            	((EditText) itemView.findViewById(R.id.valueField)).setText(unitFormatter.getDistanceValueWithoutUnit(currentTrigger.getTriggerValue()));
            	((TextView) itemView.findViewById(R.id.valueUnit)).setText(unitFormatter.getDistanceUnits());    		}
        	else
        	{
            	((EditText) itemView.findViewById(R.id.valueField)).setText(currentTrigger.getTriggerValue() % 60 == 0 ? Integer.toString((int) (currentTrigger.getTriggerValue()/60.0)) : Double.toString(currentTrigger.getTriggerValue()/60.0));
            	((TextView) itemView.findViewById(R.id.valueUnit)).setText(R.string.min);
        	}

        	Button btnDelete = ((Button) itemView.findViewById(R.id.ButtonDelete));
        	btnDelete.setOnClickListener(new View.OnClickListener()
        	{
    			@Override
    			public void onClick(View v)
    			{
    				// Removes the trigger at this row's position, and the rebuild that follows
    				// renumbers the remaining rows.
    				deleteTrigger(v, index);
    			}
        	});
        	
        	triggerListView.addView(itemView);
        }
    }
    
    public void saveProgram(View sender)
    {
        long userId = ((SQLiteUserProfileManager)UserProfileManager.getInstance()).getIdForUser(ConfigurationManager.userId.get());
        // An id of -1 means the current user has no local id. The screen then closes without
        // saving, and the program stays in the static field.
        if (userId == -1)
        {
            showToast(R.string.error_login_unknown);                
            finish();
        }
        else
	    {
        	// Pulls pending edits from the views first, so the stored program matches what is on
        	// screen.
        	persistValues();
        	((SQLiteUserProfileManager)UserProfileManager.getInstance()).saveProgramInfo(program, userId);
        	// Cleared before finishing so that a later visit opens the picker.
        	program = null;
	        showToast(R.string.program_saved);                
			finish();
	    }
    }    


    public void deleteProgram(View sender)
    {
    	new AlertDialog.Builder(this)
    	.setTitle(R.string.delete_program)
        .setMessage(R.string.delete_program_confirm)
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        })
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	((SQLiteUserProfileManager)UserProfileManager.getInstance()).deleteProgramInfo(program.getId());
            	// The program was removed by id just above, so the static field is cleared to keep
            	// the screen from reopening it.
            	program = null;
                showToast(R.string.program_deleted);                
                long userId = ((SQLiteUserProfileManager)UserProfileManager.getInstance()).getIdForUser(ConfigurationManager.userId.get());
                ((SQLiteUserProfileManager)UserProfileManager.getInstance()).ensureDefaultPrograms(userId);
                finish();
            }
       })
       .setCancelable(true)
       .create()
       .show();       
    }    
    
    public void addTrigger(View sender)
    {
    	// Must run before the list changes, because populateTriggerList discards the rows and any
    	// unsaved text in them would be lost.
    	persistValues();
    	// A new trigger starts as type 0, the distance type, with value 0.
    	program.getTriggers().add(new ProgramTrigger(0, 0));
        if (program.getTriggers().size() >= MAX_TRIGGERS)
        	((Button) findViewById(R.id.ButtonAdd)).setVisibility(View.GONE);
        
        populateTriggerList();
    }
    
    public void deleteTrigger(View sender, int position)
    {        
        // Persisted before the removal, while row i still matches trigger i. After the removal,
        // that pairing would be shifted by one.
        persistValues();
        program.getTriggers().remove(position);
        // Removing a trigger always leaves room again, so the Add button is shown.
        if (program.getTriggers().size() < MAX_TRIGGERS)
        	((Button) findViewById(R.id.ButtonAdd)).setVisibility(View.VISIBLE);

        populateTriggerList();
    }
    
    private void persistValues()
    {
        LinearLayout triggerListView = (LinearLayout) findViewById(R.id.trigger_list);
    	program.setName(((TextView) findViewById(R.id.nameField)).getText().toString());
    	
        for (int i = 0; i < program.getTriggers().size(); i++)
        {
        	ProgramTrigger currentTrigger = (ProgramTrigger) program.getTriggers().elementAt(i);
        	// Row i is taken to show trigger i, and the loop stops early if there are fewer rows
        	// than triggers.
        	View itemView = triggerListView.getChildAt(i);
        	if (itemView == null)
        		break;
        	EditText valueField = (EditText) itemView.findViewById(R.id.valueField);
        	Spinner typeSpinner = (Spinner) itemView.findViewById(R.id.typeSpinner);
        	currentTrigger.setTriggerType(typeSpinner.getSelectedItemPosition());
        	
        	double enteredValue = 0;
        	try
        	{
        		// Empty or non-numeric text leaves the value at 0 instead of failing the save.
        		enteredValue = Double.parseDouble(valueField.getText().toString());
        	}
        	catch (NumberFormatException e) {}
        	
        	// distance triggers are stored in meters, time triggers in seconds
        	int triggerValue = 0;
        	if (currentTrigger.getTriggerType() == 0)
            {
        		// The entered number is in the user's long-distance unit and is converted to
        		// meters, then rounded to a whole number.
        		triggerValue = (int) (Math.round(GeodeticUtil.convert(enteredValue, GeodeticUtil.getUnitsForLongDistance(ConfigurationManager.unitSystem.get()), GeodeticUtil.meters)));
            }
            else
            {
            	// Converts minutes to whole seconds, so 2.5 becomes 150 and 1.25 becomes 75.
            	triggerValue = (int) (Math.round(enteredValue * 60));
            } 
        	
        	currentTrigger.setTriggerValue(triggerValue);
        }
    }
    
}
