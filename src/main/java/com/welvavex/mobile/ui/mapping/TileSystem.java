package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.util.MathUtil;

/**
 * Web Mercator tile math: 256-pixel tiles, and level n gives a square map 256·2^n pixels wide.
 */
public abstract class TileSystem
{
	public static final int TileSize = 256;
	
	/**
	 * WGS-84 equatorial radius in metres.
	 */
	private static final double EarthRadius = 6378137;
	/**
	 * Latitude at which the Mercator map becomes square, arctan(sinh(π)) in degrees.
	 */
	private static final double MinLatitude = -85.05112878;
	private static final double MaxLatitude = 85.05112878;
	private static final double MinLongitude = -180;
	private static final double MaxLongitude = 180;
	
	private static double Clip(double n, double minValue, double maxValue)
	{
		return Math.min(Math.max(n, minValue), maxValue);
	}
	
	
	// Width and height of the whole map in pixels at the given level of detail
	public static long MapSize(int levelOfDetail)
	{
		// Shifted as long because level 23 gives 256<<23 = 2147483648, beyond int range.
		return (long)TileSize << levelOfDetail;
	}
	
	
	// Determines the ground resolution (in meters per pixel) at a specified level of detail
	public static double GroundResolution(double latitude, int levelOfDetail)
	{
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		// E.g. equator, level 1: 2π·6378137 / 512 ≈ 78271.5 m per pixel.
		return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * EarthRadius / MapSize(levelOfDetail);
	}
	
	
	// Determines the map scale at a specified level of detail
	// forResolution - The resolution in dots per inch
	public static double MapScale(double latitude, int levelOfDetail, int forResolution)
	{
		// 0.0254 metres per inch; the result is the scale denominator.
		return GroundResolution(latitude, levelOfDetail) * forResolution / 0.0254;
	}
	
	
	// Converts a point from latitude/longitude WGS-84 coordinates (in degrees) into pixel XY coordinates at a specified level of detail
	public static Pixel LatLongToPixelXY(double latitude, double longitude, int levelOfDetail)
	{
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		longitude = Clip(longitude, MinLongitude, MaxLongitude);
		
		double x = (longitude + 180) / 360; 
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		// Mercator y runs from 0 at the north edge to 1 at the south edge.
		double y = 0.5 - MathUtil.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
	
		long mapSize = MapSize(levelOfDetail);
		
		// Adding 0.5 rounds to the nearest pixel; clipping keeps the last pixel, e.g. longitude
		// 180 at level 1 gives 512, clipped to 511.
		int x2 = (int)Clip(x * mapSize + 0.5, 0, mapSize - 1);
		int y2 = (int)Clip(y * mapSize + 0.5, 0, mapSize - 1);
	
		return new Pixel(x2, y2);
	}
	
	 
	
	// Converts a pixel from pixel XY coordinates at a specified level of detail into latitude/longitude WGS-84 coordinates (in degrees)
	public static GeodeticCoordinate PixelXYToLatLong(int pixelX, int pixelY, int levelOfDetail)
	{
		double mapSize = MapSize(levelOfDetail);
		// x ranges -0.5..0.5; y runs from 0.5 at the top to -0.5 at the bottom.
		double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);
		
		double latitude = 90 - 360 * MathUtil.atan(MathUtil.exp(-y * 2 * Math.PI)) / Math.PI;
		double longitude = 360 * x;
	
		return new GeodeticCoordinate(latitude, longitude);
	}
	
	
	// Converts pixel XY coordinates into tile XY coordinates of the tile containing the specified pixel
	public static int[] PixelXYToTileXY(int pixelX, int pixelY)
	{
		// Integer division, e.g. pixel 300 lies in tile 1; exact for non-negative pixels.
		int tileX = pixelX / TileSize;
		int tileY = pixelY / TileSize;
	
		return new int[] { tileX, tileY };
	}
	 
	
	// Converts tile XY coordinates into pixel XY coordinates of the upper-left pixel of the specified tile
	public static int[] TileXYToPixelXY(int tileX, int tileY)
	{
		int xOut = tileX * TileSize;
		int yOut = tileY * TileSize;
	
		return new int[] { xOut, yOut };
	}
	
	
	// Converts tile XY coordinates into a QuadKey at a specified level of detail
	public static String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail)
	{
		// One digit per level, high bit first, digit = x bit + 2·y bit; e.g. tile (3,5) at level 3
		// gives "213".
		StringBuffer quadKey = new StringBuffer();
		
		for (int i = levelOfDetail; i > 0; i--) {
			char digit = '0';
			int mask = (1 << (i - 1));
			
			if ((tileX & mask) != 0) {
				digit++;
			}
			if ((tileY & mask) != 0) {
				digit++;
				digit++;
			}
			quadKey.append(digit);
		}
		
		return quadKey.toString();
	}
	
	
	// Converts a QuadKey into tile XY coordinates
	public static int[] QuadKeyToTileXY(String quadKey)
	{
		int tileX = 0;
		int tileY = 0;
		
		// The key length is the level; an empty key yields tile 0,0 at level 0.
		int levelOfDetail = quadKey.length();
		
		for (int i = levelOfDetail; i > 0; i--) {
			int mask = (1 << (i - 1));
			switch (quadKey.charAt(levelOfDetail - i)) {
			case '0':
				break;
			
			case '1':
				tileX |= mask;
				break;
			
			case '2':
				tileY |= mask;
				break;
				
			case '3':
				tileX |= mask;
				tileY |= mask;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid QuadKey digit sequence.");
			}
		}
		
		// The third element is the level; callers needing only XY read the first two.
		return new int[] {tileX, tileY, levelOfDetail};
	}
	
	
	public static String GetTileName(String quadKey, char mapType)
	{
		// No separator, e.g. 'a' and "213" give "a213".
		return new StringBuffer().append(mapType).append(quadKey).toString();
	}
	
	
	public static String getTileUrl(String quadKey, char mapType)
	{
		String mapTypeString = getMapTypeString(mapType);
		
		// Request parameters only; no host is included.
		return "Method=Mapping.GetTile" + "&quadKey=" + quadKey + "&mapType=" + mapTypeString;
	}
	
	
	public static String getMapTypeString(char mapType)
	{
		String mapTypeString;
		// 'p' is not offered by MapMenu; 's', 'n' and any unknown code fall back to "Streets".
		switch (mapType) {
		case 'a':
			mapTypeString = "Aerial";
			break;
		case 'h':
			mapTypeString = "Hybrid";
			break;
		case 'r':
			mapTypeString = "Terrain";
			break;
		case 't':
			mapTypeString = "Topo";
			break;
		case 'p':
			mapTypeString = "PublicLandUse";
			break;
		default:
			mapTypeString = "Streets";
		}
		return mapTypeString;
	}
	
	
	public static char getMapTypeChar(String mapTypeString)
	{
		char mapType;
		// Matching ignores case; null and unrecognised names, including "Streets", yield 's'.
		if (mapTypeString == null)
			mapType = 's';
		else if (mapTypeString.equalsIgnoreCase("Aerial"))
			mapType = 'a';
		else if (mapTypeString.equalsIgnoreCase("Hybrid"))
			mapType = 'h';
		else if (mapTypeString.equalsIgnoreCase("Topo"))
			mapType = 't';
		else if (mapTypeString.equalsIgnoreCase("Terrain"))
			mapType = 'r';
		else if (mapTypeString.equalsIgnoreCase("PublicLandUse"))
			mapType = 'p';
		else
			mapType = 's';
		return mapType;
	}
}
