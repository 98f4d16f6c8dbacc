/*
 * Tests for searching another user's shared trips, previewing a result and racing it, all run
 * against a fresh ReplacementServer. Before each test, one user saves and shares three running
 * trips through REST calls. A second user is then registered, and the running activity center is
 * opened from the main page with its search tab selected. The helpers search, results and preview
 * all work on that center. The helpers status and fix feed the race test with simulated GPS fixes
 * and real one-second waits.
 */
package com.welvavex.allsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.restapi.ShareTrip;
import com.welvavex.outdoors.gpsapp.restapi.SynchronizedSave;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/**
 * Searching the trips another user shared and racing one of them, from the start:
 * the launched main page's go button, the activity center's search tab, the preview's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTripPreviewTest {

	/**
	 * Dividing a northward distance in metres by M gives degrees of latitude; share and fix both
	 * use it. For example, 300 m / 111195 is about 0.0027 degrees north of LAT.
	 */
	private static final double LAT = 33.45, LON = -111.95, M = 111195.0;

	/**
	 * Started anew in start and stopped in stop, so each test sees only the users and trips its
	 * own setup created.
	 */
	private ReplacementServer server;
	/**
	 * Set in start once the search tab has been pressed; search, results and preview all read
	 * their views from this one activity.
	 */
	private ActivityCenterActivity center;

	/** Waits for one REST method, which must succeed. */
	static class Call implements RestAPISuccessFailureListener {
		/**
		 * A count of one lets either callback release run. Each Call waits for a single method, so
		 * share creates a new Call for its second request.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Set only by the failure callback, so it stays null after a success.
		 */
		Exception error;

		<T extends RestAPIMethod> T run(T method) throws Exception {
			// run waits up to 30 s for either callback and fails the test if none arrived or a
			// failure was reported. It returns the method so the caller can read its result, as
			// share does with SynchronizedSave.
			method.execute();
			assertTrue(done.await(30, TimeUnit.SECONDS));
			assertNull(error);
			return method;
		}

		public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
			done.countDown();
		}

		/**
		 * The error is stored before the latch is released, so the thread returning from await in
		 * run sees it.
		 */
		public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
			error = e;
			done.countDown();
		}
	}

	/** The user registered last shares a run north from LAT, LON: four points over 60 s. */
	private static void share(String name, double metres) throws Exception {
		// The same running activity is given to both the trip and its track.
		com.welvavex.outdoors.gpsapp.Activity running = ActivityManager.getActivityById(ActivityManager.RUNNING_ID);
		Trip trip = new Trip(running);
		trip.setName(name, true);
		Track track = new Track(running);
		track.setId(1);
		// Point i lies i/3 of the distance north and i*20 s after the first fix. With 300 m this
		// gives points at 0, 100, 200 and 300 m, at 0, 20, 40 and 60 s.
		for (int i = 0; i < 4; i++) {
			track.addPosition(new GpsPosition(GpsFixData.create(LAT + metres * i / 3 / M, LON, 400, 2.0,
					1767225600000L + i * 20000)), true);
		}
		trip.addTrack(track);
		// The totals are set by hand to match the four points: the whole distance over 60 s.
		trip.setTotalDistance(metres);
		trip.setTotalTime(60);
		Call c = new Call();
		// The trip is saved first, and the server id from the saved copy is put on the local trip,
		// so the ShareTrip request that follows refers to the stored trip.
		trip.setServerId(c.run(new SynchronizedSave(c, trip)).getTrip().getServerId());
		trip.setFlag(7, true);
		c = new Call();
		c.run(new ShareTrip(c, trip));
	}

	/**
	 * Each registration waits for success, so setup fails at once if a name is refused.
	 */
	private static void register(String name) throws Exception {
		Call c = new Call();
		c.run(new RegisterUser(c, name, "secret1"));
	}

	@Before
	public void start() throws Exception {
		// Started before launch, because launch points the app's server setting at this server's
		// address.
		server = ReplacementServer.start(0);
		Activity main = StartApp.launch(server).get();
		// The three trips go in at 300 m, 12 km and 2 km. The distance filter test relies on
		// these: under 5 km keeps the loop and drops the ridge. Bob is registered after the trips
		// are shared, so every search runs as a different user than their owner.
		register("ann");
		share("Papago loop", 300);
		share("Papago ridge", 12000);
		share("Camelback summit", 2000);
		register("bob");
		// the main page's go button opens the activity center of the chosen sport (running)
		((Button) main.findViewById(R.id.goButton)).performClick();
		// Robolectric only records the started intent, so the center is built by hand from it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		center = Robolectric.buildActivity(ActivityCenterActivity.class, intent).setup().get();
		((Button) center.findViewById(R.id.SearchButton)).performClick();
	}

	@After
	public void stop() {
		server.stop();
	}

	private void search(String text) throws Exception {
		((EditText) center.findViewById(R.id.searchEditText)).setText(text);
		((Button) center.findViewById(R.id.searchButton)).performClick();
		// Gives the background search reply time to arrive and fill the list.
		StartApp.settle();
	}

	/** The names the result list shows. */
	private List<String> results() {
		// Rows are read by creating a fresh view for each adapter position.
		ListView list = (ListView) center.findViewById(R.id.SearchTripList);
		List<String> names = new ArrayList<String>();
		// Footer rows are counted by the adapter but hold no trip, so they are left out. On a
		// partial page this is the one loading row.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.NameView)).getText().toString());
		}
		return names;
	}

	/** Opens the preview of the first result. */
	private Activity preview() {
		// Clicking row 0's view starts the preview; the started intent is then built into the
		// activity, as in start.
		ListView list = (ListView) center.findViewById(R.id.SearchTripList);
		list.getAdapter().getView(0, null, list).performClick();
		Intent intent = shadowOf(center).getNextStartedActivity();
		return Robolectric.buildActivity(SearchResultsTripPreview.class, intent).setup().get();
	}

	@Test
	public void scrollingToTheEndOfAPageOf25FetchesTheNextPage() throws Exception {
		// A third user shares 26 trips whose names all contain "trail", one more than a page
		// holds. The fourth user then searches them.
		register("cyd");
		for (int k = 0; k < 26; k++) {
			share("Trail " + k, 1000);
		}
		register("dan");
		search("trail");
		ListView list = (ListView) center.findViewById(R.id.SearchTripList);
		assertEquals(25, results().size());
		// One footer while another page is available.
		assertEquals(1, list.getFooterViewsCount());
		// Selecting the last row of the first page is what asks for the next page.
		list.setSelection(24);
		StartApp.settle();
		// 26 distinct names show that the second page added the one missing trip. No footer
		// remains, since there is no third page.
		assertEquals(26, new HashSet<String>(results()).size());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void textSearchFindsTheSharedTripsAFilterNarrowsThemAndAResultDownloadsWhole() throws Exception {
		// A lower-case query finds both "Papago" trips but not "Camelback summit".
		search("papago");
		List<String> found = results();
		assertEquals(2, found.size());
		assertTrue(found.containsAll(Arrays.asList("Papago loop", "Papago ridge")));

		((Button) center.findViewById(R.id.SearchFiltersButton)).performClick();
		// The filters button shows a dialog, and the latest dialog is that one.
		android.app.Dialog filters = ShadowDialog.getLatestDialog();
		((Spinner) filters.findViewById(R.id.distSpinner)).setSelection(1); // under 5 km
		((Button) filters.findViewById(R.id.search_filters_ok_button)).performClick();
		StartApp.settle();
		assertEquals(Arrays.asList("Papago loop"), results());

		((CheckBox) center.findViewById(R.id.nearMeCheckBox)).setChecked(true);
		((Button) center.findViewById(R.id.searchButton)).performClick();
		// No device fix has been simulated in this test, so near-me search is refused with a
		// toast. The box is then cleared so the rest of the test searches normally.
		assertEquals(center.getString(R.string.cantSearchNoLocation), ShadowToast.getTextOfLatestToast());
		((CheckBox) center.findViewById(R.id.nearMeCheckBox)).setChecked(false);

		// The filtered list holds only the loop, so the preview opens it.
		Activity preview = preview();
		assertEquals("Papago loop", ((TextView) preview.findViewById(R.id.trip_preview_name)).getText().toString());
		((Button) preview.findViewById(R.id.menu_download_button)).performClick();
		StartApp.settle();
		assertEquals(TripReviewActivity.class.getName(),
				shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
		// The download replaces the application's current trip with the whole trip, including all
		// four stored points of its track.
		Trip whole = ((AllSportApplication) preview.getApplication()).getCurrentTrip();
		assertEquals("Papago loop", whole.getName());
		assertEquals(4, ((Track) whole.getTracks().elementAt(0)).getPositions().size());
	}

	/** A fix from the device, north of LAT, LON. */
	private static void fix(LocationManager gps, int second, double north) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Both the fix time and the elapsed realtime come from the given second, so fixes sent in
		// order move forward on both clocks.
		location.setLatitude(LAT + north / M);
		location.setLongitude(LON);
		location.setAltitude(400);
		location.setAccuracy(5);
		location.setSpeed(2.5f);
		location.setTime(1767225600000L + second * 1000L);
		location.setElapsedRealtimeNanos(second * 1000000000L);
		shadowOf(gps).simulateLocation(location);
		// Runs the main looper so the simulated fix reaches the app before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The race status line after the recorder's next one-second tick (real time). */
	private static String status(Activity view) throws Exception {
		// Sleeping a little more than a second ensures at least one real recorder tick has run
		// since the last fix.
		Thread.sleep(1100);
		StartApp.settle();
		return ((TextView) view.findViewById(R.id.StatusText)).getText().toString();
	}

	@Test
	public void raceAgainstADownloadedTripIsBehindWhenSlowerAheadWhenFasterAndOverAtTheEnd() throws Exception {
		search("papago loop");
		// preview opens row 0; the followed-trip check below confirms that row was the loop.
		Activity preview = preview();
		((Button) preview.findViewById(R.id.menu_raceagainst_button)).performClick();
		StartApp.settle();
		Intent intent = shadowOf(preview).getNextStartedActivity();
		Activity view = Robolectric.buildActivity(TripViewActivity.class, intent).setup().get();
		// The recorder lives in the application, so it can be read and stopped from here.
		ActivityRecorder recorder = ((AllSportApplication) view.getApplication()).getActivityRecorder();
		try {
			assertEquals("Papago loop", recorder.getFollowedTrip().getName());
			LocationManager gps = (LocationManager) view.getSystemService(Context.LOCATION_SERVICE);
			// Enabled before start is pressed, so the recorder can use GPS fixes from the start.
			shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			((Button) view.findViewById(R.id.menu_start_button)).performClick();

			// the followed trip ran 100 m every 20 s; slower: 2 m in about 2 s
			String race = view.getString(R.string.race) + ": ";
			// The loop covers 300 m in 60 s, 5 m/s, so after 2 s it is about 10 m ahead of a
			// runner who has gone 2 m.
			fix(gps, 0, 0);
			Thread.sleep(1000);
			fix(gps, 2, 2);
			assertTrue(status(view).startsWith(race + view.getString(R.string.behind)));
			// faster: 200 m within a few seconds
			fix(gps, 20, 100);
			fix(gps, 40, 200);
			assertTrue(status(view).startsWith(race + view.getString(R.string.ahead)));
			// past the end of the followed trip
			fix(gps, 60, 330);
			assertTrue(status(view).startsWith(race + view.getString(R.string.won)));
			assertTrue(recorder.isRaceOver());
		} finally {
			// Closed and stopped even when an assertion fails, so the recorder's one-second tick
			// does not outlive the test.
			recorder.close();
			recorder.stop();
		}
	}
}
