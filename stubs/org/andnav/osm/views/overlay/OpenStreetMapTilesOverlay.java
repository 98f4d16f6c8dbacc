/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.andnav.osm.tileprovider.IOpenStreetMapTileProvider;
import org.andnav.osm.tileprovider.OpenStreetMapTile;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.util.IOpenStreetMapRendererInfo;

/**
 * Draws the tiles that cover the view, as its tile provider hands them out: XYZ tiles (x
 * eastwards, y southwards from the north-west corner), wrapped around the date line.
 */
public class OpenStreetMapTilesOverlay extends OpenStreetMapViewOverlay {

	private final IOpenStreetMapTileProvider tileProvider;
	private IOpenStreetMapRendererInfo renderer;
	private int alpha = 255;

	public OpenStreetMapTilesOverlay(final IOpenStreetMapTileProvider tileProvider,
			final IOpenStreetMapRendererInfo renderer, final Context context) {
		super(context);
		this.tileProvider = tileProvider;
		this.renderer = renderer;
	}

	public IOpenStreetMapRendererInfo getRenderer() {
		return renderer;
	}

	public void setRenderer(final IOpenStreetMapRendererInfo renderer) {
		this.renderer = renderer;
	}

	/** @param alpha 0 (invisible) to 255 (opaque) */
	public void setAlpha(final int alpha) {
		this.alpha = alpha;
	}

	@Override
	protected void onDraw(final Canvas c, final OpenStreetMapView osmv) {
		if (tileProvider == null || renderer == null) {
			return;
		}
		final int zoom = osmv.getZoomLevel();
		final int size = renderer.maptileSizePx();
		final int count = 1 << zoom;
		final long half = ((long) size << zoom) / 2;

		// The visible part of the world, from its north-west corner.
		final long left = osmv.getScrollX() - osmv.getWidth() / 2 + half;
		final long top = osmv.getScrollY() - osmv.getHeight() / 2 + half;
		final int firstX = (int) Math.floor((double) left / size);
		final int lastX = (int) Math.floor((double) (left + osmv.getWidth() - 1) / size);
		final int firstY = (int) Math.max(0, Math.floor((double) top / size));
		final int lastY = (int) Math.min(count - 1, Math.floor((double) (top + osmv.getHeight() - 1) / size));
		if (lastX < firstX || lastY < firstY) {
			return;
		}
		tileProvider.ensureCapacity((lastX - firstX + 1) * (lastY - firstY + 1));

		if (alpha < 255) {
			c.saveLayerAlpha(null, alpha);
		}
		for (int y = firstY; y <= lastY; y++) {
			for (int x = firstX; x <= lastX; x++) {
				final int tileX = ((x % count) + count) % count;
				final Drawable d = tileProvider.getMapTile(new OpenStreetMapTile(renderer, zoom, tileX, y));
				if (d != null) {
					final int l = (int) ((long) x * size - half);
					final int t = (int) ((long) y * size - half);
					d.setBounds(l, t, l + size, t + size);
					d.draw(c);
				}
			}
		}
		if (alpha < 255) {
			c.restore();
		}
	}
}
