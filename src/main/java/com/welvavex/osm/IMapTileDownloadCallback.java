package com.welvavex.osm;

import org.andnav.osm.tileprovider.OpenStreetMapTile;

public interface IMapTileDownloadCallback {

	/**
	 * This method returns the tile data for the specified tile.  Callers must 
	 * be able to handle the possibility that the data will be null.
	 * 
	 * @param aTile the tile that this data belongs to
	 * @param aData the data for the tile; may be null
	 * @param aCache true if the data should be cached
	 */
	public void mapTileDataAvailable(OpenStreetMapTile aTile, byte[] aData, boolean aCache);
}
