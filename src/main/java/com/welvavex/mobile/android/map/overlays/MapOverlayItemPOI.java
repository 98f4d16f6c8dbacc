/*
 * Map overlay marker that can carry a point of interest. Only the constructor taking a
 * PointOfInterest places the marker at that point's latitude and longitude and keeps the point, so
 * tap handlers can get it back through getPoi.
 */
package com.welvavex.mobile.android.map.overlays;

import android.graphics.drawable.Drawable;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlayItem;

public class MapOverlayItemPOI extends OpenStreetMapViewOverlayItem {
	/**
	 * Stays null for items built with the other constructors.
	 */
	protected PointOfInterest poi;
	public MapOverlayItemPOI(String aTitle, String aDescription,
			GeoPoint aGeoPoint) {
		super(aTitle, aDescription, aGeoPoint);
	}

	public MapOverlayItemPOI(long aKey, String aTitle, String aDescription,
			GeoPoint aGeoPoint) {
		super(aKey, aTitle, aDescription, aGeoPoint);
	}
	
	public MapOverlayItemPOI(String aTitle, GeoPoint aGeoPoint,
			Drawable markerDrawable) {
		super(aTitle, aGeoPoint, markerDrawable);
	}
	
	public MapOverlayItemPOI(PointOfInterest poi, Drawable markerDrawable) {
		super("", new GeoPoint(poi.getLatitude(), poi.getLongitude()), markerDrawable);
		this.poi = poi;
	}
	
	public PointOfInterest getPoi() {
		return poi;
	}

}
