package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

/**
 * A filter in the LocationManager's chain. Each filter gets the previous filter's output and
 * returns the fix to pass on: the same fix, a new filtered fix, {@link GpsFixData#BAD_FIX} to
 * mark the data as bad, or {@link GpsFixData#FIX_NOT_UPDATED} to drop the fix silently. Either
 * sentinel ends the chain.
 */
public interface GpsFixFilter {

    /**
     * @param fix the fix to filter
     * @return the filtered fix or one of the sentinels
     */
    public GpsFixData getFilteredFix(GpsFixData fix);

    /**
     * Forgets the history, for instance when tracking restarts.
     */
    public void reset();
}
