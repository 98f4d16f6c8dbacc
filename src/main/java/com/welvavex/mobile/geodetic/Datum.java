package com.welvavex.mobile.geodetic;

/**
 * Datum.java
 * 
 * Contains the name, radius, and ellipsoid data for a datum.
 */
public class Datum {
	/** This specifies a datum of WGS84. */
	public static final Datum WGS84 = new Datum(
	        "WGS84", /* Name */
	        6.378137E06, /* Equatorial Radius 	(m) */
	        298.257223563, /* 1/Flattening */
	        0.00669437999013, /* Eccentricity Squared */
	        0.00673949674227, /* Eccentricity Prime Squared */
	        0.0, /* Delta a */
	        0.0, /* Delta f */
	        111132.952547919, /* A' : Meridonial Arclength coefficient */
	        -32009.686873, /* F' : Meridonial Arclength coefficient */
	        -134.660906, /* G' : Meridonial Arclength coefficient */
	        6.364902166302451E06, /* R0' : Equivalent Maridonial Radius */
	        0.00502284937263, /* j1' Transverse Mercator coefficient */
	        2.96075922849e-05, /* j2' Transverse Mercator coefficient */
	        0.0, /* Delta Tx to WGS84 (m) */
	        0.0, /* Delta Ty to WGS84 (m) */
	        0.0 /* Delta Tz to WGS84 (m) */
	        );

	/** This specifies a datum of NAD27. */
	public static final Datum NAD27 = new Datum(
	        "NAD27", /* Name */
	        6.3782064E06, /* Equatorial Radius */
	        294.9786982, /* 1/Flattening */
	        0.0067686579976, /* Eccentricity Squared */
	        0.00681478494623, /* Eccentricity Prime Squared */
	        -69.4, /* Delta a to WGS84 */
	        -3.7264639e-05, /* Delta f to WGS84 */
	        111132.089366339, /* A' : Meridonial Arclength coefficient */
	        -32365.050851, /* F' : Meridonial Arclength coefficient */
	        -137.67497, /* G' : Meridonial Arclength coefficient */
	        6.364852729437174E06, /* R0' : Equivalent Maridonial Radius */
	        0.00507860352832, /* j1' Transverse Mercator coefficient */
	        3.02705212218e-05, /* j2' Transverse Mercator coefficient */
	        -8.0, /* Delta Tx to WGS84 (m)
						 * 	[WGS84 - NAD27] */
	        160.0, /* Delta Ty to WGS84 (m)
						 * 	[WGS84 - NAD27] */
	        176.0 /* Delta Tz to WGS84 (m)
					 * 	[WGS84 - NAD27] */
	        );

	/** Name of the datum, e.g. "NAD27", "WGS84" */
	private String name;

	/** Radius */
	private double a; // Radius in meters

	/** Flattening reciprocal. */
	private double finv;

	/** Eccentricity squared */
	private double e2;

	/** Eccentricity prime, squared */
	private double eprime2;

	/**
	 * Datum delta a (radius will be local's a + deltaa WGS84 datum relative to
	 * local datum
	 */
	private double deltaa;

	/**
	 * Datum delta f (flattening reciprocal will be local's flattening + deltaf /
	 * WGS84 datum relative to local datum
	 */
	private double deltaf;

	// TRANSVERSE MERCATOR PROJECTION PARAMETERS
	/** Meridional Arclength A' */
	private double aprime;

	/** Meridional Arclength F' */
	private double fprime;

	/** Meridional Arclength G' */
	private double gprime;

	/** Meridional Radius R0' */

	private double r0;

	/** Transverse Mercator Projection j1' */
	private double j1prime;

	/** Transverse Mercator Projection j2' */
	private double j2prime;

	// Datum offsets relative to WGS84
	/** Datum deltaX relative to WGS84 */
	private double deltaX;

	/** Datum deltaY relative to WGS84 */
	private double deltaY;

	/** Datum deltaZ relative to WGS84 */
	private double deltaZ;

