package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;


import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.osm.IMapTileDownloader;
import com.welvavex.osm.MapTileProvider;
import com.welvavex.osm.MapView;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.andnav.osm.tileprovider.IOpenStreetMapTileProvider;
import org.andnav.osm.tileprovider.IRegisterReceiver;
import org.andnav.osm.tileprovider.OpenStreetMapTile;
import org.andnav.osm.util.GeoPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The trip map: the map view asks its tile provider for the tiles it covers, draws the tiles
 * once they arrive, and the trip overlay draws the trip's track over them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripMapTest {

	private static final int SIZE = 512;

	private final Context context = RuntimeEnvironment.getApplication();

	/** Tiles asked for, answered with a red image. */
	private final Set<String> requested = new HashSet<String>();

	@Test
	public void mapAsksForTheTilesItCoversAndDrawsThemUnderTheTrack() {
		Trip trip = new Trip();
		Track track = new Track();
		track.addPosition(position(10, -20), false, false);
		track.addPosition(position(10, 20), false, false);
		trip.addTrack(track);

		MapView map = new TestMapView(context);
		map.setRenderer(new WelvavexRendererInfo('s'));
		map.getOverlays().add(new WelvavexTripOverlay(context, trip, null));
		FrameLayout parent = new FrameLayout(context);
		parent.addView(map, new FrameLayout.LayoutParams(SIZE, SIZE));
		parent.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, SIZE, SIZE);

		// The first drawing zooms to the trip, the second asks for the tiles there.
		draw(parent);
		requested.clear();
		draw(parent);
		int zoom = map.getZoomLevel();
		// 40 degrees of longitude fit 512 pixels up to zoom 4.
		assertEquals(4, zoom);
		GeoPoint nw = map.getProjection().fromPixels(0, 0);
		GeoPoint se = map.getProjection().fromPixels(SIZE - 1, SIZE - 1);
		Set<String> covering = new HashSet<String>();
		for (int x = tileX(nw, zoom); x <= tileX(se, zoom); x++) {
			for (int y = tileY(nw, zoom); y <= tileY(se, zoom); y++) {
				covering.add(zoom + "/" + x + "/" + y);
			}
		}
		assertEquals(covering, requested);

		// The tiles arrived: the provider's handler has the map redrawn with them.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isDirty());
		Bitmap shown = draw(parent);
		assertEquals(Color.RED, shown.getPixel(SIZE / 2, 40));
		// The track runs along latitude 10, through the middle of the map (zooming in keeps the
		// middle to a few pixels).
		int blue = 0;
		for (int y = 0; y < SIZE; y++) {
			if (shown.getPixel(SIZE / 2, y) == Color.BLUE) {
				assertTrue(Math.abs(y - SIZE / 2) <= 4);
				blue++;
			}
		}
		assertTrue(blue > 0);
	}

	private static GpsPosition position(double lat, double lon) {
		return new GpsPosition(GpsFixData.FromGeodeticCoordinate(new GeodeticCoordinate(lat, lon)));
	}

	/** Slippy map tile numbers, from the position's degrees. */
	private static int tileX(GeoPoint p, int zoom) {
		return (int) Math.floor((p.getLongitudeE6() / 1E6 + 180) / 360 * (1 << zoom));
	}

	private static int tileY(GeoPoint p, int zoom) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << zoom));
	}

	private static Bitmap draw(View root) {
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static byte[] redTile() {
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The map view of the app with its tiles from the test instead of the server. */
	private class TestMapView extends MapView {

		TestMapView(Context context) {
			super(context);
		}

		@Override
		protected IOpenStreetMapTileProvider createTileProvider(Context aContext, Handler handler,
				IRegisterReceiver receiver) {
			final MapTileProvider provider = new MapTileProvider();
			provider.setDownloadHandler(handler);
			provider.setTileDownloader(new IMapTileDownloader() {
				public void loadMapTile(OpenStreetMapTile tile) {
					if (requested.add(tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY())) {
						provider.mapTileDataAvailable(tile, redTile(), false);
					}
				}

				public void detach() {
				}

				public boolean isPersistentCacheEnabled() {
					return false;
				}
			});
			return provider;
		}
	}
}
