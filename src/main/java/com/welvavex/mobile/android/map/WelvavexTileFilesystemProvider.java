package com.welvavex.mobile.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.mapping.MapTile;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.osm.MapTileFilesystemProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import org.andnav.osm.tileprovider.BitmapOutOfMemoryException;
import org.andnav.osm.tileprovider.IRegisterReceiver;
import org.andnav.osm.tileprovider.OpenStreetMapTile;

/**
 * Tile cache on external storage. A tile is looked up in the WelvavexUserMaps folders first, then
 * under .Welvavex/Maps. Approximate used space is tracked so that the oldest files are evicted when
 * the size limit is reached.
 */
public class WelvavexTileFilesystemProvider extends MapTileFilesystemProvider {

	private static final String WELVAVEX_DIRECTORY_NAME = ".Welvavex";
	private static final String WELVAVEX_MAPS_DIRECTORY_NAME = "Maps";

	private static final File WELVAVEX_DIRECTORY_PATH = new File(
			Environment.getExternalStorageDirectory(), WELVAVEX_DIRECTORY_NAME);
	public static final File WELVAVEX_MAP_PATH = new File(
			WELVAVEX_DIRECTORY_PATH, WELVAVEX_MAPS_DIRECTORY_NAME);

	private static final String USER_MAP_DIRECTORY_NAME = "WelvavexUserMaps";
	private static final File USER_MAP_PATH = new File(
			Environment.getExternalStorageDirectory(), USER_MAP_DIRECTORY_NAME);
	/**
	 * Static, so it is shared by all instances. It is filled by mediaMounted, or lazily by
	 * initUserCacheInfo.
	 */
	private static File[] userMapDirs;

	private static final float avgFileSizeFactor = 1.1f;

	/**
	 * Static, and overwritten by every constructor. Used to round file sizes up to whole blocks.
	 */
	private static long blockSize;

	private static int maxOldFileListSize = 100;
	private Vector<String> leastRecentlyUsedTiles = new Vector<String>();

	private long maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize
			.get();

	private Thread initThread;

	@Override
	public void detach() {
		super.detach();
		if (initThread != null) {
			initThread.interrupt();
			initThread = null;
		}
	}

	public WelvavexTileFilesystemProvider(IRegisterReceiver aRegisterReceiver) {
		super(aRegisterReceiver);

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		// Must be set before any fileSizeOnDisk call, which divides by it.
		blockSize = stat.getBlockSize();

		if (!USER_MAP_PATH.exists() && !USER_MAP_PATH.mkdirs()) {
			Log.d("map", "failed creating user map dir");
		}

		initThread = new Thread() {

			@Override
			public void run() {
				try {

					initUserCacheInfo();

					// Estimate the used space from the number of cached tiles.
					if (usedSpace == -1) {
						// Estimates each cached file as one block plus 10%. For example, 1000
						// files with 4096-byte blocks gives 4,505,600 bytes. A missing directory
						// makes listFiles return null, and the resulting exception is caught
						// below.
						usedSpace = (long) (WELVAVEX_MAP_PATH.listFiles().length
								* blockSize * avgFileSizeFactor);
					}

				} catch (final Exception e) {
					e.printStackTrace();
				}
				// Clearing the field lets detach skip a thread that has already finished.
				initThread = null;
			}
		};
		initThread.start();
	}

	/**
	 * Re-reads the limit, recounts used space exactly, evicts if the recount is at or over the new
	 * limit, and returns the size after any eviction.
	 */
	public final long onMaxAllowedSpaceUpdated() {
		maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize
				.get();
		usedSpace = getUsedSpace();
		// Passing 0 checks the current total alone, without reserving room for a new file.
		checkAndCleanUpCache(0);
		return usedSpace;
	}

	public long getUsedSpace() {
		long realUsedCacheSize = 0;

		File[] cacheFiles = WELVAVEX_MAP_PATH.listFiles();

		if (cacheFiles != null) {
			for (File file : cacheFiles) {
				// Sums block-rounded sizes, so the result is disk usage rather than a byte total.
				realUsedCacheSize += fileSizeOnDisk(file.length());
			}
		}
		return realUsedCacheSize;
	}

