/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.views.overlay;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.andnav.osm.util.GeoPoint;

/**
 * A marked point on the map: a title, a description, a position and optionally its own marker.
 */
public class OpenStreetMapViewOverlayItem {

	protected final long mKey;
	protected final String mTitle;
	protected final String mDescription;
	protected GeoPoint mGeoPoint;
	protected Drawable mMarker;
	protected Point mHotspot;

	public OpenStreetMapViewOverlayItem(final String title, final String description, final GeoPoint point) {
		this(0, title, description, point);
	}

	public OpenStreetMapViewOverlayItem(final long key, final String title, final String description,
			final GeoPoint point) {
		mKey = key;
		mTitle = title;
		mDescription = description;
		mGeoPoint = point;
	}

	public OpenStreetMapViewOverlayItem(final String title, final GeoPoint point, final Drawable marker) {
		this(0, title, null, point);
		mMarker = marker;
	}

	public GeoPoint getPoint() {
		return mGeoPoint;
	}

	public void moveTo(final GeoPoint point) {
		mGeoPoint = point;
	}

	public Drawable getMarker() {
		return mMarker;
	}

	/**
	 * @param hotspot the pixel of the marker that sits on the point, or null for the overlay's
	 */
	public void setMarkerHotspotPlace(final Point hotspot) {
		mHotspot = hotspot;
	}

	public Point getMarkerHotspot() {
		return mHotspot;
	}
}
