/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.views.util;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.andnav.osm.ResourceProxy;

/**
 * Renderer with a name, a zoom range, a tile size of 2^maptileZoom pixels and an image file
 * ending. The base URLs are not kept: the project's renderer fetches no URL.
 */
public abstract class OpenStreetMapRendererBase implements IOpenStreetMapRendererInfo {

	private final String name;
	private final int zoomMinLevel;
	private final int zoomMaxLevel;
	private final int maptileSizePx;
	private final String imageFilenameEnding;

	public OpenStreetMapRendererBase(final String name, final int zoomMinLevel, final int zoomMaxLevel,
			final int maptileZoomLevel, final String imageFilenameEnding, final String... baseUrls) {
		this.name = name;
		this.zoomMinLevel = zoomMinLevel;
		this.zoomMaxLevel = zoomMaxLevel;
		this.maptileSizePx = 1 << maptileZoomLevel;
		this.imageFilenameEnding = imageFilenameEnding;
	}

	public String pathBase() {
		return name;
	}

	public String imageFilenameEnding() {
		return imageFilenameEnding == null ? "" : imageFilenameEnding;
	}

	public String localizedName(final ResourceProxy proxy) {
		return name;
	}

	public int zoomMinLevel() {
		return zoomMinLevel;
	}

	public int zoomMaxLevel() {
		return zoomMaxLevel;
	}

	public int maptileSizePx() {
		return maptileSizePx;
	}

	public Drawable getDrawable(final String filePath) {
		return BitmapDrawable.createFromPath(filePath);
	}

	public Drawable getDrawable(final InputStream stream) {
		return new BitmapDrawable(BitmapFactory.decodeStream(stream));
	}
}
