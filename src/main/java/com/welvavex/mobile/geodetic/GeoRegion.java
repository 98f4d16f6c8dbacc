package com.welvavex.mobile.geodetic;

/**
 * GeoRegion.java
 * 
 * Storage for a geographical rectangular area designated by two latitudes and two
 * longitudes.
 * 
 * 
 * 
 * WARNING: The GeoRegion is valid as long as a northern latitude is equal or
 * greater the southern latitude and the eastern longitudes is equal or greater
 * than the western longitudes. Please ensure values are valid before
 * constructing a location.
 * 
 */
public class GeoRegion {
	/** Northern most latitude */
	private double northLat;

	/** Southern most latitude */
	private double southLat;

	/** Eastern most longitude */
	private double eastLng;

	/** Western most longtiude */
	private double westLng;

	/**
	 * Constructs a new region with the given boundaries
	 * 
	 * @param northRegionBoundary
	 *        the latitude of the nothern most portion of the region
	 * @param southRegionBoundary
	 *        the latitude of the southern most portion of the region
	 * @param eastRegionBoundary
	 *        the longitude of the eastern most portion of the region
	 * @param westRegionBoundary
	 *        the longtiude of the western most portion of the region
	 */
	public GeoRegion(final double northRegionBoundary, final double southRegionBoundary,
	        final double eastRegionBoundary, final double westRegionBoundary) {
		// Boundaries are stored as given. Nothing checks that north ≥ south or east ≥ west.
		this.northLat = northRegionBoundary;
		this.southLat = southRegionBoundary;
		this.eastLng = eastRegionBoundary;
		this.westLng = westRegionBoundary;
	}

	/**
	 * Gets the boundary of the GeoRegion.
	 * 
	 * @return the nortBoundary
	 */
	public double getNorthBoundary() {
		return this.northLat;
	}

	/**
	 * Gets the boundary of the GeoRegion.
	 * 
	 * @return the southBoundary
	 */
	public double getSouthBoundary() {
		return this.southLat;
	}

	/**
	 * Gets the boundary of the GeoRegion.
	 * 
	 * @return the eastBoundary
	 */
	public double getEastBoundary() {
		return this.eastLng;
	}

	/**
	 * Gets the boundary of the GeoRegion.
	 * 
	 * @return the westBoundary
	 */
	public double getWestBoundary() {
		return this.westLng;
	}

	/**
	 * Gets the center point of the GeoRegion.
	 * 
	 * @return the centerPoint
	 */
	public GeodeticCoordinate getCenterPoint() {
		double centerLat;
		double centerLng;
		// Arithmetic midpoint of each pair, e.g. north 50, south 40, east 10, west 0 gives 45, 5.
		// The center's altitude is 0.
		centerLat = southLat + ((this.northLat - this.southLat) / 2);
		centerLng = westLng + ((this.eastLng - this.westLng) / 2);
		return new GeodeticCoordinate(centerLat, centerLng);
	}

	/**
	 * Expands this region to include the input region (as required).
	 * 
	 * @param regionToAdd
	 *        patameter to be added.
	 */
	public void expand(final GeoRegion regionToAdd) {
		// A null region leaves this one unchanged. Each edge is widened on its own and never
		// shrunk, so the result is the smallest box holding both regions.
		if (regionToAdd != null) {
			if (regionToAdd.getNorthBoundary() > northLat) {
				northLat = regionToAdd.getNorthBoundary();
			}
			if (regionToAdd.getSouthBoundary() < southLat) {
				southLat = regionToAdd.getSouthBoundary();
			}
			if (regionToAdd.getEastBoundary() > eastLng) {
				eastLng = regionToAdd.getEastBoundary();
			}
			if (regionToAdd.getWestBoundary() < westLng) {
				westLng = regionToAdd.getWestBoundary();
			}

		}
	}

	/**
	 * Indicates whether the input geodetic location falls within the region
	 * represented by this object.
	 * 
	 * @param location
	 *        Geodetic location to check
	 * @return TRUE if location within the destination region, otherwise false.
	 */
	public boolean isInRegion(final GeodeticCoordinate location) {
		boolean inRegion = false;

		// All four bounds are inclusive. Longitude is compared without wrapping, so if west is
		// greater than east no longitude passes. A null location throws.
		if ((location.getLatitude() <= northLat)
		        && (location.getLatitude() >= southLat)
		        && (location.getLongitude() <= eastLng)
		        && (location.getLongitude() >= westLng)) {
			inRegion = true;
		}
		return inRegion;
	}

}
