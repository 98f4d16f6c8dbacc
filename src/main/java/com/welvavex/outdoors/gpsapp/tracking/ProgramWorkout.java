/*
 * Defines four built-in interval programs as lists of distance or time triggers and steps a
 * running workout through its own trigger list. A workout is built from a name and a trigger
 * vector, often taken from getPredefinedTriggers. checkProgramStatus is then polled with the
 * active trip. Each time the active trigger's threshold is met, the call returns true and advances
 * to the next trigger, wrapping around so that the list repeats in a cycle.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.dao.ProgramTrigger;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;
import java.util.Vector;

public class ProgramWorkout {

    public static final int PROGRAM_MILE_SPLIT = 1;
    public static final int PROGRAM_KM_SPLIT = 2;
    public static final int PROGRAM_81_SPLIT = 3;
    public static final int PROGRAM_51_SPLIT = 4;
    
    /**
     * Display names keyed by program id, resolved from resources once when the class loads. An
     * unknown id yields null.
     */
    private static Hashtable programNames;
    static {
        programNames = new Hashtable(4);
        programNames.put(new Integer(PROGRAM_MILE_SPLIT), ResourceManager.getString("mileSplits"));
        programNames.put(new Integer(PROGRAM_KM_SPLIT), ResourceManager.getString("kmSplits"));
        programNames.put(new Integer(PROGRAM_81_SPLIT), ResourceManager.getString("eightMinOneMin"));
        programNames.put(new Integer(PROGRAM_51_SPLIT), ResourceManager.getString("fiveMinOneMin"));
    }

    
    private int id = -1;
    private String name;
    private Vector currentTriggers;
    private ProgramTrigger currentTrigger;
    
    public ProgramWorkout(String n, Vector triggers) {
        name = n;
        currentTriggers = triggers;
    }
    
    public static String getProgramName(int id) {
        return (String) programNames.get(new Integer(id));
    }

    /**
     * An unrecognised id returns an empty vector. A workout built from it cannot run, because
     * checkProgramStatus reads element 0.
     */
    public static Vector getPredefinedTriggers(int programId) {
        Vector triggers = new Vector();
        ProgramTrigger trigger1;
        ProgramTrigger trigger2;
        // Trigger type 0 is distance, 1 is time
        switch (programId) {
        case PROGRAM_MILE_SPLIT:
            // The values 1609 and 1000 are a mile and a kilometre in metres. Time triggers use
            // seconds, so 300, 480 and 60 are the five, eight and one minute intervals.
            trigger1 = new ProgramTrigger(0, 1609);
            triggers.addElement(trigger1);
            break;

        case PROGRAM_KM_SPLIT:
            trigger1 = new ProgramTrigger(0, 1000);
            triggers.addElement(trigger1);
            break;

        case PROGRAM_51_SPLIT:
            trigger1 = new ProgramTrigger(1, 300);
            trigger2 = new ProgramTrigger(1, 60);
            triggers.addElement(trigger1);
            triggers.addElement(trigger2);
            break;
            
        case PROGRAM_81_SPLIT:
            trigger1 = new ProgramTrigger(1, 480);
            trigger2 = new ProgramTrigger(1, 60);
            triggers.addElement(trigger1);
            triggers.addElement(trigger2);
            break;
        }
        
        return triggers;
    }

    public int getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public Vector getTriggers() {
        return currentTriggers;
    }
    
    public void setId(int i) {
        id = i;
    }
    
    public void setName(String n) {
        name = n;
    }
    
    public boolean checkProgramStatus(Trip trip) {
        boolean triggered = false;
        double currentProgramValue = 0;
        
        // The first call starts the program on the first trigger of the list.
        if (currentTrigger == null) {
            currentTrigger = (ProgramTrigger) currentTriggers.elementAt(0);
        }
        
        // A type other than 0 or 1 leaves the value at 0, so such a trigger fires only when its
        // threshold is 0 or less.
        if (currentTrigger.getTriggerType() == 0) {
            currentProgramValue = trip.getCurrentLapDistance();
        } else if (currentTrigger.getTriggerType() == 1) {
            currentProgramValue = trip.getCurrentLapTime();
        }
        
        // In the five-one program, a lap time of 300 fires the first trigger, and the next call
        // compares against 60.
        if (currentProgramValue >= currentTrigger.getTriggerValue()) {
            triggered = true;
        }

        if (triggered) {
            int index = currentTriggers.indexOf(currentTrigger);
            // The index wraps around, so with two triggers index 1 becomes (1+1)%2 = 0 and the
            // cycle restarts.
            index = ++index % currentTriggers.size();
            currentTrigger = (ProgramTrigger) currentTriggers.elementAt(index);
        }
        
        return triggered;
    }
}
