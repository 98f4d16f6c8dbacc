package com.welvavex.osm;

import org.andnav.osm.tileprovider.OpenStreetMapTile;

public interface IMapTileDownloader {

	/**
	 * loadMapTile pulls down an OpenStreetMapTile and notifies via the callback 
	 * interface (passed in when the downloader is created) when the data is retrieved 
	 * from the server.  There are no guarantees given in terms of the mechanism 
	 * or exact time this method will go after pulling down the data.
	 * 
	 * @param aTile tile we want to download data for, must not be null
	 */
	public void loadMapTile(OpenStreetMapTile aTile );
	
	/**
	 * clean up any resources used by this downloader
	 */
	public void detach();
	
	/**
	 * @return true if downloaded tile data may be cached persistently
	 */
	public boolean isPersistentCacheEnabled();

}
