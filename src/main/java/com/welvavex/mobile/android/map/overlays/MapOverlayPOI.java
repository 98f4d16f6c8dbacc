/*
 * Shows a trip's waypoints as tappable map markers and reports taps with screen coordinates.
 * updatePOIs turns each waypoint-type point of the trip into a MapOverlayItemPOI, and
 * determinePOIIcon picks its icon from the guide or normal icon set chosen at construction. A tap
 * reaches MarkerGestureListener, which projects the tapped point through the stored map view and
 * hands it to the registered OnPOITappedListener. A trip must be set before updatePOIs runs, and
 * setMapView must be called before taps arrive.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.andnav.osm.DefaultResourceProxyImpl;
import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.overlay.OpenStreetMapViewItemizedOverlay;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlayItem;

public class MapOverlayPOI extends
		OpenStreetMapViewItemizedOverlay<OpenStreetMapViewOverlayItem> {
	
	/**
	 * Source of the markers; it must be non-null whenever updatePOIs runs.
	 */
	protected Trip trip;
	private Drawable waypointIcon, photoIcon, videoIcon, audioIcon;
	protected OpenStreetMapView mapView;
	private Point mapCoords = new Point();
	private Paint paint;
	
	private ViewGroup popupInfoView;
	private PointOfInterest popupPOI;
	
	public static interface OnPOITappedListener
	{
		/**
		 * callback triggered when a POI marker is selected
		 * @param poi
		 * @param x screen location of marker
		 * @param y screen location of marker
		 */
		abstract public void onPOITapped(PointOfInterest poi, int x, int y);
	}
	
	/**
	 * While this is null, taps on markers are not consumed.
	 */
	private OnPOITappedListener onPOITappedListener;

	public MapOverlayPOI(Context context,
			List<OpenStreetMapViewOverlayItem> aList,
			OnItemGestureListener<OpenStreetMapViewOverlayItem> aOnItemGestureListener) {
		super(context, aList, aOnItemGestureListener);
	}

	public MapOverlayPOI(Context context, boolean guideTrip,
			Drawable markerDrawable) {
		super(context, new ArrayList<OpenStreetMapViewOverlayItem>(),
				markerDrawable, new Point(0, 0), null,
				new DefaultResourceProxyImpl(context));

		// Installed after super because an inner-class instance cannot be created before the
		// superclass constructor has run.
		mOnItemGestureListener = new MarkerGestureListener();

		initPOIIcons(context, guideTrip);
	}
	
	protected void initPOIIcons(Context context, boolean guideTrip) {
		if (guideTrip) {
			audioIcon = context.getResources().getDrawable(
					R.drawable.marker_guide_audio);
			photoIcon = context.getResources().getDrawable(
					R.drawable.marker_guide_photo);
			videoIcon = context.getResources().getDrawable(
					R.drawable.marker_guide_video);
			waypointIcon = context.getResources().getDrawable(
					R.drawable.marker_guide_waypoint);
        } else {
        	audioIcon = context.getResources().getDrawable(
					R.drawable.marker_audio);
			photoIcon = context.getResources().getDrawable(
					R.drawable.marker_photo);
			videoIcon = context.getResources().getDrawable(
					R.drawable.marker_video);
			waypointIcon = context.getResources().getDrawable(
					R.drawable.marker_waypoint);
        }
	}

	public MapOverlayPOI(Context context, Trip trip, boolean guideTrip,
			ActivityRecorder recorder) {

		this(context, guideTrip, context.getResources().getDrawable(
				R.drawable.icon_map_poi));

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(2.7f);
		this.trip = trip;
		
		updatePOIs();
	}

	public void setMapView(OpenStreetMapView mapView,
			View mapViewParent) {
		this.mapView = mapView;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
		updatePOIs();
	}

	public void updatePOIs() {
		// Rebuilds only when the trip's point count differs from the item count, so replacing one
		// point with another keeps the old markers. Only waypoint-type points become items, so 3
		// points with 2 waypoints give 2 items; every later call then sees 3 against 2 and
		// rebuilds again.
		if (trip.getPoints().size() != mItemList.size()) {

			mItemList.clear();

			// An empty trip leaves the list cleared, invalidates the map view and returns.
			if (trip.getPoints().size() == 0) {
				if (mapView != null) {
					mapView.invalidate();
				}
				return;
			}

			Vector<PointOfInterest> points = trip.getPoints();
			Iterator<PointOfInterest> iterPoints = points.iterator();

			while (iterPoints.hasNext()) {
				PointOfInterest poi = iterPoints.next();

				if (poi.getType() == PointOfInterest.TYPE_WAYPOINT) {
					MapOverlayItemPOI mapPOI;
					
					Drawable drawable = determinePOIIcon(poi);
					mapPOI = new MapOverlayItemPOI(poi, drawable);
					
					mapPOI.setMarkerHotspotPlace(null);
					 
					mItemList.add(mapPOI);
				}
				
			}
			
			if (mapView != null) {
				mapView.invalidate();
			}
		}
	}
	
	/**
	 * No media gives the waypoint icon. Video and audio get their own icons, and any other media
	 * type falls back to the photo icon.
	 */
	private Drawable determinePOIIcon(PointOfInterest poi) {
		Drawable drawable;
		Media media = poi.getMedia();
		if (media != null) {
			if (Media.TYPE_VIDEO.equals(media.getType())) {
				drawable = videoIcon;
			} else if (Media.TYPE_AUDIO.equals(media.getType())) {
				drawable = audioIcon;
			} else {
				drawable = photoIcon;
			}
		} else {
			drawable = waypointIcon;
		}
		
		return drawable;
	}
	
	/**
	 * Centres the drawable on x. With anchorBottom its bottom edge sits on y; otherwise it is
	 * centred on y. A 20x30 image at (100,200) with anchorBottom gets bounds (90,170,110,200).
	 */
	protected void setBounds(Drawable image, int x, int y, boolean anchorBottom) {
		int imgWidth, imgHeight, top, left;
		imgWidth = image.getIntrinsicWidth();
		imgHeight = image.getIntrinsicHeight();
		left = x - imgWidth / 2;
		top = y - (anchorBottom ? imgHeight : imgHeight / 2);
		image.setBounds(left, top, left + imgWidth, top + imgHeight);
	}

	@Override
	protected void onDrawFinished(Canvas c, OpenStreetMapView osmv) {

	}
	
	protected class MarkerGestureListener implements
			OnItemGestureListener<OpenStreetMapViewOverlayItem> {

		@Override
		public boolean onItemLongPress(int index,
				OpenStreetMapViewOverlayItem item) {
			return false;
		}

		@Override
		public boolean onItemSingleTapUp(int index,
				OpenStreetMapViewOverlayItem item) {
			
			if (onPOITappedListener == null){
				// Returning false leaves the tap for other handlers.
				return false;
			}
			
			// The cast needs every item here to be a MapOverlayItemPOI, which holds for the items
			// added by updatePOIs.
			popupPOI = ((MapOverlayItemPOI) item).getPoi();

			GeoPoint wayPoint = new GeoPoint(popupPOI.getLatitude(),
					popupPOI.getLongitude());
			mapView.getProjection().toMapPixels(wayPoint, mapCoords);
			
			int x, y;
			
			 // Turns projected pixels into parent coordinates by adding the view's left, removing
			 // the scroll offset and adding half the width; left 0, map x -50, scroll 0 and width
			 // 480 give 190.
			 x = (mapView.getLeft() + mapCoords.x - mapView.getScrollX()) + mapView.getWidth()/2;
			 // Raised by the waypoint icon's height less 10 pixels, so the reported point lies
			 // near the top of the marker.
			 y = ((mapView.getTop() + mapCoords.y - mapView.getScrollY()) + mapView.getHeight()/2) - waypointIcon.getIntrinsicHeight() + 10;
					

			onPOITappedListener.onPOITapped(popupPOI, x, y);

			return true;
		}

		@Override
		public boolean onItemTouchDown(int index,
				OpenStreetMapViewOverlayItem item) {
			return false;
		}

	}

	/**
	 * @param onPOITappedListener the onPOITappedListener to set
	 */
	public void setOnPOITappedListener(OnPOITappedListener onPOITappedListener) {
		this.onPOITappedListener = onPOITappedListener;
	}

}
