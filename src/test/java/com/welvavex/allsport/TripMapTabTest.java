package com.welvavex.allsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import replacement.ReplacementServer;

/**
 * A recorded trip's map tab in the trip review shows the server's tiles of the chosen map
 * type with the track over them, and keeps its position and tiles when opened again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TripMapTabTest {

	/** The server replacement's placeholder tiles: streets and topo. */
	private static final int STREETS = 0xffe8e4d8;
	private static final int TOPO = 0xffcfe3b8;

	@Test
	public void mapTabShowsTilesOfTheChosenTypeUnderTheTrackAndKeepsThem() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			// The device's storage, where the tile cache lies, is there.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			StartApp.launch(server);
			// The licence dialog over the main page is left behind.
			ShadowDialog.reset();
			Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.OTHER_ID));
			Track track = new Track();
			for (int i = 0; i < 20; i++) {
				track.addPosition(new GpsPosition(GpsFixData.FromGeodeticCoordinate(
						new GeodeticCoordinate(47.60 + i * 0.001, -122.33 + i * 0.001))), false, false);
			}
			trip.addTrackAndUpdateStats(track);
			TripManager.getInstance().saveTrip(trip);
			int tripId = trip.getId();

			ActivityController<TripReviewActivity> review = openReview(tripId);
			Bitmap shown = png(review.get(), "map-streets");
			WelvavexMapView map = (WelvavexMapView) review.get().findViewById(R.id.mapview);
			int[] where = new int[2];
			map.getLocationInWindow(where);
			assertEquals(STREETS, shown.getPixel(where[0] + 3, where[1] + map.getHeight() - 3));
			assertTrue(count(shown, Color.BLUE) > 20);

			// The map type menu switches the tiles to their own type.
			assertTrue(map.performLongClick());
			List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
			AlertDialog menu = (AlertDialog) shownDialogs.get(shownDialogs.size() - 1);
			for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
				if ("Topo".equals(menu.getListView().getAdapter().getItem(i).toString())) {
					shadowOf(menu).clickOnItem(i);
				}
			}
			settleTiles();
			shown = png(review.get(), "map-topo");
			assertEquals(TOPO, shown.getPixel(where[0] + 3, where[1] + map.getHeight() - 3));
			assertTrue(count(shown, Color.BLUE) > 20);
			int scrollX = map.getScrollX(), scrollY = map.getScrollY(), zoom = map.getZoomLevel();
			review.pause().stop().destroy();

			// Opened again without the server: the same position, and the tiles of the stored type (the
			// spinner's, street) from the file cache.
			server.stop();
			server = null;
			review = openReview(tripId);
			map = (WelvavexMapView) review.get().findViewById(R.id.mapview);
			shown = png(review.get(), "map-reopened");
			assertEquals(zoom, map.getZoomLevel());
			assertEquals(scrollX, map.getScrollX());
			assertEquals(scrollY, map.getScrollY());
			assertEquals(STREETS, shown.getPixel(where[0] + 3, where[1] + map.getHeight() - 3));
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	/** Opens the review of a stored trip as the trip list does, and lets the tiles arrive. */
	private static ActivityController<TripReviewActivity> openReview(int tripId) throws Exception {
		AllSportApplication app = (AllSportApplication) RuntimeEnvironment.getApplication();
		app.setCurrentTrip(TripManager.getInstance().getFullTrip(tripId));
		app.setActivityRecorder(null);
		ActivityController<TripReviewActivity> review = Robolectric.buildActivity(TripReviewActivity.class)
				.setup();
		settleTiles();
		return review;
	}

	/** Draws the screen (the first drawing asks for the tiles), then waits for the tiles. */
	private static void settleTiles() throws Exception {
		for (int i = 0; i < 3; i++) {
			StartApp.settle();
		}
	}

	private static Bitmap png(TripReviewActivity activity, String name) throws Exception {
		// The first drawing zooms to the trip, the second asks for the tiles there.
		File file = new File("target/" + name + ".png");
		for (int i = 0; i < 3; i++) {
			StartApp.savePng(activity, file);
			StartApp.settle();
		}
		byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static int count(Bitmap bitmap, int colour) {
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (bitmap.getPixel(x, y) == colour) {
					n++;
				}
			}
		}
		return n;
	}
}