	/**
	 * Gets the name of the datum.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Constructor for a datum based on it's radius and flattening reciprocal
	 * value
	 * 
	 * @param aName
	 *        Name of the datum
	 * @param a
	 *        Earth's radius (meters)
	 * @param rf
	 *        Earth's reciprocal flattening
	 * @param e
	 *        Earth's eccentricity squared
	 * @param ep
	 *        Earth's eccentricity prime, squared
	 * @param aa
	 *        Delta a
	 * @param deltaf2
	 *        Delta flattening
	 * @param aprime2
	 *        Transverse mercator projection's coefficient A'
	 * @param fprime2
	 *        Transverse mercator projection's coefficient F'
	 * @param gprime2
	 *        Transverse mercator projection's coefficient G'
	 * @param r02
	 *        Transverse mercator projection's coefficient R0'
	 * @param j1prime2
	 *        Transverse mercator projection's coefficient j1'
	 * @param j2prime2
	 *        Transverse mercator projection's coefficient j2'
	 * @param deltaX2
	 *        Datum shift (meters) to WGS84 datum
	 * @param deltaY2
	 *        Datum shift (meters) to WGS84 datum
	 * @param deltaZ2
	 *        Datum shift (meters) to WGS84 datum
	 */
	public Datum(final String aName, final double a, final double rf, final double e, final double ep,
	        final double aa, final double deltaf2, final double aprime2, final double fprime2,
	        final double gprime2, final double r02, final double j1prime2, final double j2prime2,
	        final double deltaX2, final double deltaY2, final double deltaZ2) {
		// Values are stored exactly as given and nothing is derived or cross-checked, so e2,
		// eprime2 and the projection coefficients must already agree with a and rf. For WGS84, f =
		// 1/298.257223563 gives e2 = 2f − f² ≈ 0.00669438 and eprime2 = e2 / (1 − e2) ≈
		// 0.00673950.
		this.name = aName;
		this.a = a;
		this.finv = rf;
		this.e2 = e;
		this.eprime2 = ep;
		this.deltaa = aa;
		this.deltaf = deltaf2;
		this.aprime = aprime2;
		this.fprime = fprime2;
		this.gprime = gprime2;
		this.r0 = r02;
		this.j1prime = j1prime2;
		this.j2prime = j2prime2;
		this.deltaX = deltaX2;
		this.deltaY = deltaY2;
		this.deltaZ = deltaZ2;
	}

	/**
	 * Returns the a-value (or radius of semi-major axis of ellipsoid) for this Datum
	 * 
	 * @return a a-value radius of ellipsoid
	 */
	public double getA() {
		return this.a;
	}

	/**
	 * Returns the A' coefficient for the Meridional Arclength formula for this
	 * Datum
	 * 
	 * @return aprime the aprime value
	 */
	public double getAprime() {
		return this.aprime;
	}

	/**
	 * Returns the "delta a" (or delta radius of semi-major axis of ellipsoid where
	 * reference-Datum' 'a' (semi-major axis of ellipsoid for WGS84 ) = "this"-Datum'
	 * 'a' + "delta a"
	 * 
	 * @return deltaa the delta a value
	 */
	public double getDeltaa() {
		return this.deltaa;
	}

	/**
	 * Returns the delta f (or delta flatening of ellipsoid for this Datum
	 * 
	 * @return deltaf the delta f value
	 */
	public double getDeltaf() {
		return this.deltaf;
	}

	/**
	 * Returns E-squared value for this Datum
	 * 
	 * @return e2 the e2 value
	 */
	public double getE2() {
		return this.e2;
	}

	/**
	 * Returns E-prime-squared value for this Datum
	 * 
	 * @return eprime2 the eprime2 value
	 */
	public double getEprime2() {
		return this.eprime2;
	}

	/**
	 * Returns value of the inverse flattening for this Datum. NOTE: The inverse
	 * flattening is actually 1/f, the reciprocal of flattening.
	 * 
	 * @return finv the finv value
	 */
	public double getFinv() {
		return this.finv;
	}

	/**
	 * Returns the F' coefficient for the Meridional Arclength formula
	 * 
	 * @return fprime the fprime value
	 */
	public double getFprime() {
		return this.fprime;
	}

	/**
	 * Returns the G' coefficient for the Meridional Arclength formula
	 * 
	 * @return gprime the gprime value
	 */
	public double getGprime() {
		return this.gprime;
	}

	/**
	 * Returns the j1' Transverse Mercator coefficient
	 * 
	 * @return j1prime the j1prime value
	 */
	public double getJ1prime() {
		return this.j1prime;
	}

	/**
	 * Returns the j2' Transverse Mercator coefficient
	 * 
	 * @return j2prime the j2prime value
	 */
	public double getJ2prime() {
		return this.j2prime;
	}

	/**
	 * Returns the R0' -coefficient for the Meridional Arclength formula
	 * 
	 * @return r0 the r0 value
	 */
	public double getR0() {
		return this.r0;
	}

