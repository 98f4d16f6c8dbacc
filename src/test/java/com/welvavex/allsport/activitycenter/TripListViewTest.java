/*
 * Drives the activity center's trips tab through one full use and one refusal. Trips from record()
 * are listed, renamed, deleted, uploaded and shared through each row's quick action bar, then
 * fetched back as another user. Each step that finishes in the background is awaited with waitFor,
 * which polls the stored trip, the latest toast or the next started activity.
 */
package com.welvavex.allsport.activitycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.allsport.ActivityCenterActivity;
import com.welvavex.allsport.StartApp;
import com.welvavex.allsport.TripReviewActivity;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.dialogs.LoginRequiredDialog;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My trips, from the start: two trips recorded on Monday and Tuesday of this week are listed
 * on the activity center's trips tab and handled through the rows' quick actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TripListViewTest extends ActivityCenterTrips {

	/**
	 * A new activity is built on each call, so the second call shows a list built afresh after the
	 * changes.
	 */
	private TripListView openMyTrips() throws Exception {
		Activity center = Robolectric.buildActivity(ActivityCenterActivity.class, centerIntent).setup().get();
		center.findViewById(R.id.MyRunsButton).performClick();
		StartApp.settle();
		return (TripListView) center.findViewById(R.id.MyRunsView);
	}

	@Test
	public void tripsAreListedRenamedDeletedUploadedAndShared() throws Exception {
		// Logging in first is what lets upload go ahead; uploadAsksToLogInFirst skips it.
		register("ann");
		record();
		final TripListView trips = openMyTrips();
		assertEquals(2, ((ListView) trips.findViewById(R.id.TripList)).getAdapter().getCount());

		action(row(trips, monday), R.string.action_edit);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) edit.findViewById(R.id.TitleEditView)).setText("Morning run");
		edit.findViewById(R.id.ButtonOk).performClick();

		action(row(trips, tuesday), R.string.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		action(row(trips, monday), R.string.action_upload);
		// Upload finishes in the background; the stored trip's server id stays -1 until then.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TripManager.getInstance().getFullTrip(mondayId).getServerId() != -1;
			}
		});
		// Share is tapped once the trip has a server id; its end shows as the success toast.
		action(row(trips, monday), R.string.action_share);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return trips.getContext().getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});

		// Reopened, the list holds the renamed trip alone; a tap opens it for review.
		TripListView reopened = openMyTrips();
		ListView list = (ListView) reopened.findViewById(R.id.TripList);
		// One row, because Tuesday's trip was deleted.
		assertEquals(1, list.getAdapter().getCount());
		View row = row(reopened, monday);
		assertEquals("Morning run", ((TextView) row.findViewById(R.id.NameView)).getText().toString());
		row.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent in the queue rather than taking it, so later polls still
				// see it.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
				return next != null && TripReviewActivity.class.getName().equals(next.getComponent().getClassName());
			}
		});

		// Another user gets the shared trip from the server replacement.
		register("bob");
		// The lookup uses the server id the upload stored for Monday's trip; the fetched copy must
		// carry the new name and 5000 m, within 1.
		final Trip[] fetched = new Trip[1];
		OnlineTripManager.getInstance().getTrip(new CallbackHandler() {
			public boolean callbackAction(Object value, String message) {
				fetched[0] = (Trip) value;
				return true;
			}
		}, TripManager.getInstance().getFullTrip(mondayId).getServerId(), false, -1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fetched[0] != null;
			}
		});
		assertEquals("Morning run", fetched[0].getName());
		assertEquals(5000, fetched[0].getTotalDistance(), 1);
	}

	@Test
	public void uploadAsksToLogInFirst() throws Exception {
		// No register call here, so the upload tap shows the login dialog and the trip keeps
		// server id -1.
		record();
		TripListView trips = openMyTrips();
		action(row(trips, monday), R.string.action_upload);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof LoginRequiredDialog);
		assertEquals(-1, TripManager.getInstance().getFullTrip(mondayId).getServerId());
	}
}
