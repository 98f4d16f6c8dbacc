package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

import org.andnav.osm.util.BoundingBoxE6;
import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlay;

/**
 * 
 * Accepts a Trip object and displays tracks and position information
 * for the current trips.
 * 
 *
 */
public class WelvavexTripOverlay extends OpenStreetMapViewOverlay
{
    
    
    /** How far you have to drag your finger before we stop following your position */
    private final int PAN_THRESHOLD = 10;
    
    /** Trip to be displayed */
    private Trip trip;
    
    /** Indicates whether this map view is zoomed to show the extent of the trip */
    private boolean zoomToExtents = true;

    /** Pixel coordinates for the map */
    private Point mapCoords = new Point();

    /** Padding around POI icons that still counts as a touch on the POI */
    private final int TOUCH_BUFFER = 20; // In pixels

    /** Map paint utility */
    private Paint paint;
    
    /** Map view whose paint event we're listening to */
    private OpenStreetMapView mapView;

    private Vector poiTouchRegions;

    private Trip followedTrip;
    
    private Drawable startIcon;
    
    private Drawable pauseIcon;
    
    private Drawable stopIcon;
    
    private Drawable opponentIcon;
    
    private Drawable poiIcon;
    
    private Drawable videoPoiIcon;
    
    private Drawable photoPoiIcon;
    
    private Drawable positionIcon;
    
    private ActivityRecorder recorder;
    
    /** Coordinates of the start position (in a range of multiple tracks */
    private GpsPosition startPosition;
    
    /** Coordinates of the last position in a range of multiple tracks */
    private GpsPosition stopPosition;

    /** Listener informs us when the follow-me mode changes so we can show a 'My Position' button. */
    private MapOverlayListener listener;
    
    /** X coordinate where the current touch started */
    private float downX;
    
    /** Y coordinate where the current touch started */
    private float downY;
    
    /** Indicates whether we follow the positions or let the user drag the map freely. */
    private boolean followMe = true;
    
    /** Jumps to the first GPS position we received */
    private boolean jumpToMyPosition = true;

    /** Indicates if fitness features are visible, depending on the application type */
    boolean showFitnessFeatures = ConfigurationManager.appType.get() == 1L;

	/**
	 * When true, only the trip's current track is drawn instead of all its tracks.
	 */
	private boolean drawCurrentTrackOnly = false;
    
    public WelvavexTripOverlay(Context ctxt, Trip trip, ActivityRecorder recorder)
    {
        super(ctxt);
        // Round caps and joins let the separate segments of a track blend into one continuous
        // line.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2.7f);
        this.trip = trip;
        this.recorder = recorder;
        this.poiTouchRegions = new Vector();

        // Without a recorder there is no followed trip, no position arrow and no opponent, and the
        // end marker is always the stop icon.
        if (recorder != null)
        {
            followedTrip = recorder.getFollowedTrip();
        }
        startIcon = ctxt.getResources().getDrawable(R.drawable.icon_map_start);
        pauseIcon = ctxt.getResources().getDrawable(R.drawable.icon_map_pause);
        stopIcon = ctxt.getResources().getDrawable(R.drawable.icon_map_stop);
        opponentIcon = ctxt.getResources().getDrawable(R.drawable.icon_map_opp);
        poiIcon = ctxt.getResources().getDrawable(R.drawable.icon_map_poi);
        videoPoiIcon = ctxt.getResources().getDrawable(R.drawable.icon_map_video);
        photoPoiIcon = ctxt.getResources().getDrawable(R.drawable.icon_map_photo);
        positionIcon = ctxt.getResources().getDrawable(R.drawable.icon_map_arrow);
    }
    
    /**
     * Indicates whether we should follow the current position 
     */
    public void setFollowMe(boolean follow)
    {
        // The listener hears about every call, even when the value does not change.
        followMe = follow;
        if (listener != null)
        {
            listener.onFollowMeModeChanged(followMe);
        }
    }
    
