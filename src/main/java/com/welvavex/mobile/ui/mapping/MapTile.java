/*
 * Holds one map tile, identified by its map type and quadkey, together with its tile coordinates,
 * request string and image. The quadkey constructor derives tileX, tileY and url through
 * TileSystem. isOnMap lets a cache decide whether the tile still overlaps the view at the current
 * zoom. serialize writes a type-10 object holding the map-type name, the quadkey and, optionally,
 * the raw image bytes. deserialize reads the same fields in that order and decodes the image
 * straight into img.
 */
package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MapTile implements Serializable
{
	public String quadKey;
	public int tileX;
	public int tileY;
	public char mapType;
	public ImageWrapper img = null;
	public byte[] imgData;
	public String url;
	
	
	public MapTile() {}
	
	
	public MapTile(char mapType, String quadKey)
	{
		this.mapType = mapType;
		this.quadKey = quadKey;
		
		// Throws IllegalArgumentException for any digit outside 0-3. For example, "213" gives x=3
		// and y=5: '2' sets y bit 4, '1' sets x bit 2, and '3' sets both low bits.
		int[] xy = TileSystem.QuadKeyToTileXY(quadKey);
		tileX = xy[0];
		tileY = xy[1];
		
		url = TileSystem.getTileUrl(quadKey, mapType);
	}
	
	
	public static String getKey(char mapType, String quadKey)
	{
		// Produces keys such as "a:0123"; the colon keeps this cache key distinct from
		// getFilename, which joins type and quadkey with no separator.
		return new StringBuffer().append(mapType).append(":").append(quadKey).toString();
	}
	
	
	public boolean isOnMap(MapControl map)
	{
		// One quadkey digit per level, so the length is the zoom level the tile belongs to.
		int tileLevelOfDetail = quadKey.length();
		
		int[] topLeftPixel = TileSystem.TileXYToPixelXY(tileX, tileY);
		
		int viewTopLeftX = map.absoluteXToViewX(topLeftPixel[0]);
		int viewTopLeftY = map.absoluteYToViewY(topLeftPixel[1]);
		int viewBottomRightX = viewTopLeftX + TileSystem.TileSize;
		int viewBottomRightY = viewTopLeftY + TileSystem.TileSize;

		// Because a tile is 256 wide, this reduces to right > 0 and left < width. With width 240,
		// a tile at left -100 (right 156) counts as on the map. A tile at left 240 does not, and
		// neither does one ending exactly at 0.
		boolean horizontallyOnMap = (viewBottomRightX > 0 || viewTopLeftX > 0) &&
									(viewBottomRightX < map.width || viewTopLeftX < map.width);
		
		boolean verticallyOnMap = (viewTopLeftY > 0 || viewBottomRightY > 0) &&
								  (viewTopLeftY < map.height || viewBottomRightY < map.height);
		
		// A tile at a different zoom is treated as off the map even if its square overlaps the
		// view.
		boolean levelOfDetailIsOk = map.levelOfDetail == tileLevelOfDetail;
		
		return horizontallyOnMap && verticallyOnMap && levelOfDetailIsOk;
	}
	
	
	public String getFilename()
	{
		return TileSystem.GetTileName(quadKey, mapType);
	}
	
	
	/**
	 * Only map, g, left and top are read; the image's top-left corner is placed at the tile's view
	 * position shifted by the view origin.
	 */
	public void paintMapOverlay(MapControl map, GraphicsWrapper g, int left, int top, int width, int height, double latitude, double longitude, int levelOfDetail)
	{
		int[] pixelXY = TileSystem.TileXYToPixelXY(tileX, tileY);
		
		// Nothing is drawn until an image has been decoded or assigned.
		if (img != null) {
			int screenX = map.absoluteXToViewX(pixelXY[0]) + left;
			int screenY = map.absoluteYToViewY(pixelXY[1]) + top;
			// anchor 20: top | left
			g.drawImage(img, screenX, screenY, 20);
		}
	}
	
	
	public void serialize(ObjectOutputStream oos) throws IOException
	{
		// Writes go through dos into oos; both are closed in the finally block, so the stream
		// cannot be written to again after this call.
		DataOutputStream dos = new DataOutputStream(oos);
		
		try {
			// Tag 10 is the value deserialize checks with verifyType before reading fields.
			oos.startObject((byte)10);
			
			oos.addField();
			// Stores the name rather than the character, e.g. 'r' becomes "Terrain"; unknown types
			// such as 'n' are written as "Streets" and therefore read back as 's'.
			dos.writeUTF(TileSystem.getMapTypeString(mapType));
			
			oos.addField();
			dos.writeUTF(quadKey);
	
			// Only imgData is written, not img; without bytes the image field is omitted entirely,
			// and the reader leaves img null.
			if (imgData != null) {
				int imgSize = imgData.length;
				
				oos.addField();
				// The image is length-prefixed so the reader knows how many raw bytes follow.
				dos.writeInt(imgSize);
				dos.write(imgData);
			}
			
			oos.endObject();
		}
		finally {
			try {
				dos.close();
				oos.close();
			}
			catch (IOException e) {
				Debug.debugWrite("MT::S Error closing output stream: " + e);
			}
		}
	}
	

	public byte[] serialize(boolean toLocal) throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream();
		serialize(oos);
		return oos.toByteArray();
	}


	/**
	 * Any exception from verifyType or field reading propagates after the streams are closed, and
	 * close failures are only logged, so a normal return always carries a tile.
	 */
	public static MapTile deserialize(byte[] tileData) throws IOException
	{
		PositionalInputStream pis = new PositionalInputStream(tileData);
		ObjectInputStream ois = new ObjectInputStream(pis);
		
		MapTile tile = null;
		
		try {
			Serialization.verifyType(ois, (byte)10);
			tile = deserialize(ois);
		}
		finally {
			try {
				ois.close();
				pis.close();
			}
			catch (IOException e) {
				Debug.debugWrite("T::DS Error closing input stream: " + e);
			}
		}
		
		return tile;
	}
	
	
	public static MapTile deserialize(ObjectInputStream ois) throws IOException
	{
		// The no-argument constructor derives nothing, so fields absent from the data keep their
		// defaults, and tileX, tileY and url are never filled in here.
		MapTile mapTile = new MapTile();

		ois.startReadingObject();
		
		if (ois.nextFieldPresent()) {
			String mapTypeString = ois.readUTF();
			// A null or unrecognized name becomes 's'.
			mapTile.mapType = TileSystem.getMapTypeChar(mapTypeString);
		}
		if (ois.nextFieldPresent()) {
			mapTile.quadKey = ois.readUTF();
		}
		if (ois.nextFieldPresent()) {
			int imgSize = ois.readInt();
			// Rejects a negative length before any buffer is sized from it.
			if (imgSize < 0) {
				throw new IOException("Invalid image size: " + imgSize);
			}
			byte[] imgData = readImageData(ois, imgSize);
			// The bytes are decoded into img and imgData stays null, so serializing this tile
			// again writes no image field.
			mapTile.img = Application.getPlatformProvider().createImage(imgData, 0, imgData.length);
		}
		ois.doneReadingObject();
		
		return mapTile;
	}
	
	
	/**
	 * Reads exactly length bytes in chunks of up to 4096. Short reads are absorbed by the loop,
	 * and the buffer is shrunk for the final chunk so nothing past the field is consumed. For
	 * example, 10000 bytes are read as 4096, 4096 and then 1808. A length of 0 returns an empty
	 * array, while a read of zero or fewer bytes before completion throws EOFException.
	 */
	private static byte[] readImageData(ObjectInputStream ois, int length) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[Math.min(length, 4096)];
		int remaining = length;
		
		while (remaining > 0) {
			if (remaining < buffer.length) {
				buffer = new byte[remaining];
			}
			int count = ois.read(buffer);
			if (count <= 0) {
				throw new EOFException();
			}
			bos.write(buffer, 0, count);
			remaining -= count;
		}
		
		return bos.toByteArray();
	}
}
