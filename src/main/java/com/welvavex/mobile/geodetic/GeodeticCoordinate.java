package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.gps.legacy.LightweightPosition;

import java.math.BigDecimal;

/**
 * GeodeticCoordinate.java Specifies a Geodetic coordinate in latitude and
 * longitude.
 * 
 */
public class GeodeticCoordinate {

	// Format Masks

	/** location format decimal degrees */
	public static final int LOCATION_FORMAT_DD = 0;

	/** location format degrees and decimal mins */
	public static final int LOCATION_FORMAT_DMM = 1;

	/** location format degrees, mins, and seconds */
	public static final int LOCATION_FORMAT_DMS = 2;

	/** location format UTM */
	public static final int LOCATION_FORMAT_UTM = 3;

	/** Locked field type: cannot be changed */
	public static final int TYPE_LOCKED = 0;

	/** Integer field type */
	public static final int TYPE_INT = 1;

	/** Character field type */
	public static final int TYPE_CHAR = 2;

	/** Hemisphere field type : N or S */
	public static final int TYPE_HEM_LAT = 4;

	/** Hemisphere field type : E or W : */
	public static final int TYPE_HEM_LON = 5;

	/** Grid field type : N[orthing], distance in meters */
	public static final int TYPE_GRID_NORTH = 6;

	/** Grid field type : E[asting], distance in meters */
	public static final int TYPE_GRID_EAST = 7;

	/** Field type masks for each location format */
	public static int[][] LOCATION_FORMAT_MASKS;

	/** Latitude value */
	protected double latitude = 0.0;
	/** Longitude value */
	protected double longitude = 0.0;
	/** Altitude value (in meters) */
	protected int altitude = 0;

	/**
	 * Constructs a lat/long coordinate with an unknown altitude set at 0
	 */
	public GeodeticCoordinate() {
		// Use default initialized values
	}

	/**
	 * Constructs a lat/long geodetic with a latitude and logitude passed in.
	 * 
	 * @param lat
	 *        Latitude in decimal degrees (non-dms) coordinate
	 * @param lng
	 *        Longitude in decimal degrees (non-dms) coordinate
	 */
	public GeodeticCoordinate(final double lat, final double lng) {
		this();
		this.latitude = lat;
		this.longitude = lng;
	}

	/**
	 * Contstructs a lat/log geodetic coordinate with an altitude args are
	 * provided as decimal degrees (non-dms) and meters for altitude.
	 * 
	 * @param lat
	 *        Latitude
	 * @param lng
	 *        Longitude
	 * @param alt
	 *        Altitude in meters
	 */
	public GeodeticCoordinate(final double lat, final double lng, final int alt) {
		this(lat, lng);
		this.altitude = alt;
	}

	/**
	 * Gets the specified altitude in meters.
	 * 
	 * @return the altitude
	 */
	public int getAltitude() {
		return this.altitude;
	}

	/**
	 * Sets the specified altitude in meters.
	 * 
	 * @param anAltitude
	 *        the altitude to set
	 */
	public void setAltitude(final int anAltitude) {
		this.altitude = anAltitude;
	}

	/**
	 * Gets the latitude in decimal degrees (non-dms).
	 * 
	 * @return the latitude
	 */
	public double getLatitude() {
		return this.latitude;
	}

	/**
	 * Sets the latitude using decimal degrees (non-dms).
	 * 
	 * @param aLatitude
	 *        the latitude to set
	 */
	public void setLatitude(final double aLatitude) {
		this.latitude = aLatitude;
	}

	/**
	 * Gets the longitude in decimal degrees (non-dms).
	 * 
	 * @return the longitude
	 */
	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Sets the longitude using decimal degrees (non-dms).
	 * 
	 * @param aLongitude
	 *        the longitude to set
	 */
	public void setLongitude(final double aLongitude) {
		this.longitude = aLongitude;
	}

	/**
	 * Sets the logitude using an integer sub-minute value.
	 * 
	 * @param lonSubMin
	 *        longitude in sub-minute units (6000000 per degree of longitude)
	 */
	public void setLongitude(final int lonSubMin) {
		// Sub-minute units are 6,000,000 per degree, i.e. 100,000 per minute, so 3,000,000 gives
		// 0.5°.
		setLongitude(lonSubMin / 6000000.0);
	}

