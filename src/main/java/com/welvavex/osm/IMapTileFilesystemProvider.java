package com.welvavex.osm;

import android.graphics.drawable.Drawable;

import java.io.IOException;

import org.andnav.osm.tileprovider.BitmapOutOfMemoryException;
import org.andnav.osm.tileprovider.OpenStreetMapTile;

public interface IMapTileFilesystemProvider {

	/**
	 * get a drawable for the aTile if one exists on the filesystem
	 * 
	 * @param aTile to find a drawable for
	 * @return Drawable if found, null if not found
	 */
	public Drawable getDrawable(OpenStreetMapTile aTile) throws BitmapOutOfMemoryException;

	/**
	 * clean up any resources used by this filesystem provider
	 */
	public void detach();

	/**
	 * save the data for a tile to the filesystem
	 * @param aTile 
	 * @param aData
	 */
	public void saveFile(OpenStreetMapTile aTile, byte[] aData) throws IOException;

	public boolean isReadable();

	public boolean isWritable();

}
