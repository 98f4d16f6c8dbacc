/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.views.util;

import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.andnav.osm.ResourceProxy;
import org.andnav.osm.tileprovider.CloudmadeException;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCallback;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCloudmadeTokenCallback;
import org.andnav.osm.tileprovider.OpenStreetMapTile;

/**
 * Describes a source of map tiles: where they are cached, how they are fetched and decoded, and
 * which zoom levels it has.
 */
public interface IOpenStreetMapRendererInfo {

	String pathBase();

	String imageFilenameEnding();

	String localizedName(ResourceProxy proxy);

	String getTileURLString(OpenStreetMapTile tile, IOpenStreetMapTileProviderCallback callback,
			IOpenStreetMapTileProviderCloudmadeTokenCallback tokenCallback) throws CloudmadeException;

	Drawable getDrawable(String filePath);

	Drawable getDrawable(InputStream stream);

	int zoomMinLevel();

	int zoomMaxLevel();

	/** @return the edge of a tile in pixels */
	int maptileSizePx();
}
