/*
 * Identifies a tile set to the osm map library by a fixed zoom range of 0 to 21 and a map type
 * char, which the downloader and filesystem provider read back through getMapType. Loading the
 * class also records the number of zoom levels in ConfigurationManager.
 */
package com.welvavex.mobile.android.map;

import android.graphics.drawable.Drawable;

import com.welvavex.mobile.config.ConfigurationManager;

import java.io.InputStream;

import org.andnav.osm.ResourceProxy;
import org.andnav.osm.tileprovider.CloudmadeException;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCallback;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCloudmadeTokenCallback;
import org.andnav.osm.tileprovider.OpenStreetMapTile;
import org.andnav.osm.views.util.OpenStreetMapRendererBase;

/**
 * Carries only a map type char. URL and drawable methods return null because tiles are fetched by
 * WelvavexTileDownloader and decoded by WelvavexTileFilesystemProvider.
 */
public class WelvavexRendererInfo extends OpenStreetMapRendererBase {

	public static final int MAX_ZOOM_LEVEL = 21;
	public static final int MIN_ZOOM_LEVEL = 0;

	public static final int MAX_ZOOM_LEVEL_API = MAX_ZOOM_LEVEL;

	private char mapType = 's';

	public WelvavexRendererInfo(char aMapType) {
		// Every instance shares the same name and zoom bounds, so only mapType tells them apart.
		super("Welvavex", MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL_API, 8, null, null);
		mapType = aMapType;
	}

	public char getMapType() {
		return mapType;
	}

	@Override
	public int hashCode() {
		// Adding the char's code lets two renderers that differ only in map type hash differently.
		return super.hashCode() + mapType;
	}

	@Override
	public String getTileURLString(OpenStreetMapTile aOpenStreetMapTile,
			IOpenStreetMapTileProviderCallback pTileProviderCallback,
			IOpenStreetMapTileProviderCloudmadeTokenCallback pCloudmadeTokenCallback)
			throws CloudmadeException {
		return null;
	}

	@Override
	public String localizedName(ResourceProxy aResourceProxy) {
		return null;
	}

	@Override
	public Drawable getDrawable(String aFilePath) {
		return null;
	}
	
	@Override
	public Drawable getDrawable(InputStream aFileInputStream) {
		return null;
	}

	static {
		// Levels run from 0 to 21 inclusive, so 22 are stored, as a long.
		ConfigurationManager.Maps.numOfLevels.set(MAX_ZOOM_LEVEL + 1L);
	}
}