    /**
     * Indicates whether we should follow the current position 
     */
    public boolean isFollowMe()
    {
        return followMe;
    }

    /** Listener will be notified when the follow-me mode changes */
    public void setListener(MapOverlayListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Centers the map on the extents of the trip and zooms to their span
     */
    public void zoomToExtents()
    {
        GeoRegion extents = trip.getExtents();
        if (extents != null)
        {
            int north = (int) (extents.getNorthBoundary() * 1E6);
            int east = (int) (extents.getEastBoundary() * 1E6);
            int south = (int) (extents.getSouthBoundary() * 1E6);
            int west = (int) (extents.getWestBoundary() * 1E6);
            // The box is built from the trip extents in north, east, south, west order and gives
            // both the centre and the span to zoom to.
            BoundingBoxE6 bounds = new BoundingBoxE6(north, east, south, west);
            mapView.getController().setCenter(bounds.getCenter());
            mapView.getController().zoomToSpan(bounds);
        }
    }
    
    /**
     * Implementing OpenStreetMapViewOverlay
     */
	@Override
	protected void onDraw(Canvas c, OpenStreetMapView osmv)
	{
	    // The map view is stored only here, and zoomToExtents and every drawing helper read it, so
	    // paintMapOverlay needs at least one onDraw call before it runs. The canvas starts at the
	    // map's own corner, so the icons take no offset of the map within its parent.
	    mapView = osmv;
		paintMapOverlay(c, 0, 0, mapView.getWidth(), mapView.getHeight());
	}

    /**
     * Implementing OpenStreetMapViewOverlay
     */
	@Override
	protected void onDrawFinished(Canvas c, OpenStreetMapView osmv)
	{
	}

    /**
     * Implementing OpenStreetMapViewOverlay
     */
	@Override
	public boolean onTouchEvent(MotionEvent event, OpenStreetMapView mapView)
	{
	    switch (event.getAction())
	    {
	    case MotionEvent.ACTION_DOWN:
	        downX = event.getX();
	        downY = event.getY();
	        break;
	    case MotionEvent.ACTION_MOVE:
	        // Movement beyond 10 px from the touch-down point on either axis ends follow mode, so
	        // small jitter during a tap keeps it on.
	        if (Math.abs(event.getX() - downX) > PAN_THRESHOLD 
	            || Math.abs(event.getY() - downY) > PAN_THRESHOLD)
	        {
	            setFollowMe(false);
	        }
	        break;
	    }
		// The event is never consumed, so the map view still handles the drag itself.
		return false;
	}
	
	/**
	 * Paint the map overlay
	 * @param c
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 */
    public void paintMapOverlay(Canvas c, int left, int top, int width, int height)
	{

        // drawTrack sets startPosition only while it is null, so it must be cleared on every paint
        // to pick up this frame's first position.
        startPosition = null;
        // Zoom to the trip extents once
		
        if (trip != null && zoomToExtents)
        {
            // The flag is cleared so the extents zoom runs once, on the first paint that has a
            // trip.
            zoomToExtents();
            zoomToExtents = false;
        }
        
        // Draw a followed trip
        if (followedTrip != null)
        {
            // The followed trip is drawn first, so this trip's tracks paint over it.
            for (int i = 0; i < followedTrip.getTracks().size(); i++)
            {
                Track t = (Track)followedTrip.getTracks().elementAt(i);
                if (t != null)
                {
                    drawTrack(c, left, top, width, height, t, true);
                }
            }
            // These are cleared so that the start and stop markers come only from this trip's
            // tracks, not from the followed trip.
            startPosition = null;
            stopPosition = null;
        }
            
        // Draw standard tracks
        
        if(drawCurrentTrackOnly)
		{
        	drawTrack(c, left, top, width, height, trip.getCurrentTrack());
		}
        else
		{
        	for(int i = 0; i < trip.getTracks().size(); i++)
			{
	            Track t = (Track)trip.getTracks().elementAt(i);
	            if (t != null)
	            {
	                drawTrack(c, left, top, width, height, t);
	            }
        	}
		}
        
        // Draw POIs

        if ( ConfigurationManager.Maps.showPois.get() && 
        		(trip.getPoints().size() > 0 || (followedTrip != null && followedTrip.getPoints().size() > 0) ) )
        {
            // Regions are rebuilt only when POIs are painted, so their order matches the POIs of
            // this trip first, then the followed trip.
            poiTouchRegions.removeAllElements();
        	Vector points = trip.getPoints();
            for (int i = 0; i < points.size(); i++)
            {
                PointOfInterest poi = (PointOfInterest)points.elementAt(i);
                drawPoi(poi, c, left, top, width, height);
            }

            if (followedTrip != null)
            {
                points = followedTrip.getPoints();
                for (int i = 0; i < points.size(); i++)
                {
                    PointOfInterest poi = (PointOfInterest)points.elementAt(i);
                    drawPoi(poi, c, left, top, width, height);
                }            
            }
        }

        // Draw the start arrow
        if (startPosition != null)
        {
            GeoPoint geoPoint = new GeoPoint(startPosition.getGpsFixData().getLatitude(), startPosition.getGpsFixData().getLongitude());
            mapView.getProjection().toMapPixels(geoPoint, mapCoords);
            startIcon.setBounds(mapCoords.x + left, mapCoords.y + top, startIcon.getIntrinsicWidth(), startIcon.getIntrinsicHeight());
            setBounds(startIcon, mapCoords.x + left, mapCoords.y + top, true);
            startIcon.draw(c);
        }
        
        // Draw the opponent arrow
        if (recorder != null && recorder.isRacing())
        {
            GpsPosition opponentPosition = recorder.getOpponentPosition();
            if (opponentPosition != null)
            {
                GeoPoint geoPoint = new GeoPoint(opponentPosition.getGpsFixData().getLatitude(), opponentPosition.getGpsFixData().getLongitude());
                mapView.getProjection().toMapPixels(geoPoint, mapCoords);
                setBounds(opponentIcon, mapCoords.x + left, mapCoords.y + top, false);
                opponentIcon.draw(c);
            }
        }
        
        // Draw my current position arrow
        if (recorder != null && recorder.getCurrentPosition() != null && recorder.getCurrentPosition().hasPositionData())
        {
            GpsPosition pos = recorder.getCurrentPosition();
            GeoPoint geoPoint = new GeoPoint(pos.getGpsFixData().getLatitude(), pos.getGpsFixData().getLongitude());
            mapView.getProjection().toMapPixels(geoPoint, mapCoords);
            drawMe(c, mapCoords.x + left, mapCoords.y + top, pos.getGpsFixData().getHeading());
            // The map is not re-centred during an animation, so a running pan or zoom (such as
            // from zoomToExtents) is not cut short.
            if (followMe && ! mapView.isAnimating())
            {
                mapView.getController().setCenter(geoPoint);           
                // Zoom 15 is applied only on the first fix, which leaves later zoom changes by the
                // user in place.
                if (jumpToMyPosition)
                {
                    mapView.getController().setZoom(15);
                    jumpToMyPosition = false;
                }
            }
        }
        
        // Show activity stop icon
        Drawable status = null;
        // With no recorder or when not recording, the end marker is the stop icon. When paused it
        // is the pause icon. While actively recording there is no end marker.
        if (recorder == null || ! recorder.isRecording())
        {
            status = stopIcon;
        }
        else if (recorder.isPaused())
        {
            status = pauseIcon;
        }
        
        if (stopPosition != null && status != null)
        {
            GeoPoint geoPoint = new GeoPoint(stopPosition.getGpsFixData().getLatitude(), stopPosition.getGpsFixData().getLongitude());
            mapView.getProjection().toMapPixels(geoPoint, mapCoords);
            setBounds(status, mapCoords.x + left, mapCoords.y + top, true);
            status.draw(c);
        }
	}
    
    private void drawPoi(PointOfInterest poi, Canvas c, int left, int top, int width, int height)
    {
        GeoPoint geoPoint = new GeoPoint( (poi.getLatitude()),  (poi.getLongitude()));
        mapView.getProjection().toMapPixels(geoPoint, mapCoords);
        Drawable iconToUse = null;
        if (poi.getMedia() != null && Media.TYPE_PHOTO.equals(poi.getMedia().getType()))
        {
            iconToUse = photoPoiIcon;
        }
        else if (poi.getMedia() != null && Media.TYPE_VIDEO.equals(poi.getMedia().getType()))
        {
            iconToUse = videoPoiIcon;
        }
        else
        {
            iconToUse = poiIcon;
        }
        // The rectangle starts half of TOUCH_BUFFER (10 px) left of the icon's left edge and 10 px
        // above the icon's top. Its size is the icon's size plus TOUCH_BUFFER on each axis.
        TouchRegion poiRegion = new TouchRegion(mapCoords.x + left - iconToUse.getIntrinsicWidth() / 2 - TOUCH_BUFFER / 2, 
        		mapCoords.y + top - iconToUse.getIntrinsicHeight() - TOUCH_BUFFER / 2, 
        		iconToUse.getIntrinsicWidth() + TOUCH_BUFFER, 
        		iconToUse.getIntrinsicHeight() + TOUCH_BUFFER);
        poiTouchRegions.addElement(poiRegion);
        setBounds(iconToUse, mapCoords.x + left, mapCoords.y + top, true);
        iconToUse.draw(c);
        if( ConfigurationManager.Maps.showLabels.get() )
        {
            poi.getName();
        }
    }
	
	/** Draw a single track on the map */
	public void drawTrack(Canvas c, int left, int top, int width, int height, Track track)
	{
	    drawTrack(c, left, top, width, height, track, false);
	}

	/** Draw a single track on the map */
	public void drawTrack(Canvas c, int left, int top, int width, int height, Track track, boolean isFollowedTrack)
	{
        // The canvas matrix is swapped for identity so that lines land on pixels computed from the
        // projection. The old translation is passed along so positions still line up with the
        // tiles, and restore puts the original matrix back.
        float[] mMatrixValues = new float[9];
        
            c.save();
        
        Matrix mMatrix = new Matrix();
        c.getMatrix(mMatrix);
        mMatrix.getValues(mMatrixValues);
        
            Matrix cMatrix = new Matrix();
            c.setMatrix(cMatrix);

    	    // transX and transY come from the saved matrix's translation; scale and rotation in it
    	    // are dropped.
    	    drawTrack(c, track, 
    	            mMatrixValues[Matrix.MTRANS_X], 
    	            mMatrixValues[Matrix.MTRANS_Y],
    	            isFollowedTrack
    	    );
            c.restore();
        
	}
	
	
	public void drawTrack(Canvas c, Track track, float transX, float transY, boolean isFollowedTrack)
	{
        float lastX = 0;
        float lastY = 0;
        GpsPosition lastPosition = null;

	    OpenStreetMapView.OpenStreetMapViewProjection pj = mapView.getProjection();

        GeoPoint geoPoint = new GeoPoint(0,0);

	    Vector positions = track.getPositions();
        int detailLevel = mapView.getZoomLevel();

	    for (int i = 0; i < positions.size(); i++)
	    {
	        float x = 0;
	        float y = 0;

	        GpsPosition p = (GpsPosition)positions.elementAt(i);
	        
	        //If there is an autozoom level, only draw points that fall between the current zoom level and the maximum
	        if( p.getZoomLevel() == 0 || p.getZoomLevel() <= detailLevel )
	        {
    	        // The colour is reset for every point so that a type colour from an earlier point
    	        // does not carry over.
    	        paint.setColor(isFollowedTrack ? Color.CYAN : Color.BLUE);
    	        if (p != null && p.hasPositionData())
    	        {
                    if (! isFollowedTrack)
                    {
                        // Only this trip's own tracks are coloured by type (2, 3 or 4). Other
                        // types and all followed-trip points stay blue or cyan.
                        if (p.getType() == GpsPosition.TYPE_RESTING)
                        {
                            paint.setColor(Color.YELLOW);
                        }
                        else if (p.getType() == GpsPosition.TYPE_PAUSED)
                        {
                            paint.setColor(Color.GRAY);
                        }                       
                        else if (p.getType() == GpsPosition.TYPE_UNACCOUNTED)
                        {
                            paint.setColor(Color.RED);
                        }
                    }

                    // Degrees are scaled to micro-degrees and truncated toward zero. For example,
                    // 45.1234567 becomes 45123456.
                    geoPoint.setCoordsE6((int)(p.getGpsFixData().getLatitude() * 1E6), (int)(p.getGpsFixData().getLongitude() * 1E6));
                    pj.toMapPixels(geoPoint, mapCoords);
    	            x = (float)mapCoords.x + transX;
    	            y = (float)mapCoords.y + transY; 

    	            // A line is drawn only after an earlier position, and only when the end point
    	            // moved at least one pixel.
    	            if(lastPosition != null && (x != lastX || y != lastY) )
    	            {
    	            	// Draw trip segments
    	                c.drawLine(lastX, lastY, x, y, paint);
    	            }
    	            lastX = x;
    	            lastY = y;
    	            lastPosition = p;
    	            
    	            if (startPosition == null)
    	            {
    	                startPosition = p;
    	            }
    	            stopPosition = p;
    	        }
    	        // When p has no position data, lastPosition, lastX and lastY keep their earlier
    	        // values.
    	    }
	    }
	}
    
    // Calculate the segment intersection
    private boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        boolean result = false;
        
        double denom = ((y4-y3) * (x2-x1) - (x4-x3)*(y2-y1) );

        double uA = 0;
        double uB = 0;
        
        // A zero denominator means the segments are parallel
        if (denom != 0)
        {
            uA = ((x4-x3)*(y1-y3) - (y4-y3)*(x1-x3)) / denom;
            uB = ((x2-x1)*(y1-y3) - (y2-y1)*(x1-x3)) / denom;

            // uA and uB are the fractions along each segment where the lines cross. Both must be
            // between 0 and 1 for the crossing to lie on both segments. Parallel or collinear
            // segments give false.
            if ( (uA >= 0 && uA <= 1) && (uB >=0 && uB <= 1))
            {
                result = true;
            }            
        }
        
        return result;
    }
    
 
	/**
	 * Draw my position on the screen
	 */
	private void drawMe(Canvas c, int cx, int cy, int heading)
	{
        setBounds(positionIcon, cx, cy, false);
        // rotate
        c.save();
        // The rotation pivots on the icon's centre, because drawMe always centres the icon on cx
        // and cy. The heading is taken in degrees, clockwise.
        c.rotate((float)heading, cx, cy);
        positionIcon.draw(c);
        c.restore();
	}
	
	/** Return the vector of touch regions associated with POIs on the map*/
	public Vector getPoiTouchRegions()
	{
	    return poiTouchRegions;
	}

	

	/**
	 * Make the icon appear at the correct location on the screen.
	 * @param image
	 * @param x
	 * @param y
	 * @param anchorToBottom
	 */
	private void setBounds(Drawable image, int x, int y, boolean anchorToBottom)
	{
	    int w = image.getIntrinsicWidth();
	    int h = image.getIntrinsicHeight();
	    // image is centered horizontally on x; vertically its bottom or its center is at y
	    int left = x - w/2;
	    // Here is a worked example with a 24x32 icon at (100, 200). Anchored to the bottom, the
	    // bounds are 88,168 to 112,200. Centred, they are 88,184 to 112,216.
	    int top = y - (anchorToBottom ? h : h/2);
	    int right = left + w;
	    int bottom = top + h;
	    image.setBounds(left, top, right, bottom);
	}
	
}
