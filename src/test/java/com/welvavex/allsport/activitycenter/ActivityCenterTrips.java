package com.welvavex.allsport.activitycenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.StartApp;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;

/**
 * The start for the activity center's trip tests: the app launched with the server replacement,
 * the go button's intent for the activity center, two trips stored as recording stores them.
 */
public abstract class ActivityCenterTrips {

	static final long DAY = DateTime.MILLIS_PER_DAY;

	ReplacementServer server;
	/** The activity center's intent as the main page's go button builds it. */
	Intent centerIntent;
	/** The start dates of the recorded trips, as the rows show them. */
	String monday, tuesday;
	int mondayId;

	@Before
	public void start() throws Exception {
		server = ReplacementServer.start(0);
		Activity main = StartApp.launch(server).get();
		main.findViewById(R.id.goButton).performClick();
		centerIntent = shadowOf(main).getNextStartedActivity();
	}

	/** Stores a trip on Monday, 5 km in 30 min, and one on Tuesday, 3 km in 20 min, as recording does. */
	void record() {
		long week = new DateTime().getStartOfWeek() + 10 * DateTime.MILLIS_PER_HR;
		for (int d = 0; d < 2; d++) {
			Trip trip = new ActivityRecorder(((AllSportApplication) RuntimeEnvironment.getApplication())
					.getCurrentActivity()).getCurrentTrip();
			trip.setTimeStamp(week + d * DAY);
			trip.setTotalDistance(5000 - 2000 * d);
			trip.setActiveDistance(5000 - 2000 * d);
			trip.setTotalTime(1800 - 600 * d);
			TripManager.getInstance().saveTrip(trip);
			mondayId = d == 0 ? trip.getId() : mondayId;
		}
		monday = new DateTime(week).getDateOnlyString();
		tuesday = new DateTime(week + DAY).getDateOnlyString();
	}

	@After
	public void stop() {
		((SQLiteTripManager) TripManager.getInstance()).close();
		server.stop();
	}

	/** Registers an account through the app's own request, which logs the user in. */
	static void register(String username) throws Exception {
		final boolean[] done = new boolean[1];
		new RegisterUser(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				done[0] = true;
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
				e.printStackTrace();
			}
		}, username, "secret").execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waited 5 s", condition.call());
	}

	/** The row of the trip list showing a trip of the date. */
	static View row(SimpleTripListView trips, String date) {
		ListView list = (ListView) trips.findViewById(R.id.TripList);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (date.equals(((TextView) row.findViewById(R.id.DateView)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no trip of " + date);
	}

	/** Taps a row's quick action button, then the action of the label in the bar it shows. */
	static void action(View row, int label) throws Exception {
		row.findViewById(R.id.QuickActionButton).performClick();
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) bar.getContentView().findViewById(R.id.ActionsView);
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			if (((TextView) item.findViewById(R.id.ActionLabel)).getText().toString().equals(row.getContext().getString(label))) {
				item.findViewById(R.id.ActionImage).performClick();
				StartApp.settle();
				return;
			}
		}
		throw new AssertionError("no action " + row.getContext().getString(label));
	}
}
