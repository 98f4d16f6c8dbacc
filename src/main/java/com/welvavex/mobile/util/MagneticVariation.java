package com.welvavex.mobile.util;

import android.hardware.GeomagneticField;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Magnetic declination (the angle from true north to magnetic north) at a place and time, from the
 * platform's world magnetic model.
 */
public class MagneticVariation {

	/**
	 * @param timestamp milliseconds since 1970 (UTC)
	 * @return the year with its elapsed part as a fraction, for example 2011.5 in early July 2011
	 */
	public double computeYear(long timestamp) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(timestamp);
		int year = c.get(Calendar.YEAR);
		long start = startOfYear(year);
		long end = startOfYear(year + 1);
		return year + (double) (timestamp - start) / (end - start);
	}

	/**
	 * @param latitude degrees, north positive
	 * @param longitude degrees, east positive
	 * @param year the year as computeYear gives it
	 * @param altitude metres above sea level
	 * @return the declination in degrees, east of true north positive
	 */
	public double getDeclination(double latitude, double longitude, double year, int altitude) {
		int wholeYear = (int) Math.floor(year);
		long start = startOfYear(wholeYear);
		long time = start + (long) ((year - wholeYear) * (startOfYear(wholeYear + 1) - start));
		GeomagneticField field = new GeomagneticField((float) latitude, (float) longitude, altitude, time);
		return field.getDeclination();
	}

	private static long startOfYear(int year) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, Calendar.JANUARY, 1);
		return c.getTimeInMillis();
	}
}
