/*
 * Lets the user type a position into a LocationTextBox, switch its display format with the DD, DMM
 * and DMS commands, or pass the entry on with Next. Every command first parses the box, and an
 * IllegalArgumentException shows an alert and leaves the form unchanged. A format change stores
 * the parsed coordinates in lat/lon, builds a new box in the chosen format and loads them into it.
 * Next hands control to the listener given to setCallBack, and back() asks for confirmation once
 * edits are recorded.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.IConfirmationListener;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.ui.widgets.CustomForm;
import com.welvavex.mobile.ui.widgets.CustomFormCommand;
import com.welvavex.mobile.ui.widgets.CustomFormListener;

public class LocationInputForm extends CustomForm implements CustomFormListener, IConfirmationListener {
    /**
     * Last coordinates parsed from or given to the text box; they carry over when the box is
     * rebuilt in another format.
     */
    private double lat=0.0f;
    private double lon=0.0f;
    private Datum datum;
    
    private CustomFormListener parent; 
    private CustomFormCommand callBackCommand;
    private LocationTextBox maskedTextBox;
    /**
     * Each command and back() OR isChanged() into this flag, so once it is true it stays true.
     */
    private boolean changed; 
    
    public CustomFormCommand cmdSelect;
    private CustomFormCommand cmdDegree;
    private CustomFormCommand cmdDegreeMinute;
    private CustomFormCommand cmdDegreeMinuteSecond;
    
    public LocationInputForm(String title, PrimaryWidget lastWidget, int locationFormat, Datum datum) {
        super(title, lastWidget);
        this.datum = datum;
        maskedTextBox = new LocationTextBox(locationFormat, datum);
        append(maskedTextBox);
        // Command ids start at 100 and rise by one per command, giving 100 to 103.
        int cidx = 100;
        
		cmdSelect = new CustomFormCommand("Next", 0, cidx++);
        cmdDegree = new CustomFormCommand("DD", 2, cidx++);
        cmdDegreeMinute = new CustomFormCommand("DMM", 2, cidx++);
        cmdDegreeMinuteSecond = new CustomFormCommand("DMS", 2, cidx++);

        addCommand(cmdSelect);
        addCommand(cmdDegree);
        addCommand(cmdDegreeMinute);
        addCommand(cmdDegreeMinuteSecond);
        setCommandListener(this);
    }

    public void setLocation(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        maskedTextBox.setWGS84Location(lat, lon);
    }

    public GeodeticCoordinate getPosition(boolean postValidation) {
        return maskedTextBox.getPosition(postValidation);
    }

    public void setCallBack(CustomFormListener parent, CustomFormCommand callBackCommand) {
        this.parent = parent;
        this.callBackCommand = callBackCommand;
    }


    @Override
    public void commandAction(CustomFormCommand cmd, CustomForm displayable) {
        try {
			// Parse before any state changes, so a bad entry aborts the command with an alert and
			// keeps the current box.
			setLocation(maskedTextBox.getPosition(true).getLatitude(), maskedTextBox.getPosition(true).getLongitude());
		} catch (IllegalArgumentException e) {
			Application.getApplicationContainer().alert("Invalid Format", e.getMessage());
			return;
		}    	
    	changed |= this.isChanged();
        setLocation(maskedTextBox.getPosition(true).getLatitude(), maskedTextBox.getPosition(true).getLongitude());
        // Rebuild the text box in the chosen format (0 = DD, 1 = DMM, 2 = DMS)
        if (cmd == this.cmdDegree) {
            maskedTextBox = new LocationTextBox(0, datum);
        	} else if (cmd == this.cmdDegreeMinute) {
            maskedTextBox = new LocationTextBox(1, datum);
        	} else if (cmd == this.cmdDegreeMinuteSecond) {
            maskedTextBox = new LocationTextBox(2, datum);
        	}    	
        	
            else if (cmd == cmdSelect) {
                    // Next skips the rebuild, and parent must already have been set through
                    // setCallBack.
                    parent.commandAction(callBackCommand, this);
                    return;
            }
            // Load the stored coordinates into the box before it is shown; for a command not
            // matched above, the same box is appended again.
            setLocation(lat, lon);
            
            removeAllWidgets();
            append(maskedTextBox);
            Application.repaint();

        }
	
	@Override
	public boolean widgetKeyRepeated(int keyCode) {
		return widgetKeyPressed(keyCode);
	}
	
	@Override
	public void back() {
		changed |= this.isChanged();
    	if (!changed) {
            Application.setWidget(back);
    	} else {
    		// This form is the confirmation listener, so confirmAction receives the answer and
    		// only a yes leaves the screen.
    		Application.getApplicationContainer().confirm("Discard Changes?", "Your changes have not been saved.\nDo you wish to discard changes?", this, "discard");    		
    	}
	}

	@Override
	public void confirmAction(boolean success, String confirmationName) {
		if (success) {
			Application.setWidget(back);
		}
	}

}
