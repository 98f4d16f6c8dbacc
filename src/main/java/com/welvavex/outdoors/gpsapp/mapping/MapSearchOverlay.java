/*
 * Draws trip search results on a map as pin icons and fetches them per map tile on a background
 * thread. On each paint, every visible tile is looked up in levelOneCache; a miss stores an empty
 * placeholder, puts a SearchBean at the front of searchDownloadQueue and wakes TripSearchThread.
 * The thread takes beans from the front, drops tiles that are no longer on the map, asks
 * TripSearchManager for trips inside the tile's bounds and swaps the filtered results into the
 * cache, then requests a repaint so the next paint draws them. searchAccessHistory keeps tiles in
 * least-recently-used order to cap the cache size. start must be called before queued tiles are
 * searched, and stop ends the thread.
 */
package com.welvavex.outdoors.gpsapp.mapping;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.mapping.MapControl;
import com.welvavex.mobile.ui.mapping.MapOverlay;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.ImageUtil;
import com.welvavex.mobile.util.TextUtil;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.onlinesearch.TripSearchManager;
import com.welvavex.outdoors.gpsapp.restapi.TripSearch;

import java.util.Hashtable;
import java.util.Vector;

public class MapSearchOverlay implements MapOverlay
{
    /**
     * Assigned during paint and read by the search thread in isOnMap; it stays null until the
     * first paint with results shown, and the thread then skips the on-map check.
     */
    private MapControl map;
    /**
     * Maps a quadKey to a Vector of Trip. An empty Vector stands in while a search is pending, and
     * the key being present is what stops the same tile from being queued again.
     */
    public Hashtable levelOneCache;
    /**
     * Newest requests are inserted at index 0 and the thread also takes index 0, so the most
     * recently requested tile is searched first.
     */
    public Vector searchDownloadQueue;
    /**
     * Extra touch margin in pixels around the trip icon, split evenly between the two sides.
     */
    private final int TOUCH_BUFFER = 20;
    /**
     * 10 by default, 16 on Android, and 6 when the low-memory or low-performance flag is set; the
     * low-memory check runs last, so it wins over Android.
     */
    private int LEVEL_ONE_CACHE_SIZE;

    private ImageWrapper tripIcon;
    private ImageWrapper tripIconShadow;
    /**
     * Parallel to tripSearchResults: element i of each comes from the same drawTrip call, so a
     * touched region's index picks its Trip.
     */
    private Vector tripSearchResultsTouchRegions;
    private Vector tripSearchResults;

    /**
     * Quadkeys from least to most recently used; after a cache miss it is trimmed to
     * LEVEL_ONE_CACHE_SIZE.
     */
    private Vector searchAccessHistory;

    /**
     * Offset of the activity icon from the pin position, applied to both x and y.
     */
    private int deltaActivity;
    private int deltaShadow;
    private boolean mShowSearchResults;

    private TripSearchThread searchThread;

    public MapSearchOverlay()
    {
        levelOneCache = new Hashtable();
        searchDownloadQueue = new Vector();
        LEVEL_ONE_CACHE_SIZE = 10;

        tripIcon = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_trip"));
        tripIconShadow = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_trip_shadow"));
        tripSearchResultsTouchRegions = new Vector();
        tripSearchResults = new Vector();

        searchAccessHistory = new Vector();

        deltaActivity = -4;
        deltaShadow = 8;

        mShowSearchResults = false;

        // Created here but not started, so nothing is searched until start is called.
        searchThread = new TripSearchThread();

        if (ConfigurationManager.isAndroid.get())
        {
            LEVEL_ONE_CACHE_SIZE = 16;
        }

        if (ConfigurationManager.Bugs.lowMemory.get() || ConfigurationManager.Bugs.lowPerformance.get())
        {
            LEVEL_ONE_CACHE_SIZE = 6;
        }
    }
    
    public void start()
    {
        searchThread.start();
    }

    public void setShowSearchResults(boolean show)
    {
        mShowSearchResults = show;
    }

    public boolean getShowSearchResults()
    {
        return mShowSearchResults;
    }

