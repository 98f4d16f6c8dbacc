/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.views.util.constants;

/**
 * Constants of the map view.
 */
public interface OpenStreetMapViewConstants {

	/** Edge of a map tile in pixels. */
	int TILE_SIZE_PIXELS = 256;
}
