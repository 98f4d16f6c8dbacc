package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

/**
 * Follows a trip by distance and time, wherever the recording takes place: the opponent is where
 * the followed trip was after the same recording time, and the race result is how many seconds
 * later (positive, ahead) or earlier (negative, behind) the followed trip had covered the distance
 * recorded so far. The race is over once the followed trip's whole distance is covered.
 * Backwards, the followed trip is run from its end.
 */
public class TripDistanceFollower extends Follower {

    private GpsPosition[] positions;
    /** meters and seconds from the first followed position */
    private double[] distances;
    private int[] times;
    private int finalResult;

    public TripDistanceFollower(Trip trip, ActivityRecorder recorder) {
        super(trip, recorder);
        Vector list = new Vector();
        Vector tracks = trip.getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            Vector trackPositions = ((Track) tracks.elementAt(i)).getPositions();
            for (int j = 0; j < trackPositions.size(); j++) {
                GpsPosition position = (GpsPosition) trackPositions.elementAt(j);
                if (position.hasPositionData()) {
                    list.addElement(position);
                }
            }
        }
        positions = new GpsPosition[list.size()];
        distances = new double[list.size()];
        times = new int[list.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = (GpsPosition) list.elementAt(i);
            distances[i] = positions[i].getDistance() - positions[0].getDistance();
            times[i] = positions[i].getTime() - positions[0].getTime();
        }
    }

    public Object getFollower() {
        return recorder.getCurrentPosition();
    }

    /**
     * @return the followed position reached after the current recording time
     */
    public GpsPosition getOpponentPosition() {
        int time = myTime();
        int found = -1;
        for (int i = 0; i < positions.length && timeAt(i) <= time; i++) {
            found = i;
        }
        opponentPosition = (found == -1) ? null : positionAt(found);
        return opponentPosition;
    }

    public boolean isRaceOver() {
        int last = positions.length - 1;
        if (!isRaceOver && last >= 0 && distanceAt(last) > 0 && myDistance() >= distanceAt(last)) {
            isRaceOver = true;
            finalResult = timeAt(last) - myTime();
        }
        return isRaceOver;
    }

    public int getRaceResult() {
        if (isRaceOver()) {
            return finalResult;
        }
        double distance = myDistance();
        for (int i = 0; i < positions.length; i++) {
            if (distanceAt(i) >= distance) {
                double time = timeAt(i);
                if (i > 0 && distanceAt(i) > distanceAt(i - 1)) {
                    // interpolate between the two positions around the distance
                    double part = (distance - distanceAt(i - 1)) / (distanceAt(i) - distanceAt(i - 1));
                    time = timeAt(i - 1) + part * (timeAt(i) - timeAt(i - 1));
                }
                return (int) Math.round(time) - myTime();
            }
        }
        return 0;
    }

    public void newPosition() {
    }

    /**
     * Sets the trip field of the distance left to the end of the followed trip.
     */
    public void updateFields() {
        if (positions.length > 0) {
            double left = Math.max(0, distanceAt(positions.length - 1) - myDistance());
            TripFieldManager.getFieldById(TripFieldManager.DIST_TO_END_ID).setValue(
                    new UnitFormatter().getDisplayDistanceValue(left));
        }
    }

    /**
     * A distance race always starts at the start.
     */
    public void followNearest(boolean follow) {
    }

    private double distanceAt(int i) {
        int last = positions.length - 1;
        return followBackwards ? distances[last] - distances[last - i] : distances[i];
    }

    private int timeAt(int i) {
        int last = positions.length - 1;
        return followBackwards ? times[last] - times[last - i] : times[i];
    }

    private GpsPosition positionAt(int i) {
        return followBackwards ? positions[positions.length - 1 - i] : positions[i];
    }

    private int myTime() {
        return recorder.getCurrentTrip().getTotalTime();
    }

    private double myDistance() {
        return recorder.getCurrentTrip().getTotalDistance();
    }
}
