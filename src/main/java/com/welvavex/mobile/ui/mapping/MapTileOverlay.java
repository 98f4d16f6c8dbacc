/*
 * Paints the map-tile layer. Type 'n' draws a maps-off icon; any other type finds every tile index
 * covering the view, fetches each through getMapTile, and draws those whose image is present.
 * levelOneCache holds tiles keyed by MapTile.getKey, and new tiles are handed to MapDataManager
 * for loading. mapTileAccessHistory keeps the same keys with the most recently used last. When the
 * center changes between paints, tiles no longer on the map are evicted from both.
 */
package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.ImageUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapTileOverlay implements MapOverlay
{
	public Hashtable levelOneCache = new Hashtable();
	public Vector mapTileAccessHistory = new Vector();
	
	private MapControl map;
	private double lastLat, lastLng;
	
	
	public void paintMapOverlay(MapControl map, GraphicsWrapper g, int left, int top, int width, int height, double latitude, double longitude, int levelOfDetail, boolean isDragging)
	{
		this.map = map;
		
		char mapType = map.getMapType();
		
		// 'n' is the type MapMenu sets for its "None" entry.
		if (mapType == 'n') {
			ImageWrapper mapsOff = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_maps_off"));
			
			if (mapsOff != null) {
				// anchor 17: top | horizontal center
				g.drawImage(mapsOff, width / 2 + left, top + 26, 17);
			}
		}
		else {
			// Converts the view corners to absolute pixels, then to tile indices by integer
			// division by 256. For example, absolute x 700 to 1000 covers tile columns 2 and 3.
			int absoluteTopLeftX = map.viewXToAbsoluteX(0);
			int absoluteTopLeftY = map.viewYToAbsoluteY(0);
			
			int[] topLeftCorner = TileSystem.PixelXYToTileXY(absoluteTopLeftX, absoluteTopLeftY);
	
			int absoluteBottomRightX = map.viewXToAbsoluteX(width);
			int absoluteBottomRightY = map.viewYToAbsoluteY(height);
			
			int[] bottomRightCorner = TileSystem.PixelXYToTileXY(absoluteBottomRightX, absoluteBottomRightY);
			
			for (int x = topLeftCorner[0]; x <= bottomRightCorner[0]; x++) {
				for (int y = topLeftCorner[1]; y <= bottomRightCorner[1]; y++) {
					String quadKey = TileSystem.TileXYToQuadKey(x, y, levelOfDetail);
					
					// Also requests loading for tiles not yet cached, so every visible tile is
					// fetched even if it cannot be drawn on this paint.
					MapTile tile = getMapTile(mapType, quadKey);
					
					// Tiles whose image has not arrived are skipped and appear on a later paint.
					if (tile.img != null) {
						tile.paintMapOverlay(map, g, left, top, width, height, latitude, longitude, levelOfDetail);
					}
				}
			}
			
			// Eviction runs only when the center moved; lastLat and lastLng start at 0.0, so the
			// first paint at any other center also cleans up.
			if (lastLat != latitude || lastLng != longitude) {
				cleanUpCache();
			}
			
			lastLat = latitude;
			lastLng = longitude;
		}
	}
	
	
	public MapTile getMapTile(char mapType, String quadKey)
	{
		MapTile tile;
		
		String tileKey = MapTile.getKey(mapType, quadKey);
		
		if (levelOneCache.containsKey(tileKey)) {
			tile = (MapTile)levelOneCache.get(tileKey);
		}
		else {
			tile = new MapTile(mapType, quadKey);
			// Caching before loadMapTile ensures a second lookup of the same key returns this tile
			// instead of requesting it again.
			levelOneCache.put(tileKey, tile);
			
			MapDataManager.getMapDataManager().loadMapTile(tile);
		}
		
		// Removing and re-adding moves the key to the end, so the vector is ordered from least to
		// most recently used.
		mapTileAccessHistory.removeElement(tileKey);
		mapTileAccessHistory.addElement(tileKey);
		
		return tile;
	}
	
	
	private void cleanUpCache()
	{
		// map is only set by paintMapOverlay, so nothing is evicted before the first paint.
		if (map != null) {
			Enumeration e = levelOneCache.elements();
			
			while (e.hasMoreElements()) {
				MapTile tile = (MapTile)e.nextElement();
				
				if (tile.isOnMap(map) == false) {
					levelOneCache.remove(MapTile.getKey(tile.mapType, tile.quadKey));
					mapTileAccessHistory.removeElement(MapTile.getKey(tile.mapType, tile.quadKey));
				}
			}
		}
	}
}