	@Override
	protected void mediaMounted() {
		Debug.debugWrite("start mediaMounted" + (userMapDirs == null ? 0 : userMapDirs.length));
		// Rescans on every mount. Only subdirectories of WelvavexUserMaps are kept for tile lookup.
		userMapDirs = USER_MAP_PATH.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				Debug.debugWrite("accept filename=" + file.getName());
				return file.isDirectory();
			}

		});
		Debug.debugWrite("end mediaMounted" + (userMapDirs == null ? 0 : userMapDirs.length));
	}

	private final void initUserCacheInfo() {
		// Scans only if mediaMounted has not already filled the list.
		if (userMapDirs == null) {
			userMapDirs = USER_MAP_PATH.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}

			});
		}
	}

	private final long fileSizeOnDisk(long fileSize) {
		// Rounds up to the next block, adding a whole block even when already aligned. With
		// 4096-byte blocks, 100 becomes 4096 and 4096 becomes 8192, while 0 stays 0.
		return fileSize == 0 ? 0 : (fileSize / blockSize + 1) * blockSize;
	}

	private final void checkAndCleanUpCache(long fileSize) {
		// A used space of 0 skips cleanup entirely.
		if (usedSpace != 0) {
			synchronized (this) {
				// The lock covers only the check and the reset. Setting usedSpace to 0 makes
				// concurrent callers skip cleanup while this one scans and deletes.
				if (usedSpace + fileSizeOnDisk(fileSize) >= maxAllowedSpace) {
					usedSpace = 0;
				} else {
					return;
				}
			}

			File[] cacheFiles = WELVAVEX_MAP_PATH.listFiles();

			if (cacheFiles != null) {
				int indx = 0;
				long realUsedCacheSize = 0;
				long[] modTimes = new long[cacheFiles.length];
				for (File file : cacheFiles) {
					modTimes[indx++] = file.lastModified();
					realUsedCacheSize += fileSizeOnDisk(file.length());
				}

				sortFilesAndTimes(cacheFiles, modTimes);

				// Deletes until usage falls a tenth of the limit below it. For example, with a 100
				// MB limit it stops once under 90 MB.
				long amountToFree = maxAllowedSpace / 10;

				// Files are sorted oldest first at this point, so the least recently modified
				// tiles go first.
				for (File file : cacheFiles) {
					realUsedCacheSize -= fileSizeOnDisk(file.length());
					file.delete();
					if (realUsedCacheSize + amountToFree < maxAllowedSpace) {
						break;
					}
				}
				// The recount replaces the estimate. It does not include the file about to be
				// saved.
				usedSpace = realUsedCacheSize;
			}
		} else {
			return;// Used space is not known, so no cleanup is done.
		}
	}

	public String tileFileName(OpenStreetMapTile aTile, char mapType) {
		// Zoom 0 is raised to 1 as in the downloader, so levels 0 and 1 share one file name.
		String quadkey = TileSystem.TileXYToQuadKey(aTile.getX(),
				aTile.getY(), Math.max(aTile.getZoomLevel(), 1));
		return TileSystem.GetTileName(quadkey, mapType);
	}

	/**
	 * This is overridden so we can calculate used space as they go into the
	 * cache of maps. Initially when tile provider starts we will asynchronously
	 * estimate the size of all maps in cache. We will use that as baseline
	 * incremental size added by tiles later.
	 * 
	 * @throws IOException
	 */
	@Override
	public void saveFile(final OpenStreetMapTile tile,
			final byte[] aImageInByteArray) throws IOException {
		// Cleanup runs before the write. Only the raw image length is counted, not the serialized
		// size written to disk.
		checkAndCleanUpCache(aImageInByteArray.length);
		super.saveFile(tile, aImageInByteArray);
	}

	private File findTileInUserMaps(String fileName) {
		File inputFile = null;
		if (USER_MAP_PATH != null && userMapDirs != null) {
			inputFile = new File(USER_MAP_PATH, fileName);

			// A file directly under WelvavexUserMaps wins. Otherwise subdirectories are tried in
			// listing order, and the first hit is used.
			if (inputFile.exists() == false) {
				for (File dir : userMapDirs) {
					inputFile = new File(dir, fileName);
					if (inputFile.exists()) {
						return inputFile;
					}
				}

				return null;
			}
		}
		return inputFile;
	}

	@Override
	protected File buildFullPath(final OpenStreetMapTile aTile) {
		File result = null;

		char mapType = ((WelvavexRendererInfo) aTile.getRenderer()).getMapType();
		String fileName = tileFileName(aTile, mapType);

		// Try to use cache in user maps directory.
		File inputFile = findTileInUserMaps(fileName);
		// A tile not found in user maps maps to the .Welvavex/Maps path even if that file does not
		// exist yet, so saves land there.
		if (inputFile == null) {
			result = new File(WELVAVEX_MAP_PATH, fileName);
		}

		else {
			result = inputFile;
		}

		return result;
	}

	@Override
	protected Drawable getDrawableFromFile(final OpenStreetMapTile aTile,
			final File pFile) throws BitmapOutOfMemoryException {
		BitmapDrawable bitmapDrawable = null;

		byte[] serializedTileData = null;

		try {
			final FileInputStream fis = new FileInputStream(pFile);

			serializedTileData = new byte[(int) pFile.length()];
			try {
				fis.read(serializedTileData);
			} finally {
				fis.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// An unreadable file yields no drawable rather than an exception.
			return bitmapDrawable;
		}

		try {
			byte[] imgData = deserializeImageData(serializedTileData);

			final Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0,
					imgData.length);

			if (bitmap != null) {
				bitmapDrawable = new BitmapDrawable(bitmap);
			}
		} catch (OutOfMemoryError e) {
			// Out-of-memory during decoding becomes BitmapOutOfMemoryException. I/O or format
			// errors just give null.
			throw new BitmapOutOfMemoryException();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bitmapDrawable;
	}

	@Override
	protected void saveTileDataOnFile(final OpenStreetMapTile aTile,
			final byte[] aData, File aFile) throws IOException {
		MapTile mapTile = new MapTile(
				((WelvavexRendererInfo) aTile.getRenderer()).getMapType(),
				TileSystem.TileXYToQuadKey(aTile.getX(),
						aTile.getY(), Math.max(aTile.getZoomLevel(), 1)));
		
		mapTile.imgData = aData;

		byte[] serializedTileData = mapTile.serialize(true);
		// Files hold a serialized MapTile with map type, quad key and image, not the raw image.
		// getDrawableFromFile reverses this.
		super.saveTileDataOnFile(aTile, serializedTileData, aFile);
	}

	/**
	 * Reads fields in the order they are written: map type, quad key, then a length-prefixed
	 * image. If the image field is absent, null is returned.
	 */
	private byte[] deserializeImageData(ObjectInputStream aInputStream)
			throws IOException {
		MapTile tile = new MapTile();

		aInputStream.startReadingObject();
		if (aInputStream.nextFieldPresent()) {
			String mapType = aInputStream.readUTF();
			tile.mapType = TileSystem.getMapTypeChar(mapType);
		}
		if (aInputStream.nextFieldPresent()) {
			tile.quadKey = aInputStream.readUTF();
		}

		byte[] imgData = null;
		if (aInputStream.nextFieldPresent()) {
			int numOfBytes = aInputStream.readInt();
			imgData = new byte[numOfBytes];
			aInputStream.read(imgData);
		}

		aInputStream.doneReadingObject();

		return imgData;
	}

	private byte[] deserializeImageData(byte[] aBuffer) throws IOException {
		// The stream must start with type 10, which is checked by Serialization.verifyType before
		// any field is read.
		PositionalInputStream inputStream = new PositionalInputStream(aBuffer);
		ObjectInputStream ois = new ObjectInputStream(inputStream);

		try {
			// Verify type.
			Serialization.verifyType(ois, 10);
			// Deserialize data.
			return deserializeImageData(ois);
		} finally {
			// Close failures are only logged, so they neither replace the return value nor mask an
			// exception from the read.
			try {
				ois.close();
				inputStream.close();
			} catch (IOException e) {
				Debug.debugWrite("T::DS Error closing input stream: " + e);
			}
		}
	}

	/**
	 * One heap sort step: builds a max heap over times[0..array_size] by
	 * repeated passes and moves the newest entry to position array_size.
	 */
	private final void sortFilesAndTimes(File[] files, long[] times, int array_size) {
		int i;
		int pass;
		int leftChild;
		int largest;
		int root;

		root = (array_size-1) / 2;

		for(pass=root; pass >= 0; pass--) {
			for(i=root; i >= 0; i--) {
				leftChild = i*2 + 1;
				largest = i*2 + 2;
				// Which is bigger?
		
				if((leftChild <= array_size)
						&& (largest <= array_size)) {
					// Picks the newer of the two children.
					if(times[largest] < times[leftChild]) {
						largest = leftChild;
					}
				} else if(largest > array_size) {
					// Only one item.
					largest = leftChild;
				}
				
				if(times[i] < times[largest]) {
					swap(files, times, i, largest);
				}
			} // End for.
		} // End for.
		
		swap(files, times, 0, array_size);
	}
	
	/**
	 * Sorts the files by modification time, oldest first, using a heap sort.
	 */
	private final void sortFilesAndTimes(File[] files, long[] times) {
	
		int i;
	
		// Each call moves the newest remaining entry to index i-1, so the arrays end in ascending
		// time order. Fewer than two entries are left as they are.
		for(i=times.length; i > 1; i--) {
			sortFilesAndTimes(files,times, i-1);
		}
	}
	
	/**
	 * Swap two entries in both arrays.
	 */
	private final void swap(File[] files, long[] times, int a, int b) {
	    long temp;
	    File ftemp;
		
	    temp = times[a];
	    times[a] = times[b];
	    times[b] = temp;
	    
	    ftemp = files[a];
	    files[a] = files[b];
	    files[b] = ftemp;
	}
}
