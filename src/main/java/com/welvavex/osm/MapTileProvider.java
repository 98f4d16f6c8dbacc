package com.welvavex.osm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import org.andnav.osm.tileprovider.BitmapOutOfMemoryException;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProvider;
import org.andnav.osm.tileprovider.OpenStreetMapTile;
import org.andnav.osm.views.util.constants.OpenStreetMapViewConstants;

public class MapTileProvider implements IMapTileDownloadCallback, IOpenStreetMapTileProvider, OpenStreetMapViewConstants {

	// ===========================================================
	// Fields
	// ===========================================================

	private LRUMapTileCache tileCache;
	private IMapTileFilesystemProvider mapTileFilesystem;
	private IMapTileDownloader tileLoader;
	private Handler downloadFinishedHandler;

	// ===========================================================
	// Constructors
	// ===========================================================
	public MapTileProvider() {
		// Starts with room for 9 tiles. ensureCapacity() passes larger requests on to the cache.
		tileCache = new LRUMapTileCache(9);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public void setDownloadHandler(Handler downloadHandler) {
		downloadFinishedHandler = downloadHandler;
	}

	public void setFilesystemProvider(IMapTileFilesystemProvider fsProvider) {
		mapTileFilesystem = fsProvider;
	}

	public void setTileDownloader(IMapTileDownloader loader) {
		tileLoader = loader;
	}

	public void setLoadingTile(Drawable tile) {
		tileCache.setLoadingTile(tile);
	}

	public void setErrorTile(Drawable tile) {
		tileCache.setErrorTile(tile);
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	public Drawable getMapTile(OpenStreetMapTile tile) {
		Drawable ret = null;
		final LRUMapTileCache tileCache = this.tileCache;

		if (tileCache != null) {
			ret = tileCache.quickGetMapTile(tile);
			if (ret == null) {
				switch (tileCache.getTileStatus(tile)) {
				case 0: // empty
					// Not in cache, try and retrieve from filesystem if it
					// hasn't been disabled.
					if (mapTileFilesystem != null && mapTileFilesystem.isReadable() && (tileLoader == null || tileLoader.isPersistentCacheEnabled())) {
						try {
							ret = mapTileFilesystem.getDrawable(tile);
						} catch (BitmapOutOfMemoryException e) {
							// On out of memory the cache is cleared and null is returned. The tile
							// is neither registered as loading nor downloaded.
							forceClear();
							break;
						}

						if (ret != null) {
							// Found on disk, so no download is started.
							tileCache.putTile(tile, ret);
							break;
						}
					}

					// Not on filesystem, so try and get from network.
					tileCache.registerLoadingTile(tile);
					if (tileLoader != null)
						tileLoader.loadMapTile(tile);
					ret = tileCache.getLoadingTile();
					break;
				case 1: // loaded
					ret = tileCache.getMapTile(tile);
					break;
				case 2: // loading
					// The download is requested again every time a loading tile is drawn.
					// Deduplication is left to the loader.
					if (tileLoader != null)
						tileLoader.loadMapTile(tile);
					tileCache.registerLoadingTile(tile);
					ret = tileCache.getLoadingTile();
					break;
				// Error tiles are not retried here. The error drawable is shown.
				case 3: // error
					tileCache.registerErrorTile(tile);
					ret = tileCache.getErrorTile();
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * tileCache is null while clearing, so getMapTile returns null and mapTileDataAvailable
	 * returns early instead of touching a half-cleared cache. The same cache object is put back
	 * afterwards.
	 */
	public synchronized void forceClear() {
		if (tileCache != null) {
			// Never clear error and loading tiles. They have to be only in
			// one place and clearing them means that they'll get set again as
			// loaded and if we set them from whatever reason, bad things will
			// happen...
			Drawable error = tileCache.getErrorTile();
			Drawable loading = tileCache.getLoadingTile();
			LRUMapTileCache oldCache = tileCache;
			tileCache = null;
			oldCache.clear();
			System.gc();
			System.runFinalization();
			System.gc();

			// The placeholders are restored after clear() so later lookups still have loading and
			// error drawables.
			oldCache.setErrorTile(error);
			oldCache.setLoadingTile(loading);
			tileCache = oldCache;
		}
	}

	@Override
	public void detach() {
		if (tileLoader != null) {
			tileLoader.detach();
			tileLoader = null;
		}
		if (mapTileFilesystem != null) {
			mapTileFilesystem.detach();
			mapTileFilesystem = null;
		}

		// The loader and filesystem are detached first, so no new tile data arrives while the
		// cache is cleared.
		forceClear();
	}

	@Override
	public void ensureCapacity(int aCapacity) {
		if (tileCache != null) {
			tileCache.ensureCapacity(aCapacity);
		}
	}

	@Override
	public void setUseDataConnection(boolean aMode) {
		// noop
	}

	@Override
	public boolean useDataConnection() {
		// noop
		return false;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	protected Drawable decodeTileData(final byte[] data) throws BitmapOutOfMemoryException {
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				return new BitmapDrawable(bitmap);
			}
			return null;
		} catch (java.lang.OutOfMemoryError e) {
			throw new BitmapOutOfMemoryException();
		}
	}

	/**
	 * Called when the data of a tile is available. Empty or missing data marks the tile as an error tile,
	 * otherwise the data is optionally saved to the filesystem and the decoded tile is put into the cache.
	 * 
	 * @param aTile
	 */
	@Override
	public void mapTileDataAvailable(final OpenStreetMapTile aTile, final byte[] aData, final boolean aCache) {

		// A local snapshot, because forceClear() may set tileCache to null while this method runs.
		final LRUMapTileCache myTileCache = tileCache;
		if (myTileCache == null)
			return;

		if (aData == null || aData.length == 0) {
			myTileCache.registerErrorTile(aTile);
			// The handler must be set before any data arrives. It is notified on error too, so the
			// view redraws with the error tile.
			downloadFinishedHandler.sendEmptyMessage(0);
			return;
		}

		// The raw bytes are saved before decoding and whether or not the tile is still cached.
		// Undecodable data is written too, and getDrawable deletes it later.
		if (aCache && mapTileFilesystem != null && mapTileFilesystem.isWritable()) {
			// Save the tile on a separate thread to keep filesystem access
			// off the calling thread.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.yield();
						mapTileFilesystem.saveFile(aTile, aData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
			
		}

		// Tiles no longer in the cache are not decoded, which saves bitmap memory.
		if (myTileCache.containsTile(aTile)) {
			Drawable tileDrawable = null;

			try {
				tileDrawable = decodeTileData(aData);
			} catch (BitmapOutOfMemoryException e) {
				// tileDrawable stays null here, so the tile is removed below.
				forceClear();	
			}

			if (tileDrawable != null) {				
				myTileCache.putTile(aTile, tileDrawable);
				/* Tell the Handler, that there is some update. */
				downloadFinishedHandler.sendEmptyMessage(0);
			} else {
				/* Decoding failed, so drop the tile from the cache. */
				myTileCache.remove(aTile);									
			}
		}
		

		// tileCache is null only while forceClear() runs. Clearing the snapshot also drops the
		// tile just put, because forceClear() reinstalls this same object.
		if (tileCache == null) {
			myTileCache.clear();
		}

	}

}
