/*
 * Draws a marker for the current waypoint on an OpenStreetMap view and, when the active location
 * manager has a fast fix, a straight line from that fix to the waypoint. setCurrentWaypoint stores
 * the target. Each onDraw records the view it draws into and draws only while a waypoint is set.
 * Latitude and longitude are turned into map pixels through the view's projection, setBounds
 * places the icon, and the line is drawn with the canvas transform cut down to its translation.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlay;

public class MapOverlayWaypoint extends OpenStreetMapViewOverlay {
	
	private UserLocation currentWaypoint;
	
    protected OpenStreetMapView mapView;
    
	/**
	 * Reused on every draw to receive the waypoint's pixel position from the projection.
	 */
	private Point mapCoords = new Point();
	
	private Drawable waypointIcon;
	
	private Paint paint;
	
	public MapOverlayWaypoint(Context ctx) {
		super(ctx);
		waypointIcon = ctx.getResources().getDrawable(R.drawable.marker_waypoint);
		paint = new Paint();
		paint.setColor(ctx.getResources().getColor(R.color.WaypointLine));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(2.7f);
	}


	public void setCurrentWaypoint(UserLocation currentWaypoint) {
		this.currentWaypoint = currentWaypoint;		
	}
	
	/**
	 * onDraw replaces this reference with the view it is actually drawing into.
	 */
	public void setMapView(OpenStreetMapView mapView, View mapViewParent) {
		this.mapView = mapView;
	}
	
	@Override
	public void onDraw(Canvas canvas, OpenStreetMapView mapView) {
		this.mapView = mapView;
		if(currentWaypoint != null) {
			drawWaypoint(canvas);
		}
	}

	@Override
	protected void onDrawFinished(Canvas c, OpenStreetMapView osmv) {
		
	}
	
	private void drawWaypoint(Canvas canvas) {

		int left = mapView.getLeft();
		int top = mapView.getTop();
		
		GeoPoint wayPoint = new GeoPoint(currentWaypoint.getLatitude(), currentWaypoint.getLongitude());

		mapView.getProjection().toMapPixels(wayPoint, mapCoords);
		
		// With animate true the icon's bottom centre sits on the waypoint, so the marker points at
		// it.
		setBounds(waypointIcon, mapCoords.x, mapCoords.y, true);
		waypointIcon.draw(canvas);
		
		Point startPoint = new Point();
		// With no fix the position is null, and then only the marker is drawn.
		GpsFixData currentPosition = LocationManager.getActiveLocationManager().getFastFixPosition();
		if (currentPosition != null) {
		GeoPoint currentPoint = new GeoPoint(currentPosition.getLatitude(), currentPosition.getLongitude());
		
		  mapView.getProjection().toMapPixels(currentPoint, startPoint);
		
		  Point endPoint = new Point();
		  mapView.getProjection().toMapPixels(wayPoint, endPoint);
		
		  canvas.save();
		  
		  final float[] mMatrixValues = new float[9];
		  
		  Matrix mMatrix = new Matrix();
		  canvas.getMatrix(mMatrix);
		  mMatrix.getValues(mMatrixValues);
		  
		  Matrix cMatrix = new Matrix();
		  // Setting an identity matrix and adding back only the translation (indices 2 and 5 of
		  // the 3x3 values) draws the line in unscaled, unrotated pixels that still move with the
		  // map.
		  canvas.setMatrix(cMatrix);
		  
		  float transX = mMatrixValues[2];
		  float transY = mMatrixValues[5];

		  canvas.drawLine(startPoint.x + transX, startPoint.y + transY, endPoint.x + transX, endPoint.y + transY, paint);
		  
		  // Brings back the saved transform so later drawing uses the original matrix.
		  canvas.restore();
		}
	}
	
	/**
	 * Centres the image horizontally on left; animate true puts its bottom edge at top, and false
	 * centres it vertically. Example: a 32x40 image at (100, 200) with animate true gets bounds
	 * (84, 160, 116, 200).
	 */
	protected void setBounds(Drawable image, int left, int top,  boolean animate) {

		int imgWidth = image.getIntrinsicWidth();
		int imgHeight = image.getIntrinsicHeight();

		int bl = left - (imgWidth / 2);  // left
		int bt = top - (animate ? imgHeight : (imgHeight / 2));	 // top
		int br = bl + imgWidth; 					 // right 
		int bb = bt + imgHeight;					 // bottom
		
		image.setBounds(bl, bt, br, bb);
	}
}