	/**
	 * Sets the lattitude using an integer sub-minute value.
	 * 
	 * @param latSubMin
	 *        latitude in sub-minute units (6000000 per degree of latitude)
	 */
	public void setLatitude(final int latSubMin) {
		setLatitude(latSubMin / 6000000.0);
	}

	/**
	 * Gets the latitude in sub-minute units (6000000 per degree)
	 * 
	 * @return Latitude
	 */
	public int getLatSubMin() {
		// The int cast truncates toward zero, e.g. 45.1234567° becomes 270,740,740. ±180° is
		// ±1,080,000,000, within int range.
		return (int) (getLatitude() * 6000000);
	}

	/**
	 * Gets the longitude in sub-minute units (6000000 per degree)
	 * 
	 * @return Longitude
	 */
	public int getLonSubMin() {
		return (int) (getLongitude() * 6000000);
	}

	/**
	 * Formats the coordinate as a string using the specified system format and
	 * the specified datum.
	 * 
	 * @param locationFormat
	 *        Location format specified (e.g. decimal degree, DMS, etc).
	 * @param currentDatum
	 *        Datum to use (e.g. NAD27)
	 * @param separator
	 *        separator between lat and long location values
	 * @return the coordinate as a string
	 */
	public String formatLocation(final int locationFormat,
	        final Datum currentDatum, final String separator) {
		String locationString;

		// Every format, UTM included, first shifts this coordinate from WGS84, so it is taken to
		// be stored in WGS84.
		if (locationFormat == LOCATION_FORMAT_UTM) {
			GeodeticCoordinate shiftedFix = Datum.shiftDatums(Datum.WGS84,
			        currentDatum, this);
			// UTM always uses a "," separator, whatever is passed in.
			locationString = GeodeticUtil.geodeticToUTM(shiftedFix.getLatitude(), shiftedFix.getLongitude(),
			        currentDatum).formatUTMCoordinate(",");
		} else {
			GeodeticCoordinate shiftedFix = Datum.shiftDatums(Datum.WGS84,
			        currentDatum, this);

			locationString = shiftedFix.formatLocation(locationFormat,
			        separator);
		}

		return locationString;
	}

	/**
	 * Formats the coordinate as a string using the specified system format. Use
	 * formatLocation(int, Datum, String) to format UTM coordinates.
	 * 
	 * @param locationFormat
	 *        Location format specified (e.g. decimal degree, DMS, etc).
	 * @param seperator
	 *        separator to use between lat and long values.
	 * 
	 * @return the coordinate as a string
	 */
	public String formatLocation(final int locationFormat,
	        final String seperator) {
		String formattedString = "";
		if (locationFormat == LOCATION_FORMAT_DD) {
			// Zero latitude prints N but zero longitude prints W, since the tests are >= and >.
			// Both values print unsigned after the hemisphere letter.
			formattedString += (latitude >= 0.0) ? "N" : "S";
			formattedString += " ";
			formattedString += formatDouble(Math.abs(latitude), 2, 5);
			formattedString += seperator;
			formattedString += (longitude > 0.0) ? "E" : "W";
			formattedString += " ";
			formattedString += formatDouble(Math.abs(longitude), 3, 5);

		} else if (locationFormat == LOCATION_FORMAT_DMM) {
			// lat
			formattedString += (latitude >= 0.0) ? "N" : "S";
			formattedString += " ";

			double workingVal = Math.abs(latitude);
			formattedString += formatDouble(workingVal, 2, 0); // result
									// format:
									// ##
			formattedString += " ";

			// The int cast strips the whole degrees, leaving the fraction to become minutes, e.g.
			// 45.5° gives 45 then 30 minutes.
			workingVal -= (int) workingVal;
			workingVal *= 60.0;
			formattedString += formatDouble(workingVal, 2, 3); // result format:
									   // ##.###

			formattedString += seperator;

			// long
			formattedString += (longitude > 0.0) ? "E" : "W";
			formattedString += " ";

			workingVal = Math.abs(longitude);
			formattedString += formatDouble(workingVal, 3, 0); // result
									// format:
									// ###
			formattedString += " ";

			workingVal -= (int) workingVal;
			workingVal *= 60.0;
			formattedString += formatDouble(workingVal, 2, 3); // result format:
									   // ##.###

		} else if (locationFormat == LOCATION_FORMAT_DMS) {
			// lat
			formattedString += (latitude >= 0.0) ? "N" : "S";
			formattedString += " ";

			double workingVal = Math.abs(latitude);
			formattedString += formatDouble(workingVal, 2, 0); // result
									// format:
									// ##
			formattedString += " ";

			workingVal -= (int) workingVal;
			workingVal *= 60.0;

			formattedString += formatDouble(workingVal, 2, 0); // result format:
									   // ##
			formattedString += " ";

			// Same step again: the fraction of a minute becomes seconds, e.g. 30.25 minutes gives
			// 30 then 15 seconds.
			workingVal -= (int) workingVal;
			workingVal *= 60.0;
			formattedString += formatDouble(workingVal, 2, 2); // result format:
									   // ##.##

			formattedString += seperator;

			// long
			formattedString += (longitude > 0.0) ? "E" : "W";
			formattedString += " ";

			workingVal = Math.abs(longitude);
			formattedString += formatDouble(workingVal, 3, 0); // result
									// format:
									// ###
			formattedString += " ";

			workingVal -= (int) workingVal;
			workingVal *= 60.0;
			formattedString += formatDouble(workingVal, 2, 0); // result format:
									   // ##
			formattedString += " ";

			workingVal -= (int) workingVal;
			workingVal *= 60.0;
			formattedString += formatDouble(workingVal, 2, 2); // result format:
									   // ##.##
		}

		return formattedString;

	}