	/**
	 * It shifts Lat/Long from one Datum to other.
	 * 
	 * @param fromDatum
	 *        first Datum
	 * @param toDatum
	 *        second Datum
	 * @param coord
	 *        Geodetic Coordinate
	 * 
	 * @return coordinate at the other datum
	 */
	public static GeodeticCoordinate shiftDatums(final Datum fromDatum, final Datum toDatum,
	        final GeodeticCoordinate coord) {
		GeodeticCoordinate shiftedCoord;

		// Datums are compared by reference, so the same instance must be passed for this shortcut.
		// It returns the input object itself, not a copy, so changing the result also changes
		// coord.
		if (fromDatum == toDatum) {
			shiftedCoord = coord;
		} else {
			double shiftedAltitude = coord.getAltitude();
			Datum altDatum;
			// The ellipsoid, deltas and offsets always come from the datum that is not WGS84. When
			// neither datum is WGS84, fromDatum's values are used and the deltas are added, as in
			// the branch toward WGS84.
			if (fromDatum == Datum.WGS84) {
				altDatum = toDatum;
			} else {
				altDatum = fromDatum;
			}

			// Change decimal degrees to radians
			final double degToRad = 0.017453292519943295;
			final double radToDeg = 57.29577951308232;
			// Input latitude and longitude are decimal degrees, and the trigonometry below needs
			// radians.
			final double latRad = coord.getLatitude() * degToRad;
			final double longRad = coord.getLongitude() * degToRad;

			// Get Datums attributes
			final double a = altDatum.getA();
			final double e2 = altDatum.getE2();
			final double finv = altDatum.getFinv();
			final double daDatum = altDatum.getDeltaa();
			final double dfDatum = altDatum.getDeltaf();
			// Dividing by the reciprocal flattening multiplies delta a by f. For NAD27, −69.4 /
			// 294.9786982 ≈ −0.2353 m. With a · delta f ≈ 6378206.4 · −3.7264639e-05 ≈ −237.68 m,
			// daffda comes to about −237.92 m.
			final double daData = daDatum / finv;
			final double daffda = a * dfDatum + daData;
			final double dXDat = altDatum.deltaX;
			final double dYDat = altDatum.deltaY;
			final double dZDat = altDatum.deltaZ;

			// calculate intermediate values for shift
			// obtain sin and cos for latitude and longitude
			final double sinlatc = Math.sin(latRad);
			final double coslatc = Math.cos(latRad);
			final double sinlongc = Math.sin(longRad);
			final double coslongc = Math.cos(longRad);
			// calculate the meridian and prime vertical radii.
			double nsf = e2 * sinlatc * sinlatc;
			// Two-term series for (1 − e2·sin²φ)^(−1/2): 1 + x/2 + 3x²/8 with x = e2·sin²φ. At the
			// equator x = 0, so nsf = 1, m = a and n = (1 − e2)·a.
			nsf = nsf * (1 + 0.75 * nsf) / 2;
			nsf = 1 + nsf;
			// m is the prime-vertical radius and n the meridian radius, since n uses nsf cubed.
			// Altitude is not added to either denominator.
			final double m = a * nsf;
			final double n = (1 - e2) * m * nsf * nsf;

			// Now calculate Delta's for shifting coordinate
			final double deltaLat = (-(dXDat * sinlatc) * coslongc - (dYDat * sinlatc) * sinlongc
			        + dZDat * coslatc + 2 * sinlatc * coslatc * daffda)
			        / n;
			double deltaLong;
			// At a pole cos(lat) should be zero but the rounded angle leaves a tiny value, so the
			// pole itself takes this branch. It avoids dividing by zero and leaves the longitude
			// unchanged.
			if (Math.abs(coord.getLatitude()) == 90.0) {
				deltaLong = 0.0;
			} else {
				deltaLong = (-dXDat * sinlongc + dYDat * coslongc) / (m * coslatc);
			}
			// Height correction in meters. It includes −delta a, so a datum with zero X/Y/Z
			// offsets still changes height through the ellipsoid difference.
			final double deltaAltea = dXDat * coslatc * coslongc + dYDat * coslatc * sinlongc + dZDat * sinlatc
			        + sinlatc * sinlatc * daffda - daDatum;

			double newLat;
			double newLong;
			// the deltas are computed towards WGS84, so reverse their sign when
			// shifting away from WGS84
			if (fromDatum == Datum.WGS84) { // from WGS84 to Other Datum
				newLat = latRad - deltaLat;
				newLong = longRad - deltaLong;
				// change altitude by subtracting altitude-correction
				shiftedAltitude = shiftedAltitude - deltaAltea;
			} else {
				// from Other-Datum TO WGS84
				newLat = latRad + deltaLat;
				newLong = longRad + deltaLong;
				// change altitude by adding altitude-correction
				shiftedAltitude = shiftedAltitude + deltaAltea;
			}

			newLat = newLat * radToDeg;
			newLong = newLong * radToDeg;
			
			// The int cast drops fractional meters toward zero, e.g. 12.9 becomes 12 and −12.9
			// becomes −12.
			shiftedCoord = new GeodeticCoordinate(newLat, newLong,
			        (int) shiftedAltitude);
		} // not identical Datums for shift
		return shiftedCoord;
	}

	/**
	 * Gets one of the predefined Datum based on the input name.
	 * 
	 * @param name
	 *        name of the datum to get
	 * 
	 * @return NAD27 if the name matches it, otherwise WGS84
	 */
	public static Datum fromName(final String name) {
		// The comparison ignores case. Any other name, including null, gives WGS84 because
		// equalsIgnoreCase(null) is false.
		return NAD27.getName().equalsIgnoreCase(name) ? Datum.NAD27
		        : Datum.WGS84;
	}

}
