/*
 * Moves map tile images between a size-capped on-device cache, user-supplied tile directories and
 * the network. Tiles passed to loadMapTile go to one loader thread that reads the cache root and
 * then each user subdirectory; a miss hands the tile to enqueue, which feeds download threads.
 * Download workers take real-time tiles before bulk tiles, fetch each image with the auth token,
 * attach it to the tile and, when caching is on, pass it to store. store makes room by deleting
 * the oldest paths listed by synchronizeWithFileSystem, which also resets the tracked cache size.
 * The queues, thread handles, oldest-files list and space counter are static and shared by all of
 * these threads.
 */
package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.ExpiredAuthTokenException;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.NetworkUtil;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapDataManager {
    /**
     * Handle to the single worker started for bulk requests; it is a RealTimeDownloadThread, so it
     * also serves the real-time queue first.
     */
    private static RealTimeDownloadThread bulkDownloadThread;
    /**
     * Created lazily by getMapDataManager; creating it starts the first cache scan.
     */
    private static MapDataManager dataManager;
    private static MapLoadThread mapLoadThread;
    /**
     * One slot per real-time worker, sized by the constructor; enqueue refills any empty or
     * finished slot.
     */
    private static RealTimeDownloadThread[] realTimeThreads;
    /**
     * Set before the user directories are listed, so they are listed at most once per process,
     * even when listing fails.
     */
    private static boolean userMapPathsLoaded;
    /**
     * FIFO of tiles waiting to be read from disk by the MapLoadThread.
     */
    private static Vector mapLoadQueue = new Vector();
    private static Vector realTimeQueue = new Vector();
    private static Vector bulkQueue = new Vector();
    /**
     * Filled by listDirectories in checkIfTileExists; each entry is prefixed as-is to a tile file
     * name to form a path.
     */
    private static Vector subDirPaths = new Vector();
    // Paths of the oldest cached tiles, oldest first; used for cache eviction.
    private static Vector leastRecentlyUsedTiles = new Vector();
    /**
     * Set from a full directory scan in synchronizeWithFileSystem, raised on each cache write and
     * lowered on each eviction.
     */
    private static long currentlyUsedSpace = 0;
    // Guards currentlyUsedSpace together with the cache writes, deletes and scans that change it.
    private static final Object spaceLock = new Object();
    /**
     * Read at class load and again at the start of every store call, so a changed cache-size
     * setting applies to the next write.
     */
    private static long maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize.get();
    /**
     * Not final because the constructor lowers it to 1 on low-performance devices; the change
     * persists for the process.
     */
    private static int NUM_REALTIME_THREADS = 3;
    /**
     * Raised once per bulk enqueue; together with bulkTilesDownloaded it gives bulk progress, and
     * both are cleared by resetBulkDownload.
     */
    private int bulkTilesPending;
    /**
     * Raised when a bulk tile is taken off the queue and again when a bulk response tile is
     * handled, before or without a successful write.
     */
    private int bulkTilesDownloaded;
    /**
     * Guarded by fileSynchLock; lets only one scan run, and a second caller returns at once
     * instead of waiting.
     */
    private boolean isSynchronizing;
    private final Object fileSynchLock;

    /**
     * Runs the first cache scan on its own thread so the constructor does not block on listing the
     * cache directory.
     */
    class FileSystemSyncThread extends Thread {
        public void run() {
            try {
                MapDataManager.this.synchronizeWithFileSystem();
            } catch (Exception e) {
                Debug.debugWrite(new StringBuffer().append("Exception sync'n with Fs!").append(e.toString()).toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs a cache file path with its modification time so the scan can sort files by age.
     */
    public class FileMod {
        public long modTimestamp;
        public String path;
    }

    public class FileModComparator implements Comparator {
        public int compareTo(Object o1, Object o2) {
            // Orders oldest first by the sign of the difference; for timestamps 1000 and 2500 the
            // difference is -1500, so -1 is returned and the 1000 entry sorts earlier.
            long diff = ((FileMod) o1).modTimestamp - ((FileMod) o2).modTimestamp;
            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        }
    }

    /**
     * Single disk reader; it ends once the queue is empty, and loadMapTile starts a new one when
     * needed.
     */
    public class MapLoadThread extends Thread {
        public MapLoadThread() {
            super("MapLoadThread");
        }

        public void run() {
            // The size check runs outside the lock; only this thread removes entries, so the
            // element read under the lock is present.
            while (MapDataManager.mapLoadQueue.size() > 0) {
                try {
                    MapTile mapTile;
                    synchronized (MapDataManager.mapLoadQueue) {
                        mapTile = (MapTile) MapDataManager.mapLoadQueue.elementAt(0);
                        MapDataManager.mapLoadQueue.removeElementAt(0);
                    }
                    byte[] imageData = null;
                    // Path in the cache root; it is also the path touched and dropped from the
                    // eviction list even when the bytes come from a user directory.
                    String filePath = new StringBuffer().append(ConfigurationManager.Maps.mapCacheRoot.get()).append(mapTile.getFilename()).toString();
                    // The disk is read only when caching is enabled and available and the tile is
                    // found in the root or a user directory; otherwise imageData stays null and
                    // the tile is sent to download.
                    if (ConfigurationManager.Maps.cachingEnabled.get() && ConfigurationManager.Maps.cachingAvailable.get() && MapDataManager.this.checkIfTileExists(mapTile.getFilename())) {
                        try {
                            imageData = Application.getPlatformProvider().getFile(filePath);
                        } catch (Exception ioe) {
                            ioe.printStackTrace();
                        }
                        int i;
                        // Root read gave nothing: each user directory is tried in order and the
                        // first non-null read wins.
                        if (imageData == null) {
                            for (i = 0; i < MapDataManager.subDirPaths.size(); i++) {
                                try {
                                    imageData = Application.getPlatformProvider().getFile(new StringBuffer().append((String) MapDataManager.subDirPaths.elementAt(i)).append(mapTile.getFilename()).toString());
                                    if (imageData != null) {
                                        break;
                                    }
                                } catch (Exception ioe) {
                                    ioe.printStackTrace();
                                    Debug.debugWrite(new StringBuffer().append("IOException loading file:").append(ioe.toString()).toString());
                                }
                            }
                        }
                    }
                    if (imageData != null) {
                        try {
                            // The file holds a serialized MapTile as written by store, so it is
                            // deserialized and only its image is copied onto the requested tile.
                            mapTile.img = MapTile.deserialize(imageData).img;
                        } catch (Throwable e) {
                            Debug.debugWrite(new StringBuffer().append("MDM:: Exception creating image: ").append(e).toString());
                        }
                        try {
                            // Touching refreshes the modification time, so the tile sorts as newer
                            // on the next scan; removing it from the list below keeps it from
                            // being evicted before then.
                            Application.getPlatformProvider().touchFile(filePath);
                        } catch (Throwable e) {
                            Debug.debugWrite(new StringBuffer().append("MDM:: Exception touching file: ").append(e).toString());
                        }
                        MapDataManager.leastRecentlyUsedTiles.removeElement(filePath);
                        Application.repaint();
                    } else {
                        // A disk miss goes to the real-time download queue, not the bulk queue.
                        MapDataManager.this.enqueue(mapTile, false);
                    }
                } catch (OutOfMemoryError e) {
                    if (ConfigurationManager.Bugs.lowMemory.get()) {
                        Application.getApplicationContainer().alert(new StringBuffer().append(ResourceManager.getString("lowMem")).append("!").toString(), ResourceManager.getString("plSaveTrip"));
                    }
                }
            }
        }
    }

    /**
     * Download worker that serves both queues and ends when both are empty; tile holds the tile
     * being fetched.
     */
    public class RealTimeDownloadThread extends Thread {
        MapTile tile;

        public RealTimeDownloadThread() {
            super("RealTimeDownloadThread");
        }

        public void run() {
            while (MapDataManager.realTimeQueue.size() > 0 || MapDataManager.bulkQueue.size() > 0) {
                byte[] imgData;
                Hashtable headers;
                // Cleared each pass so a tile from an earlier pass is not handled again when other
                // workers emptied both queues.
                this.tile = null;
                try {
                    synchronized (MapDataManager.realTimeQueue) {
                        if (MapDataManager.realTimeQueue.size() > 0) {
                            this.tile = (MapTile) MapDataManager.realTimeQueue.elementAt(0);
                            MapDataManager.realTimeQueue.removeElementAt(0);
                        }
                    }
                    // The bulk queue is read only when no real-time tile was waiting, so tiles
                    // requested for display go first.
                    if (this.tile == null) {
                        synchronized (MapDataManager.bulkQueue) {
                            if (MapDataManager.bulkQueue.size() > 0) {
                                this.tile = (MapTile) MapDataManager.bulkQueue.elementAt(0);
                                MapDataManager.bulkQueue.removeElementAt(0);
                                // Counted as downloaded when taken off the queue, before the fetch
                                // is attempted.
                                MapDataManager.this.bulkTilesDownloaded = MapDataManager.this.bulkTilesDownloaded + 1;
                            }
                        }
                    }
                    // Tiles already in the cache root or a user directory are skipped, for example
                    // a tile enqueued twice that another worker stored meanwhile.
                    if (this.tile != null && !MapDataManager.this.checkIfTileExists(this.tile.getFilename())) {
                        headers = new Hashtable();
                        // The network call fills headers with the response headers; store reads
                        // cache-control from them.
                        imgData = getMapTileImage(this.tile, headers);
                        if (imgData != null) {
                            this.tile.imgData = imgData;
                            // The decoded image is shown at once; the raw bytes stay on the tile
                            // only until store has run and are cleared afterwards to free memory.
                            this.tile.img = Application.getPlatformProvider().createImage(imgData, 0, imgData.length);
                            Application.repaint();
                            if (ConfigurationManager.Maps.cachingEnabled.get() && ConfigurationManager.Maps.cachingAvailable.get()) {
                                MapDataManager.this.store(this.tile, headers);
                            }
                            this.tile.imgData = null;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    if (ConfigurationManager.Bugs.lowMemory.get()) {
                        Application.getApplicationContainer().alert(new StringBuffer().append(ResourceManager.getString("lowMem")).append("!").toString(), ResourceManager.getString("plSaveTrip"));
                    }
                } catch (Throwable t) {
                    Debug.debugWrite(new StringBuffer().append("Exception downloading!").append(t.toString()).toString());
                }
            }
        }

        /**
         * Appends the current auth token to the tile URL. On ExpiredAuthTokenException it reads
         * the token again from Application and retries once; a failing retry or any other
         * exception returns null, which makes the caller skip the tile.
         */
        private byte[] getMapTileImage(MapTile tile, Hashtable headers) throws IOException, WelvavexException {
            byte[] imgData = null;
            try {
                imgData = NetworkUtil.create().executeRemoteMethod(new StringBuffer().append(tile.url).append("&authToken=").append(Application.getInstance().getAuthToken()).toString(), null, null, false, headers, null);
            } catch (ExpiredAuthTokenException e) {
                Debug.debugWrite(new StringBuffer().append("getMapTileImage() e.getMessage=").append(e.getMessage()).append("e.class=").append(e.getClass().getName()).toString());
                try {
                    imgData = NetworkUtil.create().executeRemoteMethod(new StringBuffer().append(tile.url).append("&authToken=").append(Application.getInstance().getAuthToken()).toString(), null, null, false, headers, null);
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            } catch (Exception e) {
            }
            return imgData;
        }
    }

    /**
     * Groups up to BULK_DOWNLOAD_SIZE uncached bulk tiles, keyed by quadKey, into one server
     * request through getBulkTiles, then passes the tiles the response did not deliver back to
     * enqueue as bulk requests.
     */
    public class BulkDownloadThread extends Thread {
        private static final int BULK_DOWNLOAD_SIZE = 10;
        MapTile currentTile;
        Hashtable tiles;

        public BulkDownloadThread() {
            super("BulkDownloadThread");
        }

        public void run() {
            // The map lives across batches; an entry leaves it only when the response delivers
            // that tile.
            this.tiles = new Hashtable(10);
            while (MapDataManager.bulkQueue.size() > 0) {
                try {
                    // Fills the batch until it holds 10 tiles or the bulk queue is empty; tiles
                    // already in the cache root are dropped by the continue below.
                    while (this.tiles.size() < BULK_DOWNLOAD_SIZE && MapDataManager.bulkQueue.size() > 0) {
                        synchronized (MapDataManager.bulkQueue) {
                            this.currentTile = (MapTile) MapDataManager.bulkQueue.elementAt(0);
                            MapDataManager.bulkQueue.removeElementAt(0);
                        }
                        String filePath = new StringBuffer().append(ConfigurationManager.Maps.mapCacheRoot.get()).append(this.currentTile.getFilename()).toString();
                        // Checks only the cache root, not the user directories that
                        // checkIfTileExists also searches.
                        if (ConfigurationManager.Maps.cachingEnabled.get() && ConfigurationManager.Maps.cachingAvailable.get() && Application.getPlatformProvider().fileExists(filePath)) {
                            continue;
                        }
                        this.tiles.put(this.currentTile.quadKey, this.currentTile);
                    }
                    // The whole batch is requested with the map type of the last dequeued tile;
                    // 's' is used only when no tile was ever dequeued.
                    getBulkTiles(this.currentTile != null ? this.currentTile.mapType : 's', this.tiles);
                    // Tiles still in the map were not returned; enqueue adds them to the bulk
                    // queue again and raises bulkTilesPending for each.
                    Enumeration e = this.tiles.elements();
                    while (e.hasMoreElements()) {
                        MapDataManager.this.enqueue((MapTile) e.nextElement(), true);
                    }
                } catch (ExpiredAuthTokenException e) {
                    Debug.debugWrite(new StringBuffer().append("BulkDownloadThread.run() e.getMessage=").append(e.getMessage()).append("e.class=").append(e.getClass().getName()).toString());
                } catch (OutOfMemoryError e) {
                    if (ConfigurationManager.Bugs.lowMemory.get()) {
                        Application.getApplicationContainer().alert(new StringBuffer().append(ResourceManager.getString("lowMem")).append("!").toString(), ResourceManager.getString("plSaveTrip"));
                    }
                } catch (Throwable t) {
                    Debug.debugWrite(new StringBuffer().append("Exception downloading!").append(t.toString()).toString());
                }
            }
        }

        /**
         * Sends the requested tiles, serialized one after another into the request body, and reads
         * the reply as a run of type byte plus tile. Each returned tile that was requested and has
         * an image is written to the cache, and every requested tile that came back is removed
         * from the map.
         */
        private void getBulkTiles(char mapType, Hashtable tiles) throws Exception {
            byte[] output = null;
            Hashtable headers = new Hashtable();
            PositionalInputStream pis = null;
            ObjectInputStream ois = null;
            try {
                String remoteCommand = new StringBuffer().append("method=Mapping.GetBulkTiles&mapType=").append(mapType).append("&authToken=").append(Application.getInstance().getAuthToken()).toString();
                NetworkUtil networkUtil = NetworkUtil.create();
                networkUtil.executeRemoteMethod(remoteCommand);
                ObjectOutputStream oos = new ObjectOutputStream();
                Enumeration e = tiles.elements();
                while (e.hasMoreElements()) {
                    ((MapTile) e.nextElement()).serialize(oos);
                }
                // The response headers land in headers and are reused for every tile stored from
                // this reply, so one no-cache header skips them all.
                output = networkUtil.executeRemoteMethod(remoteCommand, oos.toByteArray(), null, false, headers, null);
                if (output != null) {
                    pis = new PositionalInputStream(output);
                    ois = new ObjectInputStream(pis);
                    int objectType = ois.readByte();
                    // Each tile in the response is preceded by a type byte of 10
                    while (objectType == 10) {
                        MapTile tile = MapTile.deserialize(ois);
                        // Tiles in the reply that were not requested are read and ignored.
                        if (tiles.containsKey(tile.quadKey)) {
                            if (tile.img != null) {
                                MapDataManager.this.store(tile, headers);
                            }
                            // Raw bytes are dropped after storing; the tile is removed from the
                            // map whether or not it carried an image.
                            tile.imgData = null;
                            tiles.remove(tile.quadKey);
                            MapDataManager.this.bulkTilesDownloaded = MapDataManager.this.bulkTilesDownloaded + 1;
                        }
                        try {
                            // The loop ends when reading the next byte fails at end of stream, or
                            // when a type byte other than 10 is read.
                            objectType = ois.readByte();
                        } catch (IOException endOfStream) {
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                try {
                    if (ois != null) {
                        ois.close();
                    }
                    if (pis != null) {
                        pis.close();
                    }
                } catch (IOException ioe) {
                    Debug.debugWrite(new StringBuffer().append("MDM::GBT Error closing input stream: ").append(ioe).toString());
                }
                throw e;
            }
            // Normal path: the same close steps as the failure path.
            try {
                if (ois != null) {
                    ois.close();
                }
                if (pis != null) {
                    pis.close();
                }
            } catch (IOException ioe) {
                Debug.debugWrite(new StringBuffer().append("MDM::GBT Error closing input stream: ").append(ioe).toString());
            }
        }
    }

    /**
     * The thread count is fixed before the slot array is sized, then the first cache scan is
     * started in the background.
     */
    public MapDataManager() {
        this.bulkTilesPending = 0;
        this.bulkTilesDownloaded = 0;
        this.isSynchronizing = false;
        this.fileSynchLock = new Object();
        if (ConfigurationManager.Bugs.lowPerformance.get()) {
            NUM_REALTIME_THREADS = 1;
        }
        realTimeThreads = new RealTimeDownloadThread[NUM_REALTIME_THREADS];
        new FileSystemSyncThread().start();
    }

    /**
     * Read without taking spaceLock, so the value can be mid-update while a scan or store runs.
     */
    public long getCurrentMapCacheSize() {
        return currentlyUsedSpace;
    }

    public int getBulkTilesPending() {
        return this.bulkTilesPending;
    }

    public int getBulkTilesDownloaded() {
        return this.bulkTilesDownloaded;
    }

    public void resetBulkDownload() {
        this.bulkTilesPending = 0;
        this.bulkTilesDownloaded = 0;
    }

    public static MapDataManager getMapDataManager() {
        if (dataManager == null) {
            dataManager = new MapDataManager();
        }
        return dataManager;
    }

    /**
     * True only while the thread started for bulk requests is running.
     */
    public boolean bulkDownloadInProgress() {
        return bulkDownloadThread != null && bulkDownloadThread.isAlive();
    }

    public void loadMapTile(MapTile tile) {
        // The tile is queued before the thread check so a newly started thread finds it; a live
        // thread picks it up on its next pass.
        mapLoadQueue.addElement(tile);
        if (mapLoadThread == null || !mapLoadThread.isAlive()) {
            mapLoadThread = new MapLoadThread();
            mapLoadThread.start();
        }
    }

    /**
     * Bulk tiles share one worker, started only when none is alive. Real-time tiles fill every
     * empty or finished slot, so up to NUM_REALTIME_THREADS workers run, each also serving the
     * bulk queue once the real-time queue is empty.
     */
    public void enqueue(MapTile tile, boolean isBulkRequest) {
        int i;
        if (isBulkRequest) {
            bulkQueue.addElement(tile);
            this.bulkTilesPending++;
            if (bulkDownloadThread == null || !bulkDownloadThread.isAlive()) {
                bulkDownloadThread = new RealTimeDownloadThread();
                bulkDownloadThread.start();
                return;
            }
            return;
        }
        realTimeQueue.addElement(tile);
        for (i = 0; i < NUM_REALTIME_THREADS; i++) {
            if (realTimeThreads[i] == null || !realTimeThreads[i].isAlive()) {
                realTimeThreads[i] = new RealTimeDownloadThread();
                realTimeThreads[i].start();
            }
        }
    }

    /**
     * Serializes the tile with its image, evicts the oldest cached files until it fits, then
     * writes it unless the response said no-cache. Example: cap 1,000,000, used 990,000, tile
     * 15,000 gives 1,005,000, over the cap; deleting an 8,000-byte file leaves 982,000, and
     * 982,000 plus 15,000 is 997,000, so the tile is written.
     */
    private void store(MapTile tile, Hashtable headers) {
        maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize.get();
        byte[] tileData = null;
        try {
            // A serialization failure leaves tileData null and nothing is written.
            tileData = tile.serialize(true);
        } catch (IOException e) {
        }
        if (tileData != null) {
            // Evict the oldest cached tiles until the new tile fits
            while (((long) tileData.length) + currentlyUsedSpace > maxAllowedSpace) {
                // An empty list triggers a rescan to refill it; if it is still empty, because
                // another scan was running or no files exist, the loop breaks and the tile is
                // written over the cap.
                if (leastRecentlyUsedTiles.size() == 0) {
                    try {
                        synchronizeWithFileSystem();
                    } catch (Exception e) {
                        Debug.debugWrite(new StringBuffer().append("Exception sync'n with Fs2!").append(e.toString()).toString());
                    }
                }
                synchronized (leastRecentlyUsedTiles) {
                    if (leastRecentlyUsedTiles.size() == 0) {
                        break;
                    }
                    String fileToDelete = (String) leastRecentlyUsedTiles.firstElement();
                    leastRecentlyUsedTiles.removeElement(fileToDelete);
                    try {
                        // The size is read before deletion; if the size read or the delete fails,
                        // the counter is not lowered, but the path has already left the list.
                        synchronized (spaceLock) {
                            long deletedImageSize = Application.getPlatformProvider().getFileSize(fileToDelete);
                            Application.getPlatformProvider().deleteFile(fileToDelete);
                            currentlyUsedSpace -= deletedImageSize;
                        }
                    } catch (Exception e) {
                        Debug.debugWrite(new StringBuffer().append("MDM:: Exception getting file size: ").append(fileToDelete).toString());
                    }
                }
            }
            boolean cacheTile = true;
            // Caching is skipped only when headers has a cache-control value equal to "no-cache"
            // ignoring case, such as "No-Cache"; null headers or a missing or other value still
            // cache. Eviction has already happened by this point either way.
            if (!(headers == null || !headers.containsKey("cache-control") || ((String) headers.get("cache-control")) == null || !((String) headers.get("cache-control")).equalsIgnoreCase("no-cache"))) {
                cacheTile = false;
            }
            if (cacheTile) {
                try {
                    synchronized (spaceLock) {
                        // Tiles are written only to the cache root, never to user directories.
                        Application.getPlatformProvider().writeFile(new StringBuffer().append(ConfigurationManager.Maps.mapCacheRoot.get()).append(tile.getFilename()).toString(), tileData);
                        currentlyUsedSpace += (long) tileData.length;
                    }
                    Application.repaint();
                    return;
                } catch (IOException e) {
                    Debug.debugWrite("MDM:: Exception writing tile to file system");
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Does nothing when caching is disabled. Otherwise, under spaceLock, it lists the cache root,
     * sums the file sizes into currentlyUsedSpace and rebuilds leastRecentlyUsedTiles from the 100
     * oldest files.
     */
    private void synchronizeWithFileSystem() {
        if (ConfigurationManager.Maps.cachingEnabled.get()) {
            synchronized (this.fileSynchLock) {
                if (this.isSynchronizing) {
                    return;
                }
                this.isSynchronizing = true;
            }
            synchronized (spaceLock) {
                AdvancedVector timestamps = new AdvancedVector();
                Vector files;
                try {
                    files = Application.getPlatformProvider().listFiles(ConfigurationManager.Maps.mapCacheRoot.get());
                } catch (IOException e) {
                    files = new Vector();
                }
                int i;
                // With 150 files in the cache, only the 100 with the earliest modification times
                // are kept as eviction candidates.
                int maxOldFileListSize = 100;
                long totalSize = 0;
                Comparator comparator = new FileModComparator();
                for (i = 0; i < files.size(); i++) {
                    String filePath = (String) files.elementAt(i);
                    if (filePath != null) {
                        FileMod fm = new FileMod();
                        fm.path = (String) files.elementAt(i);
                        try {
                            fm.modTimestamp = Application.getPlatformProvider().getModificationDate(filePath);
                        } catch (IOException ioe) {
                            // An unreadable modification date is treated as now, so the file sorts
                            // as newest and is unlikely to stay among the oldest.
                            fm.modTimestamp = System.currentTimeMillis();
                            Debug.debugWrite(new StringBuffer().append("MDM:: Exception getting mod date: ").append(ioe).toString());
                        }
                        long fileSize = 0;
                        try {
                            // A size that cannot be read counts as 0 toward the total.
                            fileSize = Application.getPlatformProvider().getFileSize(filePath);
                        } catch (IOException ioe2) {
                            Debug.debugWrite(new StringBuffer().append("MDM:: Exception getting file size: ").append(ioe2).toString());
                        }
                        totalSize += fileSize;
                        // Keep only the oldest files, sorted by modification time
                        timestamps.addElementSorted(fm, comparator);
                        if (timestamps.size() > maxOldFileListSize) {
                            timestamps.removeElementAt(timestamps.size() - 1);
                        }
                    }
                }
                // The reference is replaced with a fresh Vector holding the paths oldest first.
                leastRecentlyUsedTiles = new Vector();
                for (i = 0; i < timestamps.size(); i++) {
                    leastRecentlyUsedTiles.insertElementAt(((FileMod) timestamps.elementAt(i)).path, i);
                }
                // The scanned total overwrites the running count, replacing any earlier value.
                currentlyUsedSpace = totalSize;
            }
            synchronized (this.fileSynchLock) {
                this.isSynchronizing = false;
            }
        }
    }

    /**
     * Checks the cache root only when caching is enabled and available, then falls back to the
     * user directories, which are listed on first use. It returns true at the first match, and
     * false when nothing matches or an error stops the search.
     */
    private boolean checkIfTileExists(String fileName) {
        Debug.debugWrite(new StringBuffer().append("MDM:c:fn:").append(fileName).toString());
        boolean fileExists = false;
        String filePath = new StringBuffer().append(ConfigurationManager.Maps.mapCacheRoot.get()).append(fileName).toString();
        try {
            if (ConfigurationManager.Maps.cachingEnabled.get() && ConfigurationManager.Maps.cachingAvailable.get()) {
                if (Application.getPlatformProvider().fileExists(filePath)) {
                    fileExists = true;
                } else {
                    fileExists = false;
                }
            }
        } catch (IOException e) {
        }
        Debug.debugWrite(new StringBuffer().append("MDM:c:e?:").append(fileExists).toString());
        if (!fileExists) {
            Debug.debugWrite(new StringBuffer().append("MDM:c:sds:").append(subDirPaths.size()).toString());
            try {
                // The flag is set before listing, so a failed listing is not retried on later
                // calls.
                if (!userMapPathsLoaded) {
                    String userCacheDirPath = new StringBuffer().append(ConfigurationManager.sdCardRoot.get()).append(ConfigurationManager.Maps.userMapCache.get()).toString();
                    userMapPathsLoaded = true;
                    Application.getPlatformProvider().listDirectories(userCacheDirPath, subDirPaths);
                    Debug.debugWrite(new StringBuffer().append("MDM:c:sds:").append(subDirPaths.size()).toString());
                }
                for (int i = 0; i < subDirPaths.size(); i++) {
                    filePath = new StringBuffer().append((String) subDirPaths.elementAt(i)).append(fileName).toString();
                    if (Application.getPlatformProvider().fileExists(filePath)) {
                        fileExists = true;
                        Debug.debugWrite(new StringBuffer().append("MDM:c:sds:p:").append(filePath).append(",e? ").append(fileExists).toString());
                        break;
                    }
                }
            } catch (IOException ignore) {
                ignore.printStackTrace();
                Debug.debugWrite(new StringBuffer().append("MDM:c:ex:").append(ignore).toString());
            } catch (Throwable e) {
                e.printStackTrace();
                Debug.debugWrite(new StringBuffer().append("MDM:c:ex:").append(e).toString());
            }
        }
        Debug.debugWrite(new StringBuffer().append("MDM:c:e f?:").append(fileExists).toString());
        return fileExists;
    }
}
