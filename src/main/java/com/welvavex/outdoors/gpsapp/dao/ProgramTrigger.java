package com.welvavex.outdoors.gpsapp.dao;

/**
 * One step of an interval program: a new lap starts once the current lap reaches the value,
 * a distance in meters (type 0) or a time in seconds (type 1).
 */
public class ProgramTrigger {

    /** trigger on the lap distance, in meters */
    public static final int TYPE_DISTANCE = 0;

    /** trigger on the lap time, in seconds */
    public static final int TYPE_TIME = 1;

    /** -1 until the trigger is stored */
    private int id = -1;
    private int triggerType;
    private int triggerValue;

    /**
     * @param triggerType {@link #TYPE_DISTANCE} or {@link #TYPE_TIME}
     * @param triggerValue meters or seconds
     */
    public ProgramTrigger(int triggerType, int triggerValue) {
        this.triggerType = triggerType;
        this.triggerValue = triggerValue;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getTriggerValue() {
        return triggerValue;
    }

    public void setTriggerValue(int triggerValue) {
        this.triggerValue = triggerValue;
    }
}
