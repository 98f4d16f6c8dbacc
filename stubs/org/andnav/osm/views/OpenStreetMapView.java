/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.andnav.osm.util.BoundingBoxE6;
import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlay;
import org.andnav.osm.views.util.constants.OpenStreetMapViewConstants;

/**
 * A plain map view. The map position is the view's scroll: the world pixel, counted from the
 * centre of the Mercator world at the current zoom, that shows in the middle of the view. Overlays
 * draw in list order on a canvas whose origin is that world centre, so the points of
 * {@link OpenStreetMapViewProjection#toMapPixels} can be drawn as they are. Touches go to the
 * overlays first, last drawn first; one that nobody takes drags the map. With built-in zoom
 * controls on, a "+" and a "-" button in the lower right corner change the zoom.
 */
public class OpenStreetMapView extends View implements OpenStreetMapViewConstants {

	public static final int MIN_ZOOM_LEVEL = 0;
	public static final int MAX_ZOOM_LEVEL = 21;

	private static final int ZOOM_BUTTON_SIZE = 48;

	private final List<OpenStreetMapViewOverlay> overlays = new ArrayList<OpenStreetMapViewOverlay>();
	private final OpenStreetMapViewController controller = new OpenStreetMapViewController();
	private final OpenStreetMapViewProjection projection = new OpenStreetMapViewProjection();
	private final Paint zoomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int zoomLevel = MIN_ZOOM_LEVEL;
	/** The point last centred on; the map stays centred on it while it is not moved. */
	private GeoPoint centre;
	private int minZoomLevel = MIN_ZOOM_LEVEL;
	private int maxZoomLevel = MAX_ZOOM_LEVEL;
	private boolean builtInZoomControls;
	private float lastTouchX;
	private float lastTouchY;
	private boolean dragging;

