/*
 * Measures the distance between two draggable markers on the map. startMarker and endMarker append
 * the two items, and onDraw draws a line from item 0 to item 1 with the formatted distance at its
 * midpoint, so both markers must be added, start first, before the overlay is drawn. A touch-down
 * on a marker makes it the active one. onTouchEvent then moves that marker with each drag and
 * releases it on lift, and allowContextMenu refuses the menu while a drag is under way.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.List;

import org.andnav.osm.DefaultResourceProxyImpl;
import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.overlay.OpenStreetMapViewItemizedOverlay;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlayItem;

public class MapOverlayRuler extends
		OpenStreetMapViewItemizedOverlay<OpenStreetMapViewOverlayItem> {
	
	private UnitFormatter formatter = new UnitFormatter();
	/**
	 * Marker being dragged, or null. It is set only by MarkerGestureListener, which only the
	 * drawable constructor installs.
	 */
	private OpenStreetMapViewOverlayItem activeMarker;
	private Paint paint, textPaint;

	public MapOverlayRuler(Context context,
			List<OpenStreetMapViewOverlayItem> aList,
			OnItemGestureListener<OpenStreetMapViewOverlayItem> aOnItemGestureListener) {
		super(context, aList, aOnItemGestureListener);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(2.7f);
		paint.setColor(Color.BLACK);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(24);
		textPaint.setColor(Color.BLUE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public MapOverlayRuler(Context context, Drawable markerDrawable) {
		super(context, new ArrayList<OpenStreetMapViewOverlayItem>(),
				markerDrawable, new Point(0, 0), null,
				new DefaultResourceProxyImpl(context));

		mOnItemGestureListener = new MarkerGestureListener();
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(2.7f);
		paint.setColor(Color.BLACK);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(24);
		textPaint.setColor(Color.BLUE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
	}
	
	public void startMarker(Drawable markerDrawable, GeoPoint position) {
		
		OpenStreetMapViewOverlayItem marker = new OpenStreetMapViewOverlayItem("start", position, markerDrawable);
		mItemList.add(marker);
	}
	
	public void endMarker(Drawable markerDrawable, GeoPoint position) {
		
		OpenStreetMapViewOverlayItem marker = new OpenStreetMapViewOverlayItem("end", position, markerDrawable);
		mItemList.add(marker);
	}

	@Override
	protected void onDrawFinished(Canvas c, OpenStreetMapView osmv) {
	}
	
	@Override
	public void onDraw(final Canvas c, final OpenStreetMapView osmv) {
		super.onDraw(c, osmv);
		
		onDrawRuler(c, osmv);
	}
	
	private void onDrawRuler(final Canvas c, final OpenStreetMapView osmv) {
		final Point mapCoords = new Point();
		
		// The one Point is reused for both projections, so each result is copied into ints before
		// the next call overwrites it.
		GeoPoint gpStart = mItemList.get(0).getPoint();
		osmv.getProjection().toMapPixels(gpStart, mapCoords);
		int startX = mapCoords.x;
		int startY = mapCoords.y;
		
		GeoPoint gpEnd = mItemList.get(1).getPoint();
		osmv.getProjection().toMapPixels(gpEnd, mapCoords);
		int endX = mapCoords.x;
		int endY = mapCoords.y;
		
		c.drawLine(startX, startY, endX, endY, paint);
		
		float[] results = new float[1];
		// Location.distanceBetween puts the distance in metres into results[0]. The E6 integers
		// are divided by 1E6 to get degrees first.
		Location.distanceBetween(
			gpStart.getLatitudeE6() / 1E6, gpStart.getLongitudeE6() / 1E6,
			gpEnd.getLatitudeE6() / 1E6, gpEnd.getLongitudeE6() / 1E6,
			results);
		
		String distance = formatter.getDisplayDistanceValue(results[0]);
		
		// The label sits at the segment's midpoint; start (100,100) and end (300,200) put it at
		// (200,150).
		float textX = startX + ((float)(endX - startX) /2);
		float textY = startY + ((float)(endY - startY) /2);
		
		c.drawText(distance, textX, textY, textPaint);
	}
	
	@Override
	public boolean allowContextMenu() {
		return activeMarker == null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, OpenStreetMapView mapView) {
		if (activeMarker != null) {
			// Lifting the finger ends the drag and consumes the event.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				activeMarker = null;

				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// The touch position is turned back into a geographic point, and the redraw
				// updates both the line and the distance label.
				GeoPoint gp = mapView.getProjection().fromPixels((int) event.getX(),
						(int) event.getY());
				activeMarker.moveTo(gp);

				mapView.invalidate();

				return true;
			}
		}

		// Events outside a drag, and other actions during one, go to the default handling.
		return super.onTouchEvent(event, mapView);
	}

	class MarkerGestureListener implements
			OnItemGestureListener<OpenStreetMapViewOverlayItem> {

		@Override
		public boolean onItemLongPress(int index,
				OpenStreetMapViewOverlayItem item) {
			return false;
		}

		@Override
		public boolean onItemSingleTapUp(int index,
				OpenStreetMapViewOverlayItem item) {
			
			return false;
		}

		@Override
		public boolean onItemTouchDown(int index,
				OpenStreetMapViewOverlayItem item) {
			// Starts a drag of the touched marker and consumes the event.
			activeMarker = item;
			return true;
		}

	}

}