	/**
	 * Formats a double value into a string based on specified number of digits
	 * before and after the decimal point
	 * 
	 * @param value
	 *        Double value to format into a string
	 * @param placesBefore
	 *        Number of places before the decimal point (e.g. 2 would force both
	 *        digits "00" before the decimal)
	 * @param placesAfter
	 *        Number of places after the decimal point
	 * 
	 * @return Formatted value as a String
	 */
	public String formatDouble(final double value, final int placesBefore,
	        final int placesAfter) {
		String formattedString;
		int stringTruncLength;
		int strLengthAfter;
		int decPt;

		// Digits are truncated, never rounded, and placesBefore only pads with leading zeros; a
		// longer integer part is kept. E.g. (5.25, 2, 3) gives "05.250", (1.23456, 1, 2) gives
		// "1.23" and (5.25, 2, 0) gives "05".
		formattedString = BigDecimal.valueOf(value).toPlainString();

		decPt = formattedString.indexOf('.');
		strLengthAfter = formattedString.length() - decPt - 1;

		// Per the return value, pad or truncate as needed
		if (strLengthAfter > placesAfter) {
			// truncate, dropping the decimal point too when no places follow it
			stringTruncLength = decPt + placesAfter + (placesAfter > 0 ? 1 : 0);
			formattedString = formattedString.substring(0,
			        stringTruncLength);
		} else {
			while (strLengthAfter < placesAfter) {
				formattedString += "0";
				strLengthAfter++;
			}
		}

		while (decPt < placesBefore) {
			formattedString = "0" + formattedString;
			decPt++;
		}

		return formattedString;

	}

