/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.tileprovider;

import android.graphics.drawable.Drawable;

/**
 * Hands the map view the image of a tile, or a placeholder while it is being fetched.
 */
public interface IOpenStreetMapTileProvider {

	/**
	 * @return the tile's image, a placeholder, or null when there is nothing to draw
	 */
	Drawable getMapTile(OpenStreetMapTile tile);

	/** Stops loading and frees the provider's resources. */
	void detach();

	/** Lets the provider keep at least this many tiles in memory. */
	void ensureCapacity(int capacity);

	void setUseDataConnection(boolean mode);

	boolean useDataConnection();
}
