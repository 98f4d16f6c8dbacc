package com.welvavex.osm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.andnav.osm.tileprovider.BitmapOutOfMemoryException;
import org.andnav.osm.tileprovider.IRegisterReceiver;
import org.andnav.osm.tileprovider.OpenStreetMapTile;
import org.andnav.osm.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.andnav.osm.views.util.IOpenStreetMapRendererInfo;

/**
 * This is a synchronous implementation that reads and writes tiles on the filesystem.
 */
public class MapTileFilesystemProvider implements IMapTileFilesystemProvider,
		OpenStreetMapTileProviderConstants {

	// ===========================================================
	// Fields
	// ===========================================================

	protected boolean storageWriteable;
	protected boolean storageReadable;

	/* Keep track of the used space - This isn't done dynamically, as
	 * it would require going over every single file, so the way it work is far
	 * from perfect. */
	protected static long usedSpace = -1;

	private IRegisterReceiver registerReceiver;
	private BroadcastReceiver broadcastReceiver;

	// ===========================================================
	// Constructors
	// ===========================================================
	/**
	 * This constructor assumes that storage is both readable and writeable.
	 */
	public MapTileFilesystemProvider(final IRegisterReceiver aRegisterReceiver) {
		storageWriteable = true;
		storageReadable = true;

		this.registerReceiver = aRegisterReceiver;
		this.broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				final String action = aIntent.getAction();
				if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
					// The flags are refreshed before mediaMounted() so a subclass hook sees the
					// new storage state.
					checkStorageState();
					mediaMounted();
				}
			}
		};

		// Replaces the assumed read/write flags with the actual external storage state before the
		// receiver is registered.
		checkStorageState();
		setupBroadcastReceiver();
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void detach() {
		// Only a non-null registerReceiver ever registered the receiver. Both references are
		// cleared, so a second detach() does nothing.
		if (registerReceiver != null) {
			registerReceiver.unregisterReceiver(broadcastReceiver);
		}

		this.registerReceiver = null;
		this.broadcastReceiver = null;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	protected Drawable getDrawableFromFile(final OpenStreetMapTile tile,
			final File inputFile) throws BitmapOutOfMemoryException {
		try {

			// decodeFile returns null for a file it cannot decode. Out of memory is turned into a
			// checked exception so callers can free cache memory and carry on.
			final Bitmap bitmap = BitmapFactory.decodeFile(inputFile
					.getAbsolutePath());
			if (bitmap != null) {
				return new BitmapDrawable(bitmap);
			}

			return null;

		} catch (java.lang.OutOfMemoryError e) {
			throw new BitmapOutOfMemoryException();
		}
	}

	@Override
	public Drawable getDrawable(final OpenStreetMapTile aTile) throws BitmapOutOfMemoryException {
		Drawable drawable = null;
		// getTileFile creates the parent directories even on a read, and returns null when that
		// fails.
		final File file = getTileFile(aTile);
		if ((file != null) && file.exists()) {
			drawable = getDrawableFromFile(aTile, file);
			// The undecodable file is deleted so the next request falls through to a download
			// instead of failing on it again. Delete errors are swallowed and null is still
			// returned.
			if (drawable == null) {
				/* If we get here, then there is probably a mount point, but no/not all SD-card */
				try {
					final File deleteFile = new File(file.getAbsolutePath());
					deleteFile.delete();
				} catch (Throwable e) {
					// Do nothing
				}
			}
		}
		return drawable;
	}

	// ===========================================================

	protected void saveTileDataOnFile(final OpenStreetMapTile aTile, final byte[] aData, final File aFile)
			throws IOException {

		// false means overwrite: a re-saved tile replaces the old file instead of appending to it.
		final OutputStream bos = new FileOutputStream(aFile, false);
		try {
			bos.write(aData);
			bos.flush();
		} finally {
			bos.close();
		}

		// Counted only after the stream is closed. An exception above leaves usedSpace unchanged.
		synchronized (MapTileFilesystemProvider.class) {
			usedSpace += aData.length;
		}

	}

	@Override
	public void saveFile(final OpenStreetMapTile aTile, final byte[] aData) throws IOException {
		// When storage is not writable the save is skipped silently and no exception is thrown.
		if (this.storageWriteable) {
			final File file = getTileFile(aTile);
			if (file != null) {
				saveTileDataOnFile(aTile, aData, file);
			}
		}
	}

	protected File getTileFile(final OpenStreetMapTile aTile) {

		final File file = buildFullPath(aTile);
		final File parent = file.getParentFile();

		/* Try to create the parent directory structure. */
		if (!parent.exists() && !createFolderAndCheckIfExists(parent)) {
			/* Check to see if stoarge is ready, given that we've failed. */
			this.checkStorageState();
			// Storage state is refreshed on failure, so isReadable()/isWritable() reflect an
			// unmounted card for later calls.
			return null;
		}

		return file;
	}

	protected File getTilePathBase() {
		return TILE_PATH_BASE;
	}

	protected String getTilePathExtension() {
		return ".tile";
	}

	/**
	 * A tile is stored as {base path}/{source}/{zoom}/{x}/{y}{image ending}{extension}
	 * 
	 * @param aTile, the tile who's path will be created.
	 * @return The file name (with path) of the tile.
	 */
	protected File buildFullPath(final OpenStreetMapTile aTile) {
		// For example, zoom 12, x 2048, y 1361 and an image ending ".png" give
		// {base}/{pathBase}/12/2048/1361.png.tile.
		return new File(getTilePathBase(), buildPath(aTile)
				+ getTilePathExtension());
	}

	protected String buildPath(final OpenStreetMapTile aTile) {
		final IOpenStreetMapRendererInfo renderer = aTile.getRenderer();
		return renderer.pathBase() + "/" + aTile.getZoomLevel() + "/"
				+ aTile.getX() + "/" + aTile.getY()
				+ renderer.imageFilenameEnding();
	}

	/**
	 * Tries to create the folder will all parents when needed.
	 * 
	 * i.e. mkdirs()
	 * 
	 * @param pFile
	 * @return <code>true</code>when the creation has succeeded or the folder already exists, <code>false</code> otherwise.
	 */
	private boolean createFolderAndCheckIfExists(final File pFile) {
		// mkdirs() also returns false when the folder already exists, for example when another
		// thread just created it. That is why exists() decides the result.
		if (pFile.mkdirs()) {
			return true;
			// Try to make the folder. This fails if the SD-card is
			// not-present/has-errors (tested on real device)
		} else {
			// The failed creation could also be caused by an inconsistency in
			// the media storage or it might already exist.
			try {
				// Blocks the calling thread for half a second on every failed creation.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Ignore and check for the folder anyway.
			}

			return pFile.exists();
		}
	}

	protected void mediaMounted() {
		// Do something in sub-classes.
	}

	/**
	 * MEDIA_MOUNTED means read and write, MEDIA_MOUNTED_READ_ONLY means read only, and any other
	 * state means neither.
	 */
	protected void checkStorageState() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			this.storageWriteable = true;
			this.storageReadable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			this.storageReadable = true;
			this.storageWriteable = false;
		} else {
			// something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			this.storageReadable = false;
			this.storageWriteable = false;
		}
	}

	protected void setupBroadcastReceiver() {
		if (this.registerReceiver != null) {
			final IntentFilter networkFilter = new IntentFilter();
			// onReceive acts only on ACTION_MEDIA_MOUNTED, so these network broadcasts are
			// received but ignored.
			networkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			networkFilter
					.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver.registerReceiver(this.broadcastReceiver,
					networkFilter);

			final IntentFilter mediaFilter = new IntentFilter();
			mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media broadcasts carry a file: URI, and a filter without this scheme would not match
			// them.
			mediaFilter.addDataScheme("file");
			registerReceiver.registerReceiver(this.broadcastReceiver,
					mediaFilter);
		}
	}

	@Override
	public boolean isReadable() {
		return this.storageReadable;
	}

	@Override
	public boolean isWritable() {
		return this.storageWriteable;
	}
}
