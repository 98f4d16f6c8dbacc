/*
 * Declares what a trip-editing screen must offer: dialogs to edit or delete a trip's positions and
 * tracks, to add media to a position, and to create a trip, plus marking a waypoint.
 */
package com.welvavex.mobile.android;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public interface ITripEditActivity {

	public abstract void launchDeletePositionDialog(Trip aTrip, PointOfInterest aPOI);

	public abstract void launchEditPositionDialog(Trip aTrip, PointOfInterest aPOI);

	public abstract void launchEditTrackDialog(Track aTrack);

	public abstract void launchDeleteTrackDialog(Trip aTrip, Track aTrack);

	public abstract void launchAddMediaDialogPositionPrompt(PointOfInterest aPOI);

	public abstract void openCreateTripDialog();

	
	public abstract void markPosition(PointOfInterest aWaypoint);

}
