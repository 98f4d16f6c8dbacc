/*
 * Adapts the app's platform interface to Android, so shared code can create images, open network
 * requests, use record stores, reach files and device data, and toggle or wait for network links.
 * The constructor must run first: it opens the SQLite database behind the record-store calls and
 * keeps the Activity and Application that the other methods depend on. The Activity serves system
 * services, the content resolver and intent launches, while the Application serves asset reads and
 * getContext. State kept across calls is the native item handed to its activity and a media player
 * held statically for every instance.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.welvavex.mobile.DisplayScreen;
import com.welvavex.mobile.PlatformProvider;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.android.media.AndroidMediaPlayer;
import com.welvavex.mobile.android.network.AndroidHttpNetworkRequest;
import com.welvavex.mobile.android.network.AndroidHttpProgressNetworkRequest;
import com.welvavex.mobile.android.ui.AndroidImageWrapper;
import com.welvavex.mobile.android.ui.AndroidScreen;
import com.welvavex.mobile.android.utilities.AndroidYoutubeUploadHelper;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.media.MediaPlayer;
import com.welvavex.mobile.network.NetworkIOListener;
import com.welvavex.mobile.network.NetworkRequest;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.TextInputFactory;
import com.welvavex.mobile.ui.widgets.CustomTextBoxWidget;
import com.welvavex.mobile.ui.widgets.NativeItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class AndroidPlatformProvider implements PlatformProvider {

	private DisplayScreen display;
	private Application application;
	private Activity activity;
	/**
	 * Holds the item passed to openNativeItem until something reads it back through
	 * getCurrentNativeItem; it stays set until replaced.
	 */
	private NativeItem currentNativeItem;
	/**
	 * Static, so one reflection attempt fills it for every provider instance; it stays null if
	 * that attempt fails.
	 */
	private static MediaPlayer mediaPlayer = null;
	/**
	 * A single-column projection, which is why getNativeFileName reads the path from column 0 of
	 * the cursor.
	 */
	private static final String[] DATA_PATH_PROJECTION = { MediaStore.Images.Media.DATA };
	public boolean wifiWasON;

	public AndroidPlatformProvider(Application application, Activity mActivity,
			AndroidScreen display) throws RecordStoreException {

		this.application = application;
		this.display = display;
		this.activity = mActivity;

		// Opened before any record-store call so that openRecordStore, deleteRecordStore and
		// listRecordStores find a ready database.
		SQLiteRecordStore.openDB(activity);

		try {
			// The class is loaded by name, and any Throwable is swallowed, so a missing or failing
			// class leaves mediaPlayer null instead of stopping construction.
			if (mediaPlayer == null)
				mediaPlayer = (MediaPlayer) Class.forName(
						"com.welvavex.mobile.media.MidpMediaPlayer").newInstance();
		} catch (Throwable e) {
		}
	}

	public void closeApp() {
		// finish runs in the finally block, so the activity closes even when destroying the
		// location managers throws.
		try {
			LocationManager.destroyAll();
		} catch (Exception e) {
			Debug.debugWrite("APP closeApp ex " + e.getMessage(), true);
		} finally {
			activity.finish();
		}
	}

	public ImageWrapper createImage(int width, int height) {
		// ARGB_4444 stores 16 bits per pixel, half of ARGB_8888, at the cost of colour depth.
		return new AndroidImageWrapper(Bitmap.createBitmap(width, height,
				Config.ARGB_4444));
	}

	public ImageWrapper createImage(String path) throws IOException {
		InputStream is = getResource(path);
		// A missing asset makes getResource return null, and the caller then gets a blank 32×32
		// image instead of an exception.
		if (is == null)
			return createImage(32, 32);
		return new AndroidImageWrapper(is);
	}

	public ImageWrapper createImage(int[] rgbData, int width, int height,
			boolean processAlpha) {
		// Bitmap.createBitmap needs rgbData to hold at least width × height entries; for example,
		// 10×20 needs 200 ints.
		return new AndroidImageWrapper(Bitmap.createBitmap(rgbData, width,
				height, Config.ARGB_4444));

	}

	public ImageWrapper createImage(byte[] imageData, int imageOffset,
			int imageLength) {		
		return new AndroidImageWrapper(BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength));
	}

	
	public ImageWrapper createImage (byte[] imageData, int imageOffset,
			int imageLength, int scaleImage) {
		return createImage(imageData, imageOffset, imageLength);
	}

	public ImageWrapper createImage(InputStream is) throws IOException {
		return new AndroidImageWrapper(is);
	}

	public NetworkRequest createNetworkRequest(String server, byte[] input,
			NetworkIOListener listener, Hashtable parms) throws WelvavexNetworkException {
		boolean progress = false;
		try {
			// A null parms throws inside the try and leaves progress false. Only the exact String
			// "true" matches: a Boolean.TRUE value also gives false.
			progress = "true".equals(parms.get("progress"));
		} catch (Exception e) {
		}
		NetworkRequest nr;
		if (progress)
			nr = new AndroidHttpProgressNetworkRequest(server, input, listener);
		else
			nr = new AndroidHttpNetworkRequest(server, input, listener);
		return nr;
	}

	public NetworkRequest createNetworkRequest(String server,
			InputStream inputStream, NetworkIOListener listener, Hashtable parms)
			throws WelvavexNetworkException {
		boolean progress = false;
		try {
			// Follows the same rule as the byte-array overload: only a String "true" under
			// "progress" selects the progress-reporting request.
			progress = "true".equals(parms.get("progress"));
		} catch (Exception e) {
		}
		NetworkRequest nr;
		if (progress)
			nr = new AndroidHttpProgressNetworkRequest(server, inputStream,
					listener);
		else
			nr = new AndroidHttpNetworkRequest(server, inputStream, listener);
		return nr;
	}

	public boolean isWiFiOn() {
		ConnectivityManager conMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Both checks are needed, because an available but CONNECTING or DISCONNECTED link still
		// counts as off.
		if (nwInfo.isAvailable() && nwInfo.getState() == State.CONNECTED)
			return true;
		return false;
	}

	public void turnOffWIFI() {
		ConnectivityManager conMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = conMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (nwInfo.isAvailable() && nwInfo.getState() == State.CONNECTED) {
			// turn off the WIFI since already connected to a wifi station
			WifiManager wm = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			wm.setWifiEnabled(false);
			Debug.debugWrite("WIFI was on.. Switched it off");
		} else {
			Debug.debugWrite("WIFI is switched off already");
		}

		// wait for wifi to turn off..
		int count = 0;
		// Polls every 500 ms for at most 5 rounds, so the wait tops out near 2.5 seconds.
		// NetworkInfo is a snapshot, so it has to be fetched again each round.
		while (nwInfo.isAvailable() && nwInfo.getState() == State.CONNECTED
				&& count < 5) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			nwInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			count++;
		}

		// check the status again..
		if (count == 5 && nwInfo.isAvailable()
				&& nwInfo.getState() == State.CONNECTED) {
			Debug.debugWrite("WIFI could not be disabled");
		} else {
			Debug.debugWrite("WIFI Confirmed to be OFF.");
		}
	}

	public void turnOnWIFI() {
		ConnectivityManager conMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = conMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (nwInfo.isAvailable() && nwInfo.getState() == State.CONNECTED) {
			Debug.debugWrite("WIFI is already switched on");
		} else {
			WifiManager wm = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
			wm.setWifiEnabled(true);
			Debug.debugWrite("WIFI was off. Switched it ON");
		}

		// wait for wifi to turn on..
		int count = 0;
		// Waits for both available and CONNECTED, for up to 10 rounds of 500 ms, which is about 5
		// seconds. The method only logs the outcome and returns nothing.
		while (!(nwInfo.isAvailable() && nwInfo.getState() == State.CONNECTED)
				&& count < 10) {
			try {
				Debug.debugWrite("TurnOnWifi() waiting 500ms ...");
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			nwInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			count++;
		}

		// check the status again..
		if (nwInfo.isAvailable()
				&& nwInfo.getState() == State.CONNECTED) {
			Debug.debugWrite("WIFI Confirmed to be ON");
		} else {
			Debug.debugWrite("WIFI could not be turned on!");
		}
	}

	public boolean waitForMobile() {
		ConnectivityManager conMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = conMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		Debug.debugWrite("waitForMobile() nwInfo.isAvailable()"
				+ nwInfo.isAvailable());
		// Returns at once when mobile data is already connected, with no sleeping.
		if (nwInfo.isAvailable() && nwInfo.getState() == State.CONNECTED) {
			Debug.debugWrite("MOBILE is already switched on");
			return true;
		}
		int count = 0;
		// Unlike the Wi-Fi waits, this loop also stops as soon as the mobile network becomes
		// unavailable, so the full wait of 15 × 500 ms = 7.5 s happens only while it stays
		// available but not connected.
		while (nwInfo.isAvailable() && nwInfo.getState() != State.CONNECTED
				&& count < 15) {
			try {
				Debug.debugWrite("WaitForMobile() waiting 500ms ...");
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			nwInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			count++;
		}

		// check the status again..
		if (nwInfo.isAvailable()
				&& nwInfo.getState() == State.CONNECTED) {
			Debug.debugWrite("MOBLE Confirmed to be ON");
			return true;
		} else {
			Debug.debugWrite("MOBILE could not be turned on!");
			return false;
		}
	}

	public void deleteRecordStore(String recordStoreName)
			throws RecordStoreNotFoundException, RecordStoreException {
		try {
			// The catch order keeps a not-found failure as RecordStoreNotFoundException; any other
			// store failure is rewrapped as RecordStoreException.
			SQLiteRecordStore.deleteRecordStore(recordStoreName);
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException(e);
		} catch (RecordStoreException e) {
			throw new RecordStoreException(e);
		}
	}

	public String getCarrier() {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	public String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public String getDeviceName() {
		return Build.MODEL;
	}

	public String getUA()
	{
		// Joins three values with single spaces, for example "Carrier Maker Model"; an empty
		// carrier name leaves a leading space.
		return getCarrier() + " " + getManufacturerName() + " " +  getDeviceName();
	}
	
	public GraphicsWrapper getGraphicsWrapper(ImageWrapper cachedImage) {		
		return null;
	}

	public MediaPlayer getMediaPlayer() {
		return new AndroidMediaPlayer(); 
	}

	public String getPackageSize() {
		return null;
	}

	public String getProperty(String propertyKey) {

		String value = null;
		// Recognises four keys by exact, case-sensitive match; any other key returns null. For
		// "Build-label" the device model is appended, giving for example "label-Model".
		if ("Build-label".equals(propertyKey)) {
			value = ConfigurationManager.buildLabel.get() + "-" + getDeviceName();
		} else if ("Build-time".equals(propertyKey)) {
			value = ConfigurationManager.buildTime.get();
		} else if ("MIDlet-Version".equals(propertyKey)) {
			try {
				// The installed package's versionName is preferred, and the configured version is
				// used only when the package manager cannot find the package.
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				value = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e){
				value = ConfigurationManager.appVersion.get();
			}
		} else if ("firmware".equals(propertyKey)) {
			value = Build.VERSION.RELEASE;
		}
		return value;
	}

	public boolean isSimulator() {
		return false;
	}

	public boolean launchUrl(String url) {
		Debug.debugWrite("launchURl " + url);
		// ACTION_VIEW hands the parsed URI to whichever app handles it; startActivity throws if no
		// app can handle it.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		activity.startActivity(intent);
		
		return false;
	}

	public Activity getActivity()
	{
		return activity;
	}
	
	public boolean supportsDeviceId() {
		return false;
	}

	public void vibrate(int i) {

	}

	public DisplayScreen getDisplayScreen() {
		return display;
	}

	public String getTextInput(CustomTextBoxWidget textBox) {

		// Using reflection here so Android library isnt linked to Android specific package.
		// This makes it so android.jar is not required for other platforms.
		String result = null;

		try {
			result = TextInputFactory.createTextInput("com.welvavex.mobile.android.ui.AndroidTextInput", textBox);
		} catch (Exception e) {
			Debug.debugWrite(e.toString());
		}

		return result;
	}

	public void initConfigSettings() {

		// The key remap and GPS type are set to the same "android" tag that the shared code reads
		// through Keys and ConfigurationManager.
		Keys.remapKeys("android");

		ConfigurationManager.gpsType.set("android");
		// Every cache path is the external storage root plus a fixed suffix ending in "/". If the
		// root were /mnt/sdcard, the map cache would be /mnt/sdcard/.Welvavex/Maps/.
		ConfigurationManager.Maps.mapCacheRoot.set(Environment
				.getExternalStorageDirectory() + "/.Welvavex/Maps/");
		ConfigurationManager.Maps.oldMapCacheRoot.set(Environment
				.getExternalStorageDirectory() + "/WelvavexMapCache/");
		
		ConfigurationManager.Maps.userMapCache.set(Environment
				.getExternalStorageDirectory() + "/WelvavexUserMaps/");

		ConfigurationManager.Maps.cachingAvailable.set(true);

		Debug.debugWrite("map root:" + ConfigurationManager.Maps.mapCacheRoot.get());
	}

	public InputStream getResource(String path) {

		// Asset paths are relative to the assets folder, so one leading slash is stripped:
		// "/img/a.png" becomes "img/a.png".
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		InputStream is = null;
		// A failed open is printed and returns null instead of throwing; callers such as
		// createImage test for that null.
		try {
			is = application.getAssets().open(path);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return is;
	}

	public AssetFileDescriptor getResourceFd(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		AssetFileDescriptor fd = null;
		try {
			// Follows the same path rule and null-on-failure behaviour as getResource, but returns
			// a descriptor.
			fd = application.getAssets().openFd(path);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return fd;
	}

	public Context getContext() {
		// Returns the Application rather than the Activity, so the context lives as long as the
		// process.
		return application;
	}

	public String getManufacturerName() {
		return Build.MANUFACTURER;
	}

	public String[] listRecordStores() {
		return SQLiteRecordStore.listRecordStores();
	}

	public RecordStore openRecordStore(String recordStoreName,
			boolean createIfNecessary) throws RecordStoreNotFoundException,
			RecordStoreException {

		try {
			return SQLiteRecordStore.openRecordStore(recordStoreName, createIfNecessary);
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException(e);
		} catch (RecordStoreException e) {
			throw new RecordStoreException(e);
		}
	}

	public void deleteFile(String path) {
		String pathFilename = path;
		// Paths that begin with "content" are treated as content URIs and deleted through the
		// resolver; every other path is treated as a file-system path.
		if (pathFilename.startsWith("content")) {
			// delete the file
			ContentResolver contentResolver = activity.getContentResolver();
			contentResolver.delete(Uri.parse(pathFilename), null, null);
		} else {
			// try getting the file from sd card
			File file = new File(pathFilename);
			if (file.isDirectory()) {
				deleteDirectory(file);
			} else {
				file.delete();
			}
		}
	}

	public boolean deleteDirectory(File path) {
		// Deletes depth-first, because a directory must be empty before File.delete can remove it.
		// The result reflects only the final delete of the top path, so a path that does not exist
		// returns false.
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	public boolean fileExists(String path) {
		String pathFilename = path;
		File file = new File(pathFilename);
		return file.exists();
	}

	public long getFileSize(String path) throws IOException {
		String pathFilename = path;
		File file = new File(pathFilename);

		// Directories and missing paths both give -1, so callers cannot tell those two cases apart
		// from the size alone.
		if (file.isFile())
			return file.length();
		else
			return -1;
	}

	public byte[] getFile(String path) throws IOException {
		String pathFilename = path;
		byte[] inputBuffer = null;

		File file = new File(pathFilename);

		// A regular file is read into a buffer sized from its length.
		if (file.isFile()) {
			FileInputStream fis = new FileInputStream(file);
			inputBuffer = new byte[(int) file.length()];
			fis.read(inputBuffer);
			fis.close();
			Debug.debugWrite("APP.getFile() buffer length="
					+ inputBuffer.length);
		} else {
			if (pathFilename.startsWith("content")
					|| pathFilename.startsWith("file://")) {
				ContentResolver contentResolver = activity.getContentResolver();
				Uri uri = Uri.parse(pathFilename);
				InputStream is = contentResolver.openInputStream(uri);
				Debug.debugWrite("is.available=" + is.available());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				// The chunked copy does not depend on is.available(), which is only logged here.
				while ((n = is.read(chunk)) != -1) {
					bos.write(chunk, 0, n);
				}
				inputBuffer = bos.toByteArray();
				is.close();
				Debug.debugWrite("APP.getFile() content buffer length="
						+ inputBuffer.length);
			} else {
				Debug.debugWrite("getFile(" + path
						+ ") is unable to get content!!");
			}
		}

		return inputBuffer;
	}

	public void touchFile(String path) {
		String pathFilename = path;
		File file = new File(pathFilename);

		if (file.isFile()) {
			// Only existing regular files are touched; directories and missing paths are ignored.
			file.setLastModified(System.currentTimeMillis());
		}
	}

	public double getHeightMultiplier() {
		return 1.8;
	}

	public String getAppLicenseKey(String appName) {
		// Android apps are not limited by licence key
		return null;
	}

	public void setSuppressVibrate(boolean suppressVibrate) {
	}

	public boolean supportsTouchEvents() {
		return true;
	}

	public String getAuthenticationConnectionString() {
		return "";
	}

	public long getModificationDate(String filePath) throws IOException {
		String pathFilename = filePath;
		File file = new File(pathFilename);

		// File.lastModified returns 0 for a path that does not exist, so 0 can also mean the file
		// is missing.
		return file.lastModified();
	}

	public Vector listFiles(String directoryPath) throws IOException {
		Vector fileNames = new Vector();

		String pathFilename = directoryPath;
		File file = new File(pathFilename);

		// listFiles returns null when the path is not a readable directory, which yields an empty
		// Vector. Only regular files at this one level are added, as canonical paths.
		File [] files = file.listFiles();
		if (files != null) {
			for (int i=0; i<files.length; i++) {
				if (files[i].isFile())
					fileNames.addElement(files[i].getCanonicalPath());
			}
		}

		Debug.debugWrite("Found " + fileNames.size() + " files in '" + pathFilename + "'");
		return fileNames;
	}

	public void listDirectories(String directoryPath, Vector subdirectories) throws java.io.IOException {

		Debug.debugWrite("listDirectories() directoryPath=" + directoryPath);
		File file = new File(directoryPath);


	    FileFilter directoryFilter = new FileFilter() {
	        public boolean accept(File file) {
	            return file.isDirectory();
	        }
	    };

	    // Only direct subdirectories are listed. Each one is appended to the caller's Vector with
	    // a trailing "/", for example "/a/b/".
	    File[] directoriesOnly = file.listFiles(directoryFilter);

		if (directoriesOnly != null) {
			for (int i=0; i<directoriesOnly.length; i++) {
				subdirectories.addElement(directoriesOnly[i].getCanonicalPath() + "/");
			}
		}

		// The logged count is the Vector's total size, which includes any entries it held before
		// this call.
		Debug.debugWrite("listDirectories() Found " + subdirectories.size() + " directories in '" + directoryPath + "'");
	}
	
	public void writeFile(String path, byte[] fileBuffer) throws IOException {

		String pathFilename = path;
		File file = new File(pathFilename);

		try
		{
			// createNewFile throws when the parent directory is missing, which is the cue to
			// create the directories and retry once.
			file.createNewFile();
		} catch (Exception e) {
			Debug.debugWrite("Unable to write file!!");
			int lastSlash = pathFilename.lastIndexOf("/");
			String directoryname = pathFilename.substring(0, lastSlash);
			Debug.debugWrite("directoryname=" + directoryname);

			File dir = new File(directoryname);
			// mkdirs returns false when it creates nothing, and the method then returns without
			// writing anything or reporting an error.
			boolean dirCreated = dir.mkdirs();
			if (!dirCreated) {
				Debug.debugWrite("unable to create directory, check sd card!!");
				return;
			} else {
				Debug.debugWrite("Directory created");
			}
			file.createNewFile();
		}

		if (file.isFile()) {
			// FileOutputStream truncates an existing file, so the buffer replaces the previous
			// contents instead of being appended.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(fileBuffer);
			fos.close();
		}
	}

	public String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	public void openNativeItem(NativeItem nativeItem) {
		// The item is stored before the activity starts, so getCurrentNativeItem already returns
		// it. Request code 1000 identifies the result in this activity's onActivityResult.
		setCurrentNativeItem(nativeItem);
		activity.startActivityForResult(new Intent(activity,
				NativeItemActivity.class), 1000);
	}

	public NativeItem getCurrentNativeItem() {
		return currentNativeItem;
	}

	public void setCurrentNativeItem(NativeItem nativeItem) {
		this.currentNativeItem = nativeItem;
	}

	public InputStream getFileAsInputStream(String path) throws IOException {

		String pathFilename = path;
		File file = new File(pathFilename);
		InputStream is = null;
		if (file.isFile()) {
			FileInputStream fis = new FileInputStream(file);
			is = fis;
		} else {
			if (pathFilename.startsWith("content")
					|| pathFilename.startsWith("file://")) {
				ContentResolver contentResolver = activity.getContentResolver();
				Uri uri = Uri.parse(pathFilename);
				is = contentResolver.openInputStream(uri);
			}
		}
		return is;
	}

	public String getNativeFileName(String uriPath) {


		String nativeFilename = null;

		Cursor cursor = null;
		try {
			Uri uri = Uri.parse(uriPath);

			cursor = activity.getContentResolver().query(uri, DATA_PATH_PROJECTION, null, null, null);
			// No row, or a null cursor, leaves the result null. The finally block closes the
			// cursor even when the query throws.
			if (cursor != null && cursor.moveToFirst()) {
				nativeFilename = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return nativeFilename;
	}
	
	public void generateTactileFeedback() {
	}

	public int totalNumberOfFilesInDirectory(String pathFilename)
	throws FileNotFoundException {
		File file = new File(pathFilename);
		// Both files and subdirectories count. A null listing, which covers missing paths and
		// non-directories, is reported as FileNotFoundException instead of a count.
		File[] files = file.listFiles();
		if (files == null) //throw an exception :
			throw new FileNotFoundException("Unable to find " + pathFilename);
		else //return the total number of files in directory
			return files.length;
	}

	public String getLocale() {
		// Returns the system property's value as it stands, or null when it is not set.
		return System.getProperty("microedition.locale");
	}
	
	public Calendar getGregorianCalendarInstance(TimeZone timeZone) {
		Calendar calObj = null;
		// A null zone gives a calendar in the default time zone, at the current time.
		if (timeZone == null)
			calObj = new GregorianCalendar();
		else
			calObj = new GregorianCalendar(timeZone);
		return calObj;
	}
	
	public Calendar getGregorianCalendarInstance(int year, int month,
			int day, int hour, int minute, int second)
	{
		Calendar calObj = null;
		// GregorianCalendar months are zero-based, so month 0 is January; for example, (2020, 0,
		// 1, 0, 0, 0) is midnight at the start of January 1.
		calObj = new GregorianCalendar(year, month, day, hour, minute, second);
		return calObj;
	}
	
	public String uploadToYoutube(String videoFilePath, int tripServerId, double latitude, double longitude, String name, String description) throws WelvavexException
	{
		// Only the file path, name and activity reach the helper; the trip id, coordinates and
		// description take no part in the upload.
		String ytubeMediaID = AndroidYoutubeUploadHelper.upload(videoFilePath, name, activity);
		// A null ID from the helper means the upload failed, and it becomes a WelvavexException
		// instead of a null return.
		if (ytubeMediaID == null) {
			Debug.debugWrite("ytubeMediaID=" + ytubeMediaID);
			throw new WelvavexException("Youtube Upload Failed for " + name);
		}

		Debug.debugWrite("YtudeMediaId=" + ytubeMediaID);
		// Keeps only the text after the first "video:". The offset 6 is the length of that marker,
		// so "tag:x,video:abc" becomes "abc", and an id without the marker is returned unchanged.
		if (ytubeMediaID.indexOf("video:") != -1) {
			ytubeMediaID = ytubeMediaID.substring(ytubeMediaID.indexOf("video:") + 6);
			Debug.debugWrite("real YtudeMediaId=" + ytubeMediaID);
		}

		return ytubeMediaID;
	}

}
