/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.andnav.osm.views.OpenStreetMapView;

/**
 * Something drawn over the map. The canvas it gets has its origin at the world centre, so the
 * points of the view's projection can be drawn as they are.
 */
public abstract class OpenStreetMapViewOverlay {

	protected final Context mContext;

	public OpenStreetMapViewOverlay(final Context context) {
		mContext = context;
	}

	/** Called by the map view: draws the overlay, then finishes it. */
	public void onManagedDraw(final Canvas c, final OpenStreetMapView osmv) {
		onDraw(c, osmv);
		onDrawFinished(c, osmv);
	}

	protected abstract void onDraw(Canvas c, OpenStreetMapView osmv);

	protected void onDrawFinished(final Canvas c, final OpenStreetMapView osmv) {
	}

	/**
	 * @return true when the overlay took the touch, so the map does not get it
	 */
	public boolean onTouchEvent(final MotionEvent event, final OpenStreetMapView mapView) {
		return false;
	}

	/**
	 * @return whether the map may show its context menu now
	 */
	public boolean allowContextMenu() {
		return true;
	}
}