    public void paintMapOverlay(MapControl map, GraphicsWrapper g, int left, int top, int width, int height, double centerLat, double centerLng, int levelOfDetail, boolean isDragging)
    {
        String quadKey;
        int x;

        // Cleared on every paint, even when results are hidden, so touch lookups find nothing
        // while the overlay is off.
        tripSearchResultsTouchRegions.removeAllElements();
        tripSearchResults.removeAllElements();

        if (mShowSearchResults)
        {
            // this map variable assigned in paint used in run in the searchThread when verifying the searchBeans are on the map 
            this.map = map;
            
            // only search and draw when a tile spans less than 200km
            if (TileSystem.GroundResolution(centerLat, levelOfDetail) * 256 < 200000)
            {
                tripSearchResultsTouchRegions.removeAllElements();
                tripSearchResults.removeAllElements();

                // The visible tile range comes from the view corners (0,0) and (width,height)
                // converted to absolute pixels; both loops are inclusive, so partly visible edge
                // tiles are included.
                int[] startTileXY = TileSystem.PixelXYToTileXY(map.viewXToAbsoluteX(0), map.viewYToAbsoluteY(0));
                int[] endTileXY = TileSystem.PixelXYToTileXY(map.viewXToAbsoluteX(width), map.viewYToAbsoluteY(height));

                for (int x2 = startTileXY[0]; x2 <= endTileXY[0]; x2++)
                {
                    x = x2;
                    for (int y2 = startTileXY[1]; y2 <= endTileXY[1]; y2++)
                    {
                        int y = y2;
                        // The quadKey has one character per level, which isOnMap and the search
                        // thread use to recover the level of detail.
                        quadKey = TileSystem.TileXYToQuadKey(x, y, levelOfDetail);

                        // A tile seen for the first time returns an empty placeholder, so its
                        // trips appear only after the thread fills the cache and the repaint it
                        // requests runs.
                        Vector tileTripResults = getTileTripResults(quadKey, x, y, levelOfDetail);

                        if (tileTripResults != null && tileTripResults.size() > 0)
                        {
                            // draw trips
                            for (int j = 0; j < tileTripResults.size(); j++)
                            {
                                Trip searchResultTrip = (Trip)tileTripResults.elementAt(j);
                                drawTrip(g, left, top, levelOfDetail, searchResultTrip);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On a hit, the cached Vector is returned and the tile moves to the end of the access history.
     * On a miss, the tile gets an empty placeholder, a queued search and a history entry, and the
     * oldest tiles are then evicted while the history exceeds LEVEL_ONE_CACHE_SIZE.
     */
    private Vector getTileTripResults(String quadKey, int tileX, int tileY, int levelOfDetail)
    {
        Vector trips;
        // if results are cached use them, otherwise we need to get the tile and add it to the top of the queue
        if (levelOneCache.containsKey(quadKey))
        {
            trips = (Vector)levelOneCache.get(quadKey);
            // a hit makes this tile the most recently used
            searchAccessHistory.removeElement(quadKey);
            searchAccessHistory.addElement(quadKey);
        }
        else
        {
            trips = new Vector();
            levelOneCache.put(quadKey, trips);
            // add a search bean to the queue
            SearchBean searchBean = new SearchBean(quadKey, tileX, tileY);
            // add to first element so most recent are at top
            searchDownloadQueue.insertElementAt(searchBean, 0);

            // wake the search thread
            synchronized (searchThread)
            {
                searchThread.notify();
            }

            // keep track of what the oldest elements are so we dont run out of memory
            searchAccessHistory.removeElement(quadKey);
            searchAccessHistory.addElement(quadKey);

            while (searchAccessHistory.size() > LEVEL_ONE_CACHE_SIZE)
            {
                // For example, with a limit of 10, the 11th distinct tile pushes out the quadKey
                // at index 0, which is removed from the history, from the download queue if still
                // waiting, and from the cache.
                String quadkey = (String)searchAccessHistory.elementAt(0);
                searchAccessHistory.removeElementAt(0);

                // need to delete from queue if its still there
                // deleting from cache is easy
                synchronized (searchDownloadQueue)
                {
                    // The lookup and the removal run under the queue's lock, so the index cannot
                    // shift if the thread takes the head element in between.
                    int elementId = findElementId(quadkey);

                    if (elementId != -1)
                    {
                        searchDownloadQueue.removeElementAt(elementId);
                    }
                }
                // Once the key is gone from the cache, a search response that arrives later for
                // this tile is discarded by the listener's containsKey check.
                levelOneCache.remove(quadkey);
            }
        }
        return trips;
    }

    /**
     * Linear scan returning the index of the first queued bean with an equal quadKey, or -1 when
     * none matches.
     */
    private int findElementId(String quadkey)
    {
        int id = -1;
        for (int i = 0; i < searchDownloadQueue.size(); i++)
        {
            SearchBean searchBean = (SearchBean)searchDownloadQueue.elementAt(i);
            if (quadkey.equals(searchBean.quadKey))
            {
                id = i;
                break;
            }
        }

        return id;
    }

    /**
     * Projects the trip's trail head to a pixel, draws the pin, its shadow and the small activity
     * icon there, and records a touch region and the trip at matching indexes.
     */
    private void drawTrip(GraphicsWrapper g, int left, int top, int levelOfDetail, Trip searchResultTrip)
    {
        Pixel tripSearchResultPixel;
        tripSearchResultPixel = map.getPixelCoordinate(searchResultTrip.getTrailHeadLatitude(), searchResultTrip.getTrailHeadLongitude());
        ImageWrapper tripIconActivity = getSmallActivityIcon(searchResultTrip.getActivity());
        g.drawImage(tripIcon, tripSearchResultPixel.x + left, tripSearchResultPixel.y + top, 3);

        g.drawImage(tripIconShadow, tripSearchResultPixel.x + left, tripSearchResultPixel.y + top, 3);

        g.drawImage(tripIconActivity, tripSearchResultPixel.x + left + deltaActivity, tripSearchResultPixel.y + top + deltaActivity, 3);

        // add a touch region for the POI regardless of whether it actually is visible
        TouchRegion poiRegion = new TouchRegion(tripSearchResultPixel.x + left - tripIcon.getWidth() / 2 - TOUCH_BUFFER / 2, tripSearchResultPixel.y + top - tripIcon.getHeight() / 2 - TOUCH_BUFFER / 2, tripIcon.getWidth() + TOUCH_BUFFER, tripIcon.getHeight() + TOUCH_BUFFER);
        // The region is centred on the pin: with a 24x24 icon and TOUCH_BUFFER 20 it spans 44x44
        // pixels, starting 22 pixels left of and above the pin point.
        tripSearchResultsTouchRegions.addElement(poiRegion);
        tripSearchResults.addElement(searchResultTrip);
    }

    private ImageWrapper getSmallActivityIcon(Activity activity)
    {
        // The small variant path is built by replacing ".png" with "_s.png", so "hike.png" becomes
        // "hike_s.png".
        String smallIconPath = TextUtil.replace(activity.getImagePath(), ".png", "_s.png");
        return ImageUtil.getCacheImage(smallIconPath);
    }

    /**
     * Waking the thread lets it leave wait and see running as false; because the inner loop drains
     * the queue before re-checking running, beans still queued are processed first.
     */
    public void stop()
    {
        searchThread.running = false;
        synchronized (searchThread)
        {
            searchThread.notifyAll();
        }
    }

    /**
     * The returned Vector is the overlay's own, which the next paint clears and refills.
     */
    public Vector getSearchTouchRegions()
    {
        return tripSearchResultsTouchRegions;
    }

    public Vector getSearchResults()
    {
        return tripSearchResults;
    }

    /**
     * Identifies one tile to search by its quadKey and tile coordinates.
     */
    public class SearchBean
    {
        public String quadKey;
        public int tileX;
        public int tileY;

        public SearchBean(String quadKey, int tileX, int tileY)
        {
            this.quadKey = quadKey;
            this.tileX = tileX;
            this.tileY = tileY;
        }

        /**
         * True only when the tile overlaps the view horizontally and vertically and the map is
         * still at the tile's level of detail.
         */
        public boolean isOnMap(MapControl map)
        {
            boolean latOk = false;
            boolean lngOk = false;
            boolean altOk = false;
            boolean result = false;

            int tileLevelOfDetail = quadKey.length();

            // check to see if the tile is onscreen
            // that is translate the tile pixel coords into the screen
            // coords and see if this overlaps in x or y appropriately
            int[] pixelXY = TileSystem.TileXYToPixelXY(tileX, tileY);
            int tileLeft = map.absoluteXToViewX(pixelXY[0]);

            int tileTop = map.absoluteYToViewY(pixelXY[1]);

            int tileRight = tileLeft + 256;
            int tileBottom = tileTop + 256;
            // Because the right edge is always left + 256, this reduces to right > 0 and left <
            // width: a tile at left -300 (right -44) fails, and one at left 100 on a 320-wide map
            // passes.
            if ((tileRight > 0 || tileLeft > 0) && (tileRight < map.width || tileLeft < map.width))
            {
                latOk = true;
            }
            if ((tileTop > 0 || tileBottom > 0) && (tileTop < map.height || tileBottom < map.height))
            {
                lngOk = true;
            }
            if (map.levelOfDetail == tileLevelOfDetail)
            {
                altOk = true;
            }

            result = latOk && lngOk && altOk;
            return result;
        }
    }

    // for downloading the search data in the background    
    class TripSearchThread extends Thread
    {
        public boolean running = true;
        int timesRun = 0;

        public TripSearchThread()
        {
            super("TripSearchThread");
        }

        public void run()
        {
            while (running)
            {
                // The size is checked without the lock and then re-checked inside it, because
                // getTileTripResults may evict queued beans at the same time.
                while (searchDownloadQueue.size() > 0)
                {
                    final SearchBean searchBean;
                    synchronized (searchDownloadQueue)
                    {
                        if (searchDownloadQueue.size() == 0)
                        {
                            break;
                        }
                        searchBean = (SearchBean)searchDownloadQueue.elementAt(0);
                        searchDownloadQueue.removeElementAt(0);
                    }
                    // before searching, check whether the tile is still on the map

                    if (map != null)
                    {
                        if (!searchBean.isOnMap(map))
                        {
                            // Dropping the placeholder lets a later paint request the tile again
                            // if it comes back into view.
                            levelOneCache.remove(searchBean.quadKey);
                            continue;
                        }
                    }

                    // we need to get some details about the tile in order to request search...
                    int[] upperLeftpixelXY = TileSystem.TileXYToPixelXY(searchBean.tileX, searchBean.tileY);
                    int levelOfDetail = searchBean.quadKey.length();
                    final GeodeticCoordinate topLeftLatLong = TileSystem.PixelXYToLatLong(upperLeftpixelXY[0], upperLeftpixelXY[1], levelOfDetail);
                    // The bottom-right corner is taken 256 pixels past the top-left, i.e. the
                    // first pixel of the next tile diagonally.
                    final GeodeticCoordinate botRightLatLong = TileSystem.PixelXYToLatLong(upperLeftpixelXY[0] + 256, upperLeftpixelXY[1] + 256, levelOfDetail);

                    if (topLeftLatLong != null && botRightLatLong != null)
                    {
                        try
                        {
                            Vector results = new Vector();
                            RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
                            {
                                public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
                                {
                                    TripSearch tripSearch = (TripSearch)successfulMethod;
                                    Vector results = tripSearch.getResults();
                                    int totalResults = results.size();

                                    // With no results, the empty placeholder stays in the cache,
                                    // so the tile is not requested again while it remains cached.
                                    if (totalResults > 0 && results.size() > 0)
                                    {
                                        Debug.debugWrite("GOT results= " + results.size() + "from server for quadKey=" + searchBean.quadKey);
                                        Vector filterdResults = new Vector();
                                        for (int i = 0; i < results.size(); i++)
                                        {
                                            Trip trip = (Trip)results.elementAt(i);
                                            // keep only trips whose trail head lies inside this tile
                                            if (trip.getTrailHeadLatitude() <= topLeftLatLong.getLatitude() &&
                                                trip.getTrailHeadLatitude() >= botRightLatLong.getLatitude() &&
                                                trip.getTrailHeadLongitude() <= botRightLatLong.getLongitude() &&
                                                trip.getTrailHeadLongitude() >= topLeftLatLong.getLongitude())
                                            {
                                                filterdResults.addElement(trip);
                                            }
                                        }
                                        synchronized (levelOneCache)
                                        {
                                            // Results are stored only if the tile is still cached;
                                            // tiles evicted or dropped while the request was
                                            // pending discard them.
                                            if (levelOneCache.containsKey(searchBean.quadKey))
                                            {
                                                levelOneCache.put(searchBean.quadKey, filterdResults);
                                            }
                                        }
                                        Application.repaint();
                                    }
                                    else
                                    {
                                        Debug.debugWrite("no results from server for quadKey=" + searchBean.quadKey);
                                    }
                                }
                                public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
                                {
                                    Debug.debugWrite("onRestAPIMethodCallFailure for findTripsInArea quadKey=" + searchBean.quadKey);
                                }
                            };
                            TripSearchManager searchManager = new TripSearchManager();
                            searchManager.findTripsInArea(listener, topLeftLatLong, botRightLatLong, 0, 25);
                        }
                        catch (Exception e)
                        {
                            // Exceptions from starting the search are only printed; the tile keeps
                            // its empty placeholder and is not retried until it is evicted.
                            e.printStackTrace();
                        }
                    }
                }

                // The empty check and the wait run under this thread's monitor, which both the
                // enqueue path and stop notify, so a request added before the wait still wakes it;
                // an interrupt is ignored and the loop re-checks running.
                synchronized (this)
                {
                    try
                    {
                        if (searchDownloadQueue.size() == 0)
                        {
                            wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            } // end while run

        }
    }
}
