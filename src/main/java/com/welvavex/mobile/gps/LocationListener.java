package com.welvavex.mobile.gps;

/**
 * Receives the position and status events that the active {@link LocationManager} dispatches.
 */
public interface LocationListener {

	/**
	 * Called with each dispatched position; may be {@link GpsFixData#BAD_FIX}.
	 *
	 * @param gpsFixData the new position
	 */
	public void positionChanged(GpsFixData gpsFixData);

	/**
	 * Called when the GPS status changes.
	 *
	 * @param status the new status, one of LocationManager.GPS_*
	 * @param waitingUntil the absolute time the GPS stops waiting, valid for GPS_BAD_WAITING
	 */
	public void gpsStatusChange(int status, long waitingUntil);
}
