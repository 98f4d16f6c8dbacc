package com.welvavex.osm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import org.andnav.osm.tileprovider.IOpenStreetMapTileProvider;
import org.andnav.osm.tileprovider.IRegisterReceiver;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.overlay.OpenStreetMapTilesOverlay;
import org.andnav.osm.views.util.IOpenStreetMapRendererInfo;

/**
 * Map view whose base layer of tiles comes from a tile provider that subclasses build. The view
 * is redrawn whenever a provider's handler is told that a tile arrived. Tile overlays can be
 * added on top of the base layer.
 */
public class MapView extends OpenStreetMapView {

	/** Redraws the map when a tile provider reports new tile data. */
	private final Handler tileHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	private IRegisterReceiver registerReceiver;
	private final OpenStreetMapTilesOverlay mapTileOverlay;
	private int tileOverlayCount;
	private boolean builtInZoomControls;

	public MapView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mapTileOverlay = new OpenStreetMapTilesOverlay(
				createTileProvider(context, tileHandler, getRegisterReceiver()),
				getMapTileOverlayRenderInfo(null, attrs), context);
		getOverlays().add(mapTileOverlay);
		applyZoomRange(mapTileOverlay.getRenderer());
	}

	public MapView(final Context context) {
		this(context, null);
	}

	/**
	 * Builds the provider of the base layer's tiles. It must tell the handler (message 0) when a
	 * tile arrives.
	 */
	protected IOpenStreetMapTileProvider createTileProvider(final Context aContext,
			final Handler aDownloadFinishedListener, final IRegisterReceiver aRegisterReceiver) {
		MapTileProvider provider = new MapTileProvider();
		provider.setDownloadHandler(aDownloadFinishedListener);
		return provider;
	}

	/**
	 * @param aRendererInfo the renderer asked for, null for none
	 * @return the renderer of the base layer
	 */
	protected IOpenStreetMapRendererInfo getMapTileOverlayRenderInfo(
			final IOpenStreetMapRendererInfo aRendererInfo, final AttributeSet attrs) {
		return aRendererInfo;
	}

	/** Changes the renderer, and so the tiles, of the base layer. */
	public void setRenderer(final IOpenStreetMapRendererInfo aRenderer) {
		mapTileOverlay.setRenderer(aRenderer);
		applyZoomRange(aRenderer);
		invalidate();
	}

	/**
	 * Adds a layer of tiles over the base layer and the layers added before it, below the other
	 * overlays.
	 */
	public OpenStreetMapTilesOverlay addMapTileOverlay(final MapTileProvider aTileProvider,
			final IOpenStreetMapRendererInfo aRenderer) {
		aTileProvider.setDownloadHandler(tileHandler);
		OpenStreetMapTilesOverlay overlay = new OpenStreetMapTilesOverlay(aTileProvider, aRenderer, getContext());
		tileOverlayCount++;
		getOverlays().add(tileOverlayCount, overlay);
		invalidate();
		return overlay;
	}

	/** Receivers registered through the view's context. */
	public IRegisterReceiver getRegisterReceiver() {
		if (registerReceiver == null) {
			registerReceiver = new IRegisterReceiver() {
				public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
					return getContext().registerReceiver(receiver, filter);
				}

				public void unregisterReceiver(BroadcastReceiver receiver) {
					getContext().unregisterReceiver(receiver);
				}
			};
		}
		return registerReceiver;
	}

	@Override
	public void setBuiltInZoomControls(final boolean on) {
		builtInZoomControls = on;
		super.setBuiltInZoomControls(on);
	}

	/** Shows or hides the built-in zoom controls, if they are on. */
	public void showZoomControllers(final boolean show) {
		super.setBuiltInZoomControls(builtInZoomControls && show);
	}

	private void applyZoomRange(final IOpenStreetMapRendererInfo aRenderer) {
		if (aRenderer != null) {
			setZoomRange(aRenderer.zoomMinLevel(), aRenderer.zoomMaxLevel());
		}
	}
}
