/*
 * Checks the intervals program editor against a replacement server that is started and stopped
 * around each test. pressIntervals reaches the tool through the go button and the activity center.
 * loggedIn registers an account, stores its credentials and relaunches. openProgram builds the
 * editor from the started intent and picks an entry from the dialog it shows. Saved programs are
 * then run on a recording's laps tab, where fixes and ticks from TripViewActivityTest are checked
 * against the laps the recorder closes.
 */
package com.welvavex.allsport.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welvavex.allsport.ActivityCenterActivity;
import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.StartApp;
import com.welvavex.allsport.TripViewActivity;
import com.welvavex.allsport.TripViewActivityTest;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/**
 * The tools bar's intervals editor, refused while logged out, stores a program for the user;
 * the laps tab runs it while recording and the recorder starts a lap at each trigger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.welvavex.outdoors.gpsapp.dao")
public class ProgramEditActivityTest {

	private ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		server = ReplacementServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Goes from the main page to the activity center and presses the intervals tool. */
	private static Activity pressIntervals(Activity main) {
		main.findViewById(R.id.goButton).performClick();
		Activity center = Robolectric.buildActivity(ActivityCenterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		center.findViewById(R.id.ToolsButton).performClick();
		GridView tools = (GridView) center.findViewById(R.id.ToolsView);
		// Position 1 of the tools grid is taken as the intervals tool.
		View intervals = tools.getAdapter().getView(1, null, tools);
		// Clearing here means a later getNextStartedActivity returns only what the intervals tap
		// started, or null when it starts nothing.
		shadowOf(center).clearNextStartedActivities();
		intervals.findViewById(R.id.ToolImage).performClick();
		return center;
	}

	/** Registers an account, stores its credentials and starts again: the start logs in. */
	private Activity loggedIn(Activity main) throws Exception {
		final boolean[] done = new boolean[1];
		new RegisterUser(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				done[0] = true;
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
				throw new AssertionError(e);
			}
		}, "walker", "secret").execute();
		// Polls up to 20 settles for the register callback; the failure callback throws, which
		// fails the test.
		for (int i = 0; i < 20 && !done[0]; i++) {
			StartApp.settle();
		}
		((AllSportApplication) main.getApplication()).getLoginManager().updateCredentials("walker", "secret");
		// A new launch is needed because the start uses the stored credentials to log in.
		return StartApp.launch(server).get();
	}

	/** Opens the editor from the tools bar and picks the given entry of its program list. */
	private static ProgramEditActivity openProgram(Activity main, int entry) {
		Intent editor = shadowOf(pressIntervals(main)).getNextStartedActivity();
		ProgramEditActivity activity = Robolectric.buildActivity(ProgramEditActivity.class, editor).setup().get();
		ShadowAlertDialog picker = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		// A negative entry counts from the end of the picker's items: with five items, -1 picks
		// index 4 and -2 picks index 3. The tests open a new program with -1 and the one just
		// saved with -2.
		picker.clickOnItem(entry < 0 ? picker.getItems().length + entry : entry);
		return activity;
	}

	private static LinearLayout triggers(Activity editor) {
		return (LinearLayout) editor.findViewById(R.id.trigger_list);
	}

	@Test
	public void programOfTwoTriggersSplitsTheRecordingIntoLaps() throws Exception {
		Activity main = StartApp.launch(server).get();
		// Logged out, pressing the tool starts nothing and shows the not-logged-in toast.
		assertNull(shadowOf(pressIntervals(main)).getNextStartedActivity());
		assertEquals(main.getString(R.string.error_not_logged_in), ShadowToast.getTextOfLatestToast());

		main = loggedIn(main);
		ProgramEditActivity editor = openProgram(main, -1);
		((EditText) editor.findViewById(R.id.nameField)).setText("Two step");
		((EditText) triggers(editor).getChildAt(0).findViewById(R.id.valueField)).setText("0.1");
		editor.findViewById(R.id.ButtonAdd).performClick();
		View second = triggers(editor).getChildAt(1);
		((Spinner) second.findViewById(R.id.typeSpinner)).setSelection(1);
		((EditText) second.findViewById(R.id.valueField)).setText("1");
		editor.findViewById(R.id.ButtonSave).performClick();
		assertEquals(editor.getString(R.string.program_saved), ShadowToast.getTextOfLatestToast());
		// A successful save closes the editor.
		assertTrue(editor.isFinishing());

		TripViewActivity view = TripViewActivityTest.newTrip(main);
		Trip trip = ((AllSportApplication) view.getApplication()).getCurrentTrip();
		view.findViewById(R.id.LapsButton).performClick();
		view.findViewById(R.id.AutoLapButton).performClick();
		ShadowAlertDialog programs = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		// The saved program appears as the last entry of the laps tab's program list.
		assertEquals("Two step", programs.getItems()[programs.getItems().length - 1]);
		programs.clickOnItem(programs.getItems().length - 1);
		Button lap = (Button) view.findViewById(R.id.menu_lap_button);
		// Once a program is picked, the manual lap button is disabled.
		assertFalse(lap.isEnabled());

		view.findViewById(R.id.menu_start_button).performClick();
		// 100 m, then 60 s, then 100 m again: fixes every 20 s, 50 m apart
		TripViewActivityTest.fix(trip, 0, 0);
		TripViewActivityTest.fix(trip, 20, 50);
		TripViewActivityTest.fix(trip, 40, 100);
		// The fix at 40 s brings the distance to 100 m, which ends lap 0 as {100, 40}.
		TripViewActivityTest.nextTick();
		TripViewActivityTest.fix(trip, 60, 150);
		TripViewActivityTest.fix(trip, 80, 200);
		// The tick at 100 s comes 60 s after lap 1 began at 40 s, ending it with 100 m covered
		// (from 100 m to 200 m).
		TripViewActivityTest.tick(trip, 100);
		TripViewActivityTest.fix(trip, 120, 250);
		TripViewActivityTest.fix(trip, 140, 300);
		// The program starts over: 100 m more, reached at 300 m and 140 s, ends lap 2 after 40 s.
		TripViewActivityTest.nextTick();

		// Four laps: the three closed ones plus the one opened after the last trigger.
		assertEquals(4, trip.getLapCount());
		double[][] expected = { { 100, 40 }, { 100, 60 }, { 100, 40 } };
		for (int i = 0; i < expected.length; i++) {
			Track track = (Track) trip.getTracks().elementAt(i);
			assertEquals("lap " + i, expected[i][0], track.getDistance(), 0.5);
			assertEquals("lap " + i, (int) expected[i][1], track.getTotalTime());
		}
		TripViewActivityTest.stop(view, AlertDialog.BUTTON_NEUTRAL);
	}

	@Test
	public void aProgramHoldsAtMostTenTriggers() throws Exception {
		Activity main = loggedIn(StartApp.launch(server).get());
		ProgramEditActivity editor = openProgram(main, -1);
		Button add = (Button) editor.findViewById(R.id.ButtonAdd);
		// A new program starts with one trigger row, so nine adds reach ten.
		for (int i = 1; i < 10; i++) {
			add.performClick();
		}
		assertEquals(10, triggers(editor).getChildCount());
		assertEquals(View.GONE, add.getVisibility());
		editor.findViewById(R.id.ButtonSave).performClick();

		// opened again, the stored program offers no add either
		editor = openProgram(main, -2);
		// The saved program, reopened with -2, keeps all ten rows and again hides add.
		assertEquals(10, triggers(editor).getChildCount());
		assertEquals(View.GONE, editor.findViewById(R.id.ButtonAdd).getVisibility());
	}

	@Test
	public void aTimeTriggerKeepsItsSecondsThroughAddAndSave() throws Exception {
		// a program an earlier case left open in the editor would skip the picker
		java.lang.reflect.Field open = ProgramEditActivity.class.getDeclaredField("program");
		open.setAccessible(true);
		// The field is static, so a null target sets it; clearing it makes the editor show its
		// picker.
		open.set(null, null);
		Activity main = loggedIn(StartApp.launch(server).get());
		ProgramEditActivity editor = openProgram(main, -1);
		View first = triggers(editor).getChildAt(0);
		((Spinner) first.findViewById(R.id.typeSpinner)).setSelection(1);
		((EditText) first.findViewById(R.id.valueField)).setText("2.5");
		editor.findViewById(R.id.ButtonAdd).performClick();
		// the rows are rebuilt from the program: 150 s shows as 2.5 minutes again
		assertEquals("2.5", ((EditText) triggers(editor).getChildAt(0).findViewById(R.id.valueField)).getText().toString());
		editor.findViewById(R.id.ButtonSave).performClick();

		editor = openProgram(main, -2);
		// After save and reopen through the picker, the row still shows 2.5, so the stored seconds
		// convert back the same way.
		assertEquals("2.5", ((EditText) triggers(editor).getChildAt(0).findViewById(R.id.valueField)).getText().toString());
	}
}
