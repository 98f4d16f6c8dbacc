package com.welvavex.outdoors.gpsapp.tracking;

/**
 * Interface which must be implemented to be notified of changes in a recorder.
 */
public interface RecordingListener {

    /** Notifies listener of a recording update. */
    public void recordingUpdate();

    /** Notifies listener of a lap change while recording. */
    public void lapUpdate();

    /** Notifies listener when GPS lost. */
    public void gpsLostUpdate();

    /** Notifies listener when GPS found. */
    public void gpsFoundUpdate();

}
