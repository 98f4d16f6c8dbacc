/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.tileprovider;

import org.andnav.osm.views.util.IOpenStreetMapRendererInfo;

/**
 * One XYZ map tile of a renderer. Tiles are equal when renderer, zoom, x and y are equal, so they
 * can serve as cache keys.
 */
public class OpenStreetMapTile {

	private final IOpenStreetMapRendererInfo renderer;
	private final int zoomLevel;
	private final int x;
	private final int y;

	public OpenStreetMapTile(final IOpenStreetMapRendererInfo renderer, final int zoomLevel,
			final int x, final int y) {
		this.renderer = renderer;
		this.zoomLevel = zoomLevel;
		this.x = x;
		this.y = y;
	}

	public IOpenStreetMapRendererInfo getRenderer() {
		return renderer;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof OpenStreetMapTile)) {
			return false;
		}
		final OpenStreetMapTile t = (OpenStreetMapTile) o;
		return zoomLevel == t.zoomLevel && x == t.x && y == t.y
				&& (renderer == null ? t.renderer == null : renderer.equals(t.renderer));
	}

	@Override
	public int hashCode() {
		int h = renderer == null ? 0 : renderer.hashCode();
		h = h * 31 + zoomLevel;
		h = h * 31 + x;
		return h * 31 + y;
	}
}
