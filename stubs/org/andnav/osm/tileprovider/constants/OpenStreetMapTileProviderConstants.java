/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.tileprovider.constants;

import android.os.Environment;

import java.io.File;

/**
 * Constants of the tile providers.
 */
public interface OpenStreetMapTileProviderConstants {

	/** Default folder of the tile file cache. */
	File TILE_PATH_BASE = new File(Environment.getExternalStorageDirectory(), "maptiles");
}
