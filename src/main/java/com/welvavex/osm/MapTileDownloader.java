package com.welvavex.osm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.andnav.osm.tileprovider.IRegisterReceiver;
import org.andnav.osm.tileprovider.OpenStreetMapTile;

/**
 * This tile downloader holds the common download functionality.  It is 
 * leveraged by the concrete downloader implementations to reduce code 
 * replication.
 * 
 */
public abstract class MapTileDownloader implements IMapTileDownloader {

	private IMapTileDownloadCallback downloadCallback;
	
	private ThreadGroup threadPool;
	private int threadPoolSize;
	
	/**
	 *  A set is used instead of a List so a tile can't be added more than
	 *  once.
	 */
	private HashSet<OpenStreetMapTile> activeDownloads;	
	private LinkedHashMap<OpenStreetMapTile, Object> pendingDownloads;
	
	private IRegisterReceiver registerReceiver;
	private ConnectionBroadcastReceiver broadcastReceiver;
	protected boolean connected = true;
	
	public MapTileDownloader(IMapTileDownloadCallback downloaderTile, IRegisterReceiver aRegisterReceiver){
		downloadCallback = downloaderTile;
		threadPool = new ThreadGroup(threadGroupName());
		threadPoolSize = 3;
		activeDownloads = new HashSet<OpenStreetMapTile>(threadPoolSize);
		pendingDownloads = new LinkedHashMap<OpenStreetMapTile, Object>(12, 0.1f, true){
				private static final long serialVersionUID = 6455337315681858866L;

				@Override protected boolean removeEldestEntry(Map.Entry<OpenStreetMapTile, Object> pEldest) {
					return size() > 10;
				}
		};
		
		this.registerReceiver = aRegisterReceiver; 
		
		broadcastReceiver = new ConnectionBroadcastReceiver();  
        final IntentFilter wifiFilter = new IntentFilter(); 
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); 
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
        registerReceiver.registerReceiver(broadcastReceiver, wifiFilter); 
	
	}
	
	// ========================
	//    abstract methods
	// ========================

	protected abstract byte[] getMapTileData(OpenStreetMapTile aTile, Hashtable aHeaders) throws 
		WelvavexNetworkException, InvalidCredentialsException, IOException, WelvavexException;

	protected abstract String threadGroupName();

	// ========================
	//    Main methods
	// ========================

	public void loadMapTile(OpenStreetMapTile aTile){
		synchronized (this.pendingDownloads) {
			if(activeDownloads.contains(aTile)){
				return; // already downloading
			}
		}

		final int activeCount = threadPool.activeCount();
		synchronized (this.pendingDownloads) {
			// Remove the tiles if load request from scratch.
			if(activeCount == 0 && !pendingDownloads.isEmpty()){
				clearQueue();
			}
			
			this.pendingDownloads.remove(aTile);
			this.pendingDownloads.put(aTile, null);
		}
		
		if(activeCount < threadPoolSize){
			Log.d("thread ", "start");
			Thread t = new Thread(threadPool, getTileLoaderRunnable());
			t.start();
		}
	}
	
	/**
	 * call this when the download threads need to shut down cleanly
	 */
	public void detach() {
		clearQueue();
		// interrupt the running workers
		threadPool.interrupt();
		threadPool = null;
		
		registerReceiver.unregisterReceiver(broadcastReceiver);
		registerReceiver = null;
        broadcastReceiver = null; 
	}
	
	private OpenStreetMapTile nextTileToDownload(){
		synchronized (this.pendingDownloads) {
			
			OpenStreetMapTile ret = null;
			if (pendingDownloads.isEmpty()) {
				ret = null;
			} else {
				Iterator<OpenStreetMapTile> it = pendingDownloads.keySet().iterator();
				if (it.hasNext()) {
					try {
						ret = it.next();
						pendingDownloads.remove(ret);
						activeDownloads.add(ret);
					} catch (ConcurrentModificationException e) {
						e.printStackTrace();
					}
				}
			}
			return ret;
		}
	}

	/** 
	 * isPersistentCacheEnabled is used to decide if Caches-Control headers should be obeyed. 
	 * This should be configurable in modules that inherit from MapTileDownloader and possibly 
	 * re-factored into that layer.
	 * 
	 * @return false if Cache-Control headers should not be considered, true if they should
	 */
	public boolean isPersistentCacheEnabled() {
		return true;
	}
	
	/**
	 * loadTile starts a network connection and retrieves the data for the specified tile.
	 * This data is then passed down to the downloadCallback object.
	 * 
	 * @param aTile the tile we need data for
	 * @throws WelvavexNetworkException 
	 * @throws InvalidCredentialsException 
	 * @throws IOException 
	 */
	private void loadTile(OpenStreetMapTile aTile) throws WelvavexNetworkException, InvalidCredentialsException, IOException, WelvavexException {

		boolean cacheEnabled = isPersistentCacheEnabled();
		
		final Hashtable<String,String> headers = new Hashtable<String, String>();
		// get the data for this tile
		byte[] imageData = getMapTileData(aTile, headers);
		
		// check if any caching headers are set  
		if( headers.get("cache-control") != null && 
			headers.get("cache-control").equals("no-cache") ) {
			cacheEnabled = false;
		}
		
		// forward the data on to the client
		downloadCallback.mapTileDataAvailable(aTile, imageData, cacheEnabled);
		// mark this tile as not actively being downloaded
		synchronized (this.pendingDownloads) {
			activeDownloads.remove(aTile);
		}
	}
	
	protected Runnable getTileLoaderRunnable() {
		return new Runnable() { public void run() {
			while(true) {
				OpenStreetMapTile nextTile = nextTileToDownload();
				if (nextTile == null) {
					break;
				}

				try {
					if(connected){
						loadTile(nextTile);
					} else {
						synchronized (pendingDownloads) {
							activeDownloads.remove(nextTile);
						}
					}
				}
				// Make to catch all potential errors to keep this thread alive.
				catch (final Throwable e) {
					synchronized (pendingDownloads) {
						activeDownloads.remove(nextTile);
					}
				}
			}
		}};
	}

	private void clearQueue() {
		synchronized (this.pendingDownloads) {
			/** clear the pending tiles queue. */
			pendingDownloads.clear();
		}
	}
	
	private void checkConnection(Context aContext) {
		WifiManager wm = (WifiManager)aContext.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wm.getWifiState();
		TelephonyManager tm = (TelephonyManager)aContext.getSystemService(Context.TELEPHONY_SERVICE);
		int dataState = tm.getDataState();
		connected = (wifiState == WifiManager.WIFI_STATE_ENABLED || dataState == TelephonyManager.DATA_CONNECTED);
	}
	
	class CantContinueException extends Exception {
		private static final long serialVersionUID = 146526524087765133L;
		
		public CantContinueException(String aDetailMessage) {
			super(aDetailMessage);
		}

		public CantContinueException(Throwable aThrowable) {
			super(aThrowable);
		}
	}

    private class ConnectionBroadcastReceiver extends BroadcastReceiver { 
        @Override 
        public void onReceive(final Context aContext, final Intent aIntent) { 
        	checkConnection(aContext);
        } // onReceive(.)

    } // ConnectionBroadcast

}