	/**
	 * Given a location string, initialize the coordinate object with the
	 * converted value. GeodeticCoordinate object is expected to have already
	 * been created and its location seht to a known location. If an error
	 * occurs, keeps original value.
	 * 
	 * @param locationString
	 *        String containing the coordinate information
	 * @param locationFormat
	 *        DD=decimal degrees; DMM=degrees decimal minutes;
	 *        DMS=degrees,minutes,seconds
	 * @param validateValue
	 *        if TRUE, will validate value.<br>
	 *        FALSE will disable validation.<br>
	 *        NOTE: locations should be validated whenever possible.
	 */
	// This function assumes no missing spaces, i.e., location is properly
	// formatted.
	// Character array assumes the same length, as seperator assumed to be
	// single char (or will be used as such)
	public void setLocationFromString(final String locationString,
	        final int locationFormat, final boolean validateValue) {
		// Longitude direction default to be a positive East
		double newLatitude;
		double newLongitude;
		double nsDirection = 1.0;
		double latDeg = 0;
		double latMin = 0.0;
		double latSec = 0.0;

		double ewDirection = 1.0;
		double longDeg = 0;
		double longMin = 0.0;
		double longSec = 0.0;

		// Set our offsets based on the passed in format
		switch (locationFormat) {
		case LOCATION_FORMAT_DD:
			// nsDirection
			if (locationString.substring(0, 1).toLowerCase().equals("n")) {
				nsDirection = 1.0;
			} else {
				nsDirection = -1.0;
			}

			// Degrees
			latDeg = Double.parseDouble(locationString.substring(2, 10));

			// ewDirection
			if (locationString.substring(11, 12).toLowerCase().equals("e")) {
				ewDirection = 1.0;
			} else {
				ewDirection = -1.0;
			}

			// Degrees
			longDeg = Double.parseDouble(locationString.substring(13, 22));

			break;
		case LOCATION_FORMAT_DMM:

			// nsDirection
			if (locationString.substring(0, 1).toLowerCase().equals("n")) {
				nsDirection = 1.0;
			} else {
				nsDirection = -1.0;
			}

			// Degrees
			latDeg = Double.parseDouble(locationString.substring(2, 4));

			// Minutes
			latMin = Double.parseDouble(locationString.substring(5, 11));

			// ewDirection
			if (locationString.substring(12, 13).toLowerCase().equals("e")) {
				ewDirection = 1.0;
			} else {
				ewDirection = -1.0;
			}

			// Degrees
			longDeg = Double.parseDouble(locationString.substring(14, 17));

			// Minutes
			longMin = Double.parseDouble(locationString.substring(18, 24));

			break;
		case LOCATION_FORMAT_DMS:
			// nsDirection
			if (locationString.substring(0, 1).toLowerCase().equals("n")) {
				nsDirection = 1.0;
			} else {
				nsDirection = -1.0;
			}

			// Degrees
			latDeg = Double.parseDouble(locationString.substring(2, 4));

			// Minutes
			latMin = Double.parseDouble(locationString.substring(5, 7));

			// Seconds
			latSec = Double.parseDouble(locationString.substring(8, 13));

			// ewDirection
			if (locationString.substring(14, 15).toLowerCase().equals("e")) {
				ewDirection = 1.0;
			} else {
				ewDirection = -1.0;
			}

			// Degrees
			longDeg = Double.parseDouble(locationString.substring(16, 19));

			// Minutes
			longMin = Double.parseDouble(locationString.substring(20, 22));

			// Seconds
			longSec = Double.parseDouble(locationString.substring(23, 28));

			break;
		default:
			// An unknown format parses nothing, so the location becomes 0, 0, which passes
			// validation.
			break;
		}

		// The sign applies to the whole sum, e.g. S 45 30 15.25 gives −(45 + 0.5 + 0.004236) ≈
		// −45.504236.
		newLatitude = (nsDirection * ((latDeg) + (latMin / 60.0) + (latSec / 3600.0)));
		newLongitude = (ewDirection * ((longDeg) + (longMin / 60.0) + (longSec / 3600.0)));

		// Validate the homemade coordinate if requested
		if (validateValue && ((newLatitude < -90) || (newLatitude > 90.0))) {
			throw new IllegalArgumentException(
			        "Latitude must be between -90 and 90");
		}

		if (validateValue && ((newLongitude < -180.0) || (newLongitude > 180.0))) {
			throw new IllegalArgumentException(
					"Longitude must be between -180 and 180");
		}

		// Save our new coordinate
		latitude = newLatitude;
		longitude = newLongitude;
	}

	/**
	 * Converts the Geodetic coordinate into a lightweight position.
	 * 
	 * @return New lightweight position
	 */
	public LightweightPosition ToLightweightPosition() {
		// Same 6,000,000-per-degree units as getLatSubMin, truncated toward zero, but held as
		// long. Altitude passes through in meters.
		return new LightweightPosition((long) (this.latitude * 6000000), (long) (this.longitude * 6000000),
		        this.altitude);
	}

	/**
	 * Returns a string representation of this GeodeticCoordinate.
	 * 
	 * @return a string representation of this GeodeticCoordinate.
	 */
	@Override
	public String toString() {
		return new StringBuffer().append("lat:").append(this.latitude)
		        .append(" long: ").append(this.longitude).toString();
	}
}
