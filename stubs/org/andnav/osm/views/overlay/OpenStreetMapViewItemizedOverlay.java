/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import org.andnav.osm.ResourceProxy;
import org.andnav.osm.views.OpenStreetMapView;

/**
 * Draws a list of items as markers and reports touches on them to a gesture listener. A marker's
 * hotspot (the item's own or the overlay's; null means its bottom centre) sits on the item's
 * point.
 */
public class OpenStreetMapViewItemizedOverlay<T extends OpenStreetMapViewOverlayItem> extends
		OpenStreetMapViewOverlay {

	/** Longest press, in milliseconds, that still counts as a tap. */
	private static final long LONG_PRESS_MS = 500;

	protected final List<T> mItemList;
	protected OnItemGestureListener<T> mOnItemGestureListener;
	protected final Drawable mDefaultMarker;
	protected final Point mDefaultHotspot;
	private final Point mCoords = new Point();
	private final Rect mRect = new Rect();
	private int mDownIndex = -1;

	public OpenStreetMapViewItemizedOverlay(final Context context, final List<T> list,
			final OnItemGestureListener<T> listener) {
		this(context, list, null, null, listener, null);
	}

	public OpenStreetMapViewItemizedOverlay(final Context context, final List<T> list,
			final Drawable marker, final Point hotspot, final OnItemGestureListener<T> listener,
			final ResourceProxy resourceProxy) {
		super(context);
		mItemList = list;
		mDefaultMarker = marker;
		mDefaultHotspot = hotspot;
		mOnItemGestureListener = listener;
	}

	@Override
	protected void onDraw(final Canvas c, final OpenStreetMapView osmv) {
		for (int i = 0; i < mItemList.size(); i++) {
			final Drawable marker = placeMarker(mItemList.get(i), osmv);
			if (marker != null) {
				marker.draw(c);
			}
		}
	}

	/** Sets the marker's bounds for the item and returns it, or null if it has none. */
	private Drawable placeMarker(final T item, final OpenStreetMapView osmv) {
		final Drawable marker = item.getMarker() != null ? item.getMarker() : mDefaultMarker;
		if (marker == null || item.getPoint() == null) {
			return null;
		}
		osmv.getProjection().toMapPixels(item.getPoint(), mCoords);
		final int w = marker.getIntrinsicWidth();
		final int h = marker.getIntrinsicHeight();
		final Point hotspot = item.getMarkerHotspot() != null ? item.getMarkerHotspot() : mDefaultHotspot;
		final int hx = hotspot != null ? hotspot.x : w / 2;
		final int hy = hotspot != null ? hotspot.y : h;
		marker.setBounds(mCoords.x - hx, mCoords.y - hy, mCoords.x - hx + w, mCoords.y - hy + h);
		return marker;
	}

	/** @return the index of the topmost item whose marker is under the view pixel, or -1 */
	private int itemAt(final MotionEvent event, final OpenStreetMapView osmv) {
		final int x = (int) event.getX() - osmv.getWidth() / 2 + osmv.getScrollX();
		final int y = (int) event.getY() - osmv.getHeight() / 2 + osmv.getScrollY();
		for (int i = mItemList.size() - 1; i >= 0; i--) {
			final Drawable marker = placeMarker(mItemList.get(i), osmv);
			if (marker != null) {
				mRect.set(marker.getBounds());
				if (mRect.contains(x, y)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event, final OpenStreetMapView mapView) {
		if (mOnItemGestureListener == null) {
			return false;
		}
		final int index = itemAt(event, mapView);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownIndex = index;
			return index >= 0 && mOnItemGestureListener.onItemTouchDown(index, mItemList.get(index));
		case MotionEvent.ACTION_UP:
			final boolean same = index >= 0 && index == mDownIndex;
			mDownIndex = -1;
			if (!same) {
				return false;
			}
			if (event.getEventTime() - event.getDownTime() >= LONG_PRESS_MS) {
				return mOnItemGestureListener.onItemLongPress(index, mItemList.get(index));
			}
			return mOnItemGestureListener.onItemSingleTapUp(index, mItemList.get(index));
		default:
			return false;
		}
	}

	/**
	 * Hears touches on the items; each method returns true when it took the touch.
	 */
	public interface OnItemGestureListener<T> {

		boolean onItemSingleTapUp(int index, T item);

		boolean onItemLongPress(int index, T item);

		boolean onItemTouchDown(int index, T item);
	}
}
