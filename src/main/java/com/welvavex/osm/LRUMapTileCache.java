package com.welvavex.osm;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.andnav.osm.tileprovider.OpenStreetMapTile;

public class LRUMapTileCache extends LinkedHashMap<OpenStreetMapTile, Drawable> {
	private static final long serialVersionUID = 1L;

	// ===========================================================
	// Fields
	// ===========================================================	
	
	private final HashSet<OpenStreetMapTile> loadingTiles = new HashSet<OpenStreetMapTile>(10);
	private final HashSet<OpenStreetMapTile> errorTiles = new HashSet<OpenStreetMapTile>(10);
	private int capacity;
	private Drawable loadingTile;
	private Drawable errorTile;

	// ===========================================================
	// Constructors
	// ===========================================================

	public LRUMapTileCache(int aCapacity) {
		super(aCapacity + 2, 0.1f, true);
		capacity = aCapacity;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	/**
	 * This method is used to indicate if there is data in the cache for 
	 * the specified tile or if it was previously determined that we cannot
	 * fetch this data.
	 * 
	 * @param aTile
	 * @return true if there is data for this tile OR if we know that getting 
	 * data for this tile will fail
	 */
	public synchronized boolean containsTile(OpenStreetMapTile aTile) {
		if( loadingTiles.contains(aTile) || errorTiles.contains(aTile) ) {
			return true;
		} 
		return super.containsKey(aTile);
	}
	
	/**
	 * This method does what containsTile does but it lets the caller distinguish between 
	 * the case where we know the tile can't be found and the case where we don't know 
	 * if we can find the tile when we attempt to fetch it. 
	 * 
	 * @param tile
	 * @return TILE_NOT_FOUND, TILE_LOADING, TILE_ERROR, TILE_FOUND
	 */
	public synchronized int getTileStatus(OpenStreetMapTile tile) {
		if( loadingTiles.contains(tile) ) {
			return TILE_LOADING;
		}
		if( errorTiles.contains(tile) ) {
			return TILE_ERROR;
		}
		return super.containsKey(tile) ? TILE_FOUND : TILE_NOT_FOUND;
	}

	public void setErrorTile(Drawable aDrawable) {
		errorTile = aDrawable;
	}
	
	public void setLoadingTile(Drawable aDrawable) {
		loadingTile = aDrawable;
	}
	
	public Drawable getErrorTile() {
		return errorTile;
	}
	
	public Drawable getLoadingTile() {
		return loadingTile;
	}
	
	public synchronized void registerErrorTile(OpenStreetMapTile aTile) {
		errorTiles.add(aTile);
		loadingTiles.remove(aTile);
	}
	
	public synchronized void registerLoadingTile(OpenStreetMapTile aTile) {
		loadingTiles.add(aTile);
		errorTiles.remove(aTile);
	}
	
	public synchronized Drawable quickGetMapTile(OpenStreetMapTile aTile) {
		return super.get(aTile);
	}
	
	public synchronized Drawable getMapTile(OpenStreetMapTile aTile) {
		if( loadingTiles.contains(aTile) ) {
			return loadingTile;
		}

		if( errorTiles.contains(aTile) ) {
			return errorTile;
		}

		return super.get(aTile);
	}

	public synchronized void putTile(OpenStreetMapTile aTile, Drawable aDrawable) {
		if(aDrawable != null){
			super.put(aTile, aDrawable);
			
			errorTiles.remove(aTile);
			loadingTiles.remove(aTile);
		}
	}
	
	public void ensureCapacity(int aCapacity) {
		// Only grow the capacity, never shrink it - so we don't loose data.
		if (aCapacity > capacity) {
			capacity = aCapacity;
		}
	}

	private final void recycleBitmap(Drawable aDrawable) {
		
		if( aDrawable != null && aDrawable instanceof BitmapDrawable ) {
			Bitmap bitmap = ((BitmapDrawable)aDrawable).getBitmap();
			if( bitmap != null ) {
				bitmap.recycle();
			}
		}
	}
	
	@Override
	public synchronized Drawable remove(Object aKey) {
		Drawable d =  super.remove(aKey);
		
		errorTiles.remove(aKey);
		loadingTiles.remove(aKey);
		recycleBitmap(d);
		
		return d; 
	}
	
	@Override
	public synchronized void clear() {
		// clean up bitmaps - remove each tile so its bitmap gets recycled
		final HashSet<OpenStreetMapTile> drawables = new HashSet<OpenStreetMapTile>(super.keySet());
		for (final OpenStreetMapTile tile : drawables) {
			remove(tile);
		}
		
		super.clear();
		loadingTiles.clear();
		errorTiles.clear();
		
		this.loadingTile = null;
		this.errorTile = null;
	}
	
	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<OpenStreetMapTile, Drawable> aEldest) {
		if(size() > capacity){
			remove(aEldest.getKey());
		}

		// the eldest entry is removed above so its bitmap gets recycled,
		// so the parent LHM implementation must not remove it again
		return false;
	}

	public static final int TILE_NOT_FOUND = 0;
	public static final int TILE_FOUND = 1;
	public static final int TILE_LOADING = 2;
	public static final int TILE_ERROR = 3;

}
