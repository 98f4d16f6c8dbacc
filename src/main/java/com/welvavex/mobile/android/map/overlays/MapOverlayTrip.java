/*
 * Draws a trip's recorded tracks as coloured polylines with start and stop markers. onDraw keeps
 * the map view and calls paintMapOverlay, which runs drawTrack over the tracks. drawTrack projects
 * each position, joins it to the previous one, and records the first and last drawn positions in
 * startPosition and stopPosition; paintMapOverlay then uses these to place the icons. The
 * drawTrack overloads read the map view stored by onDraw, so they need an earlier onDraw. Touch
 * events are never consumed.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlay;

public class MapOverlayTrip extends OpenStreetMapViewOverlay{
	
	private OpenStreetMapView mapView;
	
	private Point mapCoords = new Point();
	
    private Drawable stopIcon;
    private Drawable startIcon;
    
 // GeoPoints are required to draw the tracks.  This can come from current
 	// GPS while driving or from the data when loading a trip from the DB.
 	private Trip trip;
 	private ActivityRecorder recorder;
 	
 	/**
 	 * First position drawn in the current pass; paintMapOverlay resets it at the start of each
 	 * pass.
 	 */
 	private GpsPosition startPosition;
 	private GpsPosition stopPosition;
 	
 	private Paint paint;
 	
 	/**
 	 * When true, only the trip's current track is drawn instead of every track.
 	 */
 	private boolean drawCurrentTrackOnly = false;
	
    private static final int COLOR_TRACK_GUIDE = 0xffff5600;
    private static final int COLOR_TRACK = Color.BLUE;
	
    private int trackColor = COLOR_TRACK;
    
    public MapOverlayTrip(Context ctxt, Trip trip, boolean guideTrip, ActivityRecorder recorder) {
        super(ctxt);
        
        
        trackColor = guideTrip ? COLOR_TRACK_GUIDE : COLOR_TRACK;
        
        paint = new Paint();
		paint.setColor(trackColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(3);
		
		this.trip = trip;
        this.recorder = recorder;
        
        if (guideTrip) {
        	startIcon = ctxt.getResources().getDrawable(
                R.drawable.marker_start_guide);
	        stopIcon = ctxt.getResources().getDrawable(
	                R.drawable.marker_end_guide);
        } else {
        	startIcon = ctxt.getResources().getDrawable(
                    R.drawable.marker_start);
    	        stopIcon = ctxt.getResources().getDrawable(
    	                R.drawable.marker_end);
        }
    }
    
    /**
     * No tracks gives false. Two or more tracks give true, even if they are empty. A single track
     * counts only when it holds at least one position.
     */
    private boolean hasRealTrack() {
    	boolean hasTrack = false;
    	
    	Vector<Track> tracks = trip.getTracks();
    	int tSize = tracks.size();
    	
    	if (tSize == 0){
    		hasTrack = false;
    	} else if (tSize > 1) {
    		hasTrack = true;
    	} else {
    		Track t = tracks.get(0);
    		if (t.getPositions().size() > 0) {
    			hasTrack = true;
    		}
    	}
    	
    	return hasTrack;
    }
    
    public void setTrip(Trip trip) {
    	this.trip = trip;
    	// Before the first onDraw no view is known, so the new trip shows only on the next draw.
    	if (mapView != null) {
    		mapView.invalidate();
    	}
    }
    
    @Override
	protected void onDraw(Canvas c, OpenStreetMapView osmv) {
		this.mapView = osmv;
		// Zero offsets: the icons are drawn through the canvas's own transform, and the track
		// overload reads the translation from the canvas matrix.
		paintMapOverlay(c, 0, 0, mapView.getWidth(), mapView.getHeight());
	}
    
	@Override
	protected void onDrawFinished(Canvas c, OpenStreetMapView osmv) {
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, OpenStreetMapView mapView) {
		// Never consumes touches, so the map and other overlays handle them.
		return false;
	}
	
	public void paintMapOverlay(Canvas c, int left, int top, int width, int height) {
    	// Reset on each pass so the first position drawn becomes the start and the last one
    	// drawn becomes the stop.
    	startPosition = null;
    	stopPosition = null;

    	if (drawCurrentTrackOnly) {
    		drawTrack(c, left, top, width, height,trip.getCurrentTrack());
    	} else {
	    	Track currentTrack;
	    	for (int i =0 ; i<trip.getTracks().size(); i++) {
	    		currentTrack = (Track) trip.getTracks().elementAt(i);
	    		
	    		if (currentTrack != null) {
	    			drawTrack(c, left, top, width, height,currentTrack);
	    		}
	    	}
    	}
    	
    	boolean realTrack = hasRealTrack();
    	
        // The start icon is centred on the first drawn position, with its bottom edge on that
        // point.
        if (realTrack && startPosition != null) {
        	GeoPoint startPoint = new GeoPoint(
    				startPosition.getGpsFixData()
    				.getLatitude(), startPosition
    				.getGpsFixData().getLongitude());
        	
        	mapView.getProjection().toMapPixels(startPoint, mapCoords);
        	setBounds(startIcon, mapCoords.x + left, mapCoords.y + top, true);
        	startIcon.draw(c);
        }
        
        Drawable stopRecordIcon = null;
        // While recording, paused or not, no stop icon is shown. When not recording, or with no
        // recorder, the end icon is used at the last drawn position.
        if (recorder != null) {
	        if (recorder.isRecording()) {
	        	if (recorder.isPaused()) {
	        		stopRecordIcon = null;
	        	} else {
	        		stopRecordIcon = null;
	        	}
	        } else {
	        	stopRecordIcon = stopIcon;
	        }
        } else {
        	stopRecordIcon = stopIcon;
        }

        if (realTrack && stopPosition != null && stopRecordIcon != null) {
    		GeoPoint stopPoint = new GeoPoint(
    				stopPosition.getGpsFixData()
    				.getLatitude(), stopPosition
    				.getGpsFixData().getLongitude());
        	
    		mapView.getProjection().toMapPixels(stopPoint, mapCoords);
        	setBounds(stopRecordIcon, mapCoords.x + left, mapCoords.y + top, true);
        	stopRecordIcon.draw(c);
        }
    }
    
    public void drawTrack(Canvas c, Track track,float transX, float transY) {

		boolean following = false;
		float currentX, currentY, lastX = 0, lastY = 0;
		GpsPosition position = null, lastPosition = null;

		Vector positions = track.getPositions();
		// Reused for every position. Its coordinates are set as degrees times 1E6, truncated to
		// int.
		GeoPoint point = new GeoPoint(0, 0);
		
		final int detailLevel = mapView.getZoomLevel();
		final OpenStreetMapView.OpenStreetMapViewProjection pj = mapView.getProjection();

		for (int i = 0; i < positions.size(); i++) {
			// Loop through the GPS points and draw the path.
			position = (GpsPosition) positions.elementAt(i);

			// A position with a non-zero zoom level appears only once the map zoom reaches that
			// level; level 0 is drawn at every zoom. A skipped position does not break the line,
			// because the next drawn position joins the last drawn one.
			if (position.getZoomLevel() != 0 && position.getZoomLevel() > detailLevel)
				continue;

			// Each position starts from the track colour, and its type may then override it. The
			// segment ending at a position takes that position's colour, so a normal point
			// followed by a resting one gives a yellow segment.
			paint.setColor(trackColor);

			if (position != null && position.hasPositionData()) {

				// following is always false in this overload, so the type colours always apply.
				if (!following) {
				  if (position.getType() == GpsPosition.TYPE_RESTING) {
					paint.setColor(Color.YELLOW);
				  }
				  else if (position.getType() == GpsPosition.TYPE_PAUSED) {
					  paint.setColor(Color.GRAY);
				  }
				  else if (position.getType() == GpsPosition.TYPE_UNACCOUNTED) {
					  paint.setColor(Color.RED);
				  }
				  
				}
				 
				point.setCoordsE6((int)(position
						.getGpsFixData().getLatitude()*1E6), (int)(position
						.getGpsFixData().getLongitude()*1E6));

				pj.toMapPixels(point, mapCoords);
				
				currentX = mapCoords.x + transX;
				currentY = mapCoords.y + transY;

				if (lastPosition != null) {
					// A point landing on the same pixel as the previous one draws nothing.
					if (!(currentX == lastX && currentY == lastY)) {
						c.drawLine(lastX, lastY, currentX, currentY, paint);

					}
				}
				
				lastX = currentX;
				lastY = currentY;

				if (startPosition == null) {
					startPosition = position;
				}
				
				lastPosition = position;
				
				stopPosition = position;
			}
			
		}
	}
    
    /**
     * Draws in untransformed canvas space. The current matrix's translation is read, the matrix is
     * reset to identity, and the translation is added to each point by hand, so any scale or
     * rotation in the matrix is dropped for the lines. save and restore put the original matrix
     * back for the icons and later overlays.
     */
    public void drawTrack(Canvas c, int left, int top, int width, int height, Track track) {
    	c.save();
    	
    	float[] mMatrixValues = new float[9];

    	Matrix mMatrix = new Matrix();
    	c.getMatrix(mMatrix);
        mMatrix.getValues(mMatrixValues);

        Matrix cMatrix = new Matrix();
    	c.setMatrix(cMatrix);
        
        drawTrack(c,track,mMatrixValues[Matrix.MTRANS_X],mMatrixValues[Matrix.MTRANS_Y]);
        
    	c.restore();
    }
	
	/**
	 * Variant whose offsets come from left and top rather than the canvas matrix. Passing
	 * following as true keeps every segment in the track colour.
	 */
	public void drawTrack(Canvas c, int left, int top, int width, int height, Track track,
        boolean following) {

		float currentX, currentY, lastX = 0, lastY = 0;
		GpsPosition position = null, lastPosition = null;

		Vector positions = track.getPositions();

		final int detailLevel = mapView.getZoomLevel();
		for (int i = 0; i < positions.size(); i++) {
			// Loop through the GPS points and draw the path.
			position = (GpsPosition) positions.elementAt(i);

			if (position.getZoomLevel() != 0 && position.getZoomLevel() > detailLevel)
				continue;

			
			paint.setColor(trackColor);

			if (position != null && position.hasPositionData()) {

				if (!following) {
				  if (position.getType() == GpsPosition.TYPE_RESTING) {
					paint.setColor(Color.YELLOW);
				  }
				  else if (position.getType() == GpsPosition.TYPE_PAUSED) {
					  paint.setColor(Color.GRAY);
				  }
				  else if (position.getType() == GpsPosition.TYPE_UNACCOUNTED) {
					  paint.setColor(Color.RED);
				  }
				  
				}
				 
				
				GeoPoint point = new GeoPoint(position
						.getGpsFixData().getLatitude(), position
						.getGpsFixData().getLongitude());
				
				mapView.getProjection().toMapPixels(point, mapCoords);
				
				
				Pixel coords = new Pixel(mapCoords.x, mapCoords.y);

				currentX = coords.x + left;
				currentY = coords.y + top;

				if (lastPosition != null) {
					if (!(currentX == lastX && currentY == lastY)) {
						c.drawLine(lastX, lastY, currentX, currentY, paint);

					}
				}
				lastX = currentX;
				lastY = currentY;

				if (startPosition == null) {
					startPosition = position;
				}
				
				lastPosition = position;
				
				stopPosition = position;
			}
		}

	}
	
	/**
	 * Tests whether segment A-B meets segment C-D, endpoints included, by solving for the crossing
	 * point's parameter along each segment; the crossing lies on both segments only when each
	 * parameter is within 0 to 1. For A(0,0) B(2,2) and C(0,2) D(2,0), denom is -8 and uA and uB
	 * are both 0.5, so the result is true.
	 */
	private boolean segmentsIntersect(int Ax,int Ay,int Bx,int By,int Cx, int Cy, int Dx, int Dy) 
	{
	  boolean result = false;
	  double denom = (Dy - Cy) * (Bx - Ax) - (Dx - Cx) * (By - Ay);

	  //  Parallel segments never intersect.
	  if (denom != 0.0) {
	    //  Positions of the intersection along A-B and C-D.
	    double uA = ((Dx - Cx) * (Ay - Cy) - (Dy - Cy) * (Ax - Cx)) / denom;
	    double uB = ((Bx - Ax) * (Ay - Cy) - (By - Ay) * (Ax - Cx)) / denom;

	    if (uA >= 0.0 && uA <= 1.0 && uB >= 0.0 && uB <= 1.0) {
	      result = true;
	    }
	  }

	  return result;
	}
	
	/**
	 * Centres the icon on x, with its bottom edge on y when anchorBottom is set. A 40x60 icon at
	 * (200,300) gets bounds (180,240,220,300).
	 */
	private void setBounds(Drawable image, int x, int y, boolean anchorBottom) {
		int imgWidth, imgHeight, top, left;
		imgWidth = image.getIntrinsicWidth();
		imgHeight = image.getIntrinsicHeight();
		left = x - imgWidth / 2;
		top = y - (anchorBottom ? imgHeight : imgHeight / 2);
		image.setBounds(left, top, left + imgWidth, top + imgHeight);
	}
}
