/*
 * Builds map views whose tiles load through a MapTileProvider that reads the on-disk cache via
 * WelvavexTileFilesystemProvider and fetches missing tiles via WelvavexTileDownloader. The tile
 * set is chosen by a map type char wrapped in WelvavexRendererInfo. addTileOverlay stacks extra
 * translucent layers, each with its own provider, and the tileProvider field always holds the last
 * provider built.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.welvavex.mobile.android.R;
import com.welvavex.osm.MapTileProvider;
import com.welvavex.osm.MapView;

import org.andnav.osm.tileprovider.IOpenStreetMapTileProvider;
import org.andnav.osm.tileprovider.IRegisterReceiver;
import org.andnav.osm.views.overlay.OpenStreetMapTilesOverlay;
import org.andnav.osm.views.util.IOpenStreetMapRendererInfo;

/**
 * Map view whose tiles come from a MapTileProvider backed by the Welvavex file cache and
 * downloader.
 */
public class WelvavexMapView extends MapView {

	private MapTileProvider tileProvider;

	public WelvavexMapView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public WelvavexMapView(final Context context) {
		super(context);
	}

	@Override
	protected IOpenStreetMapTileProvider createTileProvider(
			final Context aContext, final Handler aDownloadFinishedListener,
			final IRegisterReceiver aRegisterReceiver) {

		tileProvider = new MapTileProvider();

		tileProvider.setDownloadHandler(aDownloadFinishedListener);
		tileProvider
				.setFilesystemProvider(new WelvavexTileFilesystemProvider(
						aRegisterReceiver));
		// The provider doubles as the downloader's callback, so fetched bytes flow back into it.
		tileProvider.setTileDownloader(new WelvavexTileDownloader(tileProvider,
				aRegisterReceiver));
		// Placeholder drawables shown while a tile is pending or after it fails.
		tileProvider.setLoadingTile(aContext.getResources().getDrawable(
				R.drawable.maptile_loading));
		tileProvider.setErrorTile(aContext.getResources().getDrawable(
				R.drawable.maptile_error));

		return tileProvider;
	}

	@Override
	protected IOpenStreetMapRendererInfo getMapTileOverlayRenderInfo(
			final IOpenStreetMapRendererInfo aRendererInfo,
			final AttributeSet attrs) {
		// Ignores both arguments, so the initial renderer uses map type 's' until setMapType is
		// called.
		return new WelvavexRendererInfo('s');
	}

	public void setMapType(char mapType) {
		setRenderer(new WelvavexRendererInfo(mapType));
	}

	public OpenStreetMapTilesOverlay addTileOverlay(char mapType, int alpha) {
		// Unlike the base provider, this one gets no download handler and no loading or error
		// drawables.
		tileProvider = new MapTileProvider();

		IRegisterReceiver registerReceiver = getRegisterReceiver();
		tileProvider.setFilesystemProvider(new WelvavexTileFilesystemProvider(
				registerReceiver));
		tileProvider.setTileDownloader(new WelvavexTileDownloader(tileProvider,
				registerReceiver));

		OpenStreetMapTilesOverlay tilesOverlay = super.addMapTileOverlay(
				tileProvider, new WelvavexRendererInfo(mapType));
		tilesOverlay.setAlpha(alpha);

		return tilesOverlay;
	}
}