	public OpenStreetMapView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		zoomPaint.setTextAlign(Paint.Align.CENTER);
		zoomPaint.setTextSize(ZOOM_BUTTON_SIZE * 2 / 3);
	}

	public OpenStreetMapView(final Context context) {
		this(context, null);
	}

	public OpenStreetMapViewController getController() {
		return controller;
	}

	public OpenStreetMapViewProjection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** Limits the zoom to the levels the tiles have. */
	public void setZoomRange(final int min, final int max) {
		minZoomLevel = min;
		maxZoomLevel = max;
		controller.setZoom(zoomLevel);
	}

	/** The stand-in moves the map at once, so it never animates. */
	public boolean isAnimating() {
		return false;
	}

	public List<OpenStreetMapViewOverlay> getOverlays() {
		return overlays;
	}

	public void setBuiltInZoomControls(final boolean on) {
		builtInZoomControls = on;
		invalidate();
	}

	/** The stand-in has no pinch zoom: nothing to turn on. */
	public void setMultiTouchControls(final boolean on) {
	}

	@Override
	protected void onDraw(final Canvas c) {
		c.save();
		c.translate(getWidth() / 2, getHeight() / 2);
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).onManagedDraw(c, this);
		}
		c.restore();

		if (builtInZoomControls) {
			drawZoomButton(c, getWidth(), "+");
			drawZoomButton(c, getWidth() - ZOOM_BUTTON_SIZE, "-");
		}
	}

	private void drawZoomButton(final Canvas c, final int right, final String label) {
		final int left = getScrollX() + right - ZOOM_BUTTON_SIZE;
		final int top = getScrollY() + getHeight() - ZOOM_BUTTON_SIZE;
		zoomPaint.setColor(Color.argb(180, 255, 255, 255));
		c.drawRect(left + 2, top + 2, left + ZOOM_BUTTON_SIZE - 2, top + ZOOM_BUTTON_SIZE - 2, zoomPaint);
		zoomPaint.setColor(Color.BLACK);
		c.drawText(label, left + ZOOM_BUTTON_SIZE / 2, top + ZOOM_BUTTON_SIZE * 3 / 4, zoomPaint);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}

		// A touch held in place is a long click, which opens the view's context menu if it has one.
		super.onTouchEvent(event);
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = x;
			lastTouchY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			dragging = true;
			scrollBy((int) (lastTouchX - x), (int) (lastTouchY - y));
			lastTouchX = x;
			lastTouchY = y;
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging && builtInZoomControls && y >= getHeight() - ZOOM_BUTTON_SIZE) {
				if (x >= getWidth() - ZOOM_BUTTON_SIZE) {
					controller.setZoom(zoomLevel + 1);
				} else if (x >= getWidth() - 2 * ZOOM_BUTTON_SIZE) {
					controller.setZoom(zoomLevel - 1);
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/** Edge of the square world in pixels at the given zoom. */
	private static long worldSize(final int zoom) {
		return ((long) TILE_SIZE_PIXELS) << zoom;
	}

	/**
	 * Moves and zooms the map.
	 */
	public class OpenStreetMapViewController {

		/** Puts the point in the middle of the view. */
		public void setCenter(final GeoPoint point) {
			final Point p = projection.toMapPixels(point, null);
			scrollTo(p.x, p.y);
			// Kept unrounded, so that zooming in afterwards centres on the point itself.
			centre = point;
		}

		/** Sets the zoom, within the view's range, keeping the middle of the view in place. */
		public int setZoom(final int zoom) {
			final int newZoom = Math.max(minZoomLevel, Math.min(maxZoomLevel, zoom));
			if (newZoom != zoomLevel) {
				final int diff = newZoom - zoomLevel;
				final Point c = centre == null ? null : projection.toMapPixels(centre, null);
				final boolean centred = c != null && c.x == getScrollX() && c.y == getScrollY();
				final int x = diff > 0 ? getScrollX() << diff : getScrollX() >> -diff;
				final int y = diff > 0 ? getScrollY() << diff : getScrollY() >> -diff;
				zoomLevel = newZoom;
				if (centred) {
					setCenter(centre);
				} else {
					scrollTo(x, y);
				}
			}
			invalidate();
			return zoomLevel;
		}

		/** Sets the largest zoom at which the box fits into the view. */
		public void zoomToSpan(final BoundingBoxE6 box) {
			int zoom = maxZoomLevel;
			final GeoPoint ne = new GeoPoint(box.getLatNorthE6(), box.getLonEastE6());
			final GeoPoint sw = new GeoPoint(box.getLatSouthE6(), box.getLonWestE6());
			while (zoom > minZoomLevel) {
				final Point a = projection.toMapPixels(ne, null, zoom);
				final Point b = projection.toMapPixels(sw, null, zoom);
				if (Math.abs(a.x - b.x) <= getWidth() && Math.abs(a.y - b.y) <= getHeight()) {
					break;
				}
				zoom--;
			}
			setZoom(zoom);
		}
	}

	/**
	 * Turns positions into map pixels (Web Mercator) and back.
	 */
	public class OpenStreetMapViewProjection {

		private static final double MAX_LATITUDE = 85.05112878;

		/**
		 * @param out the point to fill, or null for a new one
		 * @return the world pixel of the position at the current zoom, counted from the world's
		 *         centre
		 */
		public Point toMapPixels(final GeoPoint in, final Point out) {
			return toMapPixels(in, out, zoomLevel);
		}

		Point toMapPixels(final GeoPoint in, final Point out, final int zoom) {
			final Point p = out != null ? out : new Point();
			final double size = worldSize(zoom);
			final double lon = in.getLongitudeE6() / 1E6;
			final double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, in.getLatitudeE6() / 1E6));
			final double sin = Math.sin(Math.toRadians(lat));
			final double x = (lon + 180) / 360;
			final double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
			p.x = (int) Math.round((x - 0.5) * size);
			p.y = (int) Math.round((y - 0.5) * size);
			return p;
		}

		/**
		 * @return the position under the given pixel of the view
		 */
		public GeoPoint fromPixels(final int x, final int y) {
			final double size = worldSize(zoomLevel);
			final double mx = (x - getWidth() / 2 + getScrollX()) / size;
			final double my = (y - getHeight() / 2 + getScrollY()) / size;
			final double lon = mx * 360;
			final double lat = Math.toDegrees(Math.atan(Math.sinh(-2 * Math.PI * my)));
			return new GeoPoint(lat, lon);
		}
	}
}
