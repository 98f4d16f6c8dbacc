/*
 * Tests how syncTrips merges local and server trips, against a ReplacementServer that each test
 * starts on a free port. Before each test the user "kim" is registered through the app's own REST
 * call. Server-side changes are made with SynchronizedSave and DeleteTrip. sync() then registers a
 * listener, starts syncTrips and drives StartApp.settle until the listener reports. Answer polls
 * the listener of one REST call and fails unless that call succeeded.
 */
package com.welvavex.mobile.android.synchronization.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvavex.allsport.StartApp;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.restapi.DeleteTrip;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.restapi.SynchronizedSave;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;

/**
 * The merge rules of AndroidOnlineTripManager.syncTrips against the server replacement; the
 * server-side changes are made with the app's own REST methods, as another install would.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidOnlineTripManagerTest {

	/**
	 * server is started before and stopped after each test; trips is the SQLite trip store
	 * obtained after the app launches.
	 */
	private ReplacementServer server;
	private SQLiteTripManager trips;

	@Before
	public void logIn() throws Exception {
		server = ReplacementServer.start(0);
		StartApp.launch(server);
		Answer answer = new Answer();
		new RegisterUser(answer, "kim", "secret").execute();
		// Setup fails here unless registration succeeded, so every test starts with a registered
		// user.
		answer.await();
		trips = (SQLiteTripManager) TripManager.getInstance();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void unsentChangesAreKeptWhenTheServerChangedOrDroppedTheTrip() throws Exception {
		// Three trips are created and all of them are uploaded by the first sync.
		int changed = newTrip("Changed"), dropped = newTrip("Dropped"), clean = newTrip("Clean");
		assertNull(sync());
		// The server id is kept from before the deletion so the test can check that the kept trip
		// receives a new one.
		int droppedServerId = trips.getTripServerIdByLocalId(dropped);
		changeOnServer(changed, "From the web");
		Answer answer = new Answer();
		new DeleteTrip(answer, droppedServerId).execute();
		answer.await();
		answer = new Answer();
		// The trip named "Clean" is deleted on the server with no local change, so it is expected
		// to disappear locally and leave two trips.
		new DeleteTrip(answer, trips.getTripServerIdByLocalId(clean)).execute();
		answer.await();
		// These local renames are stored but not sent.
		rename(changed, "Renamed here");
		rename(dropped, "Kept here");

		// The second sync must handle three cases. A trip changed on the server and renamed here
		// keeps both the local name and the server description. A trip dropped on the server but
		// renamed here is uploaded again under a new server id. A trip deleted on the server with
		// no local change is removed.
		assertNull(sync());
		Trip trip = trips.retrieveTrip(changed, false, true);
		assertEquals("Renamed here", trip.getName());
		assertEquals("From the web", trip.getDescription());
		// isDirty false means the local change has been sent.
		assertFalse(trips.isDirty(changed));
		trip = trips.retrieveTrip(dropped, false, true);
		assertEquals("Kept here", trip.getName());
		assertNotEquals(droppedServerId, trip.getServerId());
		assertFalse(trips.isDirty(dropped));
		assertEquals(2, trips.getTripIdsByFlags(new int[0][]).length);
	}

	@Test
	public void aTripIsDownloadedAndMergedOnlyWhenItsServerRevisionDiffers() throws Exception {
		int local = newTrip("Lake loop");
		assertNull(sync());
		// a local difference that is not an unsent change
		Trip trip = trips.retrieveTrip(local, false, true);
		trip.setDescription("Only here");
		trips.updateTrip(trip, true);
		// The server revision is unchanged, so the sync downloads nothing and the local
		// description survives.
		assertNull(sync());
		assertEquals("Only here", trips.retrieveTrip(local, false, true).getDescription());
		changeOnServer(local, "From the web");
		// Saving on the server changed its revision, so this sync downloads the trip and the
		// server description replaces the local one.
		assertNull(sync());
		assertEquals("From the web", trips.retrieveTrip(local, false, true).getDescription());
	}

	/**
	 * Saves a new named trip with flag 11 cleared and returns its local id.
	 */
	private int newTrip(String name) {
		Trip trip = new Trip(((WelvavexBaseApplication) RuntimeEnvironment.getApplication()).getCurrentActivity());
		trip.setName(name, true);
		trip.setFlag(11, false);
		trips.saveTrip(trip);
		return trip.getId();
	}

	/** Renames a trip as the trip list's edit action stores it, without sending it. */
	private void rename(int id, String name) {
		Trip trip = trips.retrieveTrip(id, false, true);
		trip.setName(name, true);
		trips.updateTrip(trip, true);
	}

	/** Changes the description of the server's copy of a trip, as another install would. */
	private void changeOnServer(int id, String description) throws Exception {
		// The copy is read from the local store and sent with SynchronizedSave; the local row
		// itself is not updated.
		Trip copy = trips.retrieveTrip(id, false, true);
		copy.setDescription(description, true);
		Answer answer = new Answer();
		new SynchronizedSave(answer, copy).execute();
		answer.await();
	}

	/** Runs a sync and returns what it reported: null on success, else the exception. */
	private static Object sync() throws Exception {
		// The "running" sentinel separates "not reported yet" from a null result, which means
		// success.
		final Object[] result = {"running"};
		OnlineTripManager.getInstance().registerTripSyncListener(new CallbackHandler() {
			public boolean callbackAction(Object source, String info) {
				result[0] = source;
				return true;
			}
		});
		OnlineTripManager.getInstance().syncTrips();
		// The loop runs up to 100 settle rounds. If the sync never reports, "running" is returned
		// and the caller's assertNull fails.
		for (int i = 0; i < 100 && "running".equals(result[0]); i++) {
			StartApp.settle();
		}
		return result[0];
	}

	/** Waits for the answer of one REST method. */
	private static class Answer implements RestAPISuccessFailureListener {
		/**
		 * The field is volatile because the listener callbacks may set it on another thread than
		 * the one polling in await.
		 */
		private volatile Object result;

		public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
			result = method;
		}

		public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
			result = e;
		}

		void await() throws InterruptedException {
			// The loop polls up to 200 times at 20 ms each, about 4 seconds. On timeout result is
			// still null and the assertion fails with the message "null".
			for (int i = 0; i < 200 && result == null; i++) {
				Thread.sleep(20);
			}
			assertTrue(String.valueOf(result), result instanceof RestAPIMethod);
		}
	}
}
