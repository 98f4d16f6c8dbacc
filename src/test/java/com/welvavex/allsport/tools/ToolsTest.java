/*
 * Drives the launched main page, against a local server replacement, into the activity center's
 * tools grid. It checks which tool labels the grid shows for activity ids 8 and 7, then follows
 * the first two tools of activity 7. The online page's button must start a view intent for its
 * URL. The cowbell activity is fed accelerometer events through Robolectric's sensor shadow: small
 * swings must not ring it, and one large swing must ring it once. openTools has to run before
 * labels and clickTool, since it builds the center activity they read and makes its grid visible.
 */
package com.welvavex.allsport.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welvavex.allsport.ActivityCenterActivity;
import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.StartApp;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.widgets.WarpFlow;
import com.welvavex.outdoors.gpsapp.ActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import replacement.ReplacementServer;

/**
 * The tools grid of the activity center, reached from the main page's carousel and go button:
 * the cowbell tool is there for activity 7 only; online opens its page and its link; the cowbell
 * rings on a swing, not when the device is still.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ToolsTest {

	@Test
	public void toolsOpenOnlinePageAndCowbellRingsOnSwing() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		// The finally block stops the server even when an assertion fails.
		try {
			Activity main = StartApp.launch(server).get();
			// Activity 8 gets three tools and activity 7 gets four; the lists are compared in grid
			// order, so a reordered grid fails too.
			assertEquals(Arrays.asList("AllSport Online", "Intervals", "Settings"), labels(openTools(main, 8)));
			// The same main activity is reused; openTools drains the intents left by the first go
			// press, so the second press is read fresh.
			Activity center = openTools(main, 7);
			assertEquals(Arrays.asList("AllSport Online", "Cowbell", "Intervals", "Settings"), labels(center));

			// clickTool returns the intent the first tool started, and setup runs that activity
			// through create, start and resume.
			Activity online = Robolectric.buildActivity(AllSportOnline.class, clickTool(center, 0)).setup().get();
			online.findViewById(R.id.imageButton1).performClick();
			Intent view = shadowOf(online).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(online.getString(R.string.as_online_url), view.getDataString());

			// Only create runs at first, so the accelerometer is added to the sensor manager's
			// shadow before start and resume.
			ActivityController<Cowbell> controller = Robolectric.buildActivity(Cowbell.class, clickTool(center, 1)).create();
			Cowbell cowbell = controller.get();
			Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
			shadowOf(cowbell.sensorManager).addSensor(accelerometer);
			controller.start().resume();
			// Each reading has y 0 and z 9.8, about gravity, so these x values between -0.3 and
			// 0.4 model a device held still.
			shake(cowbell, accelerometer, 0.3f, -0.2f, 0.4f, -0.3f);
			assertFalse("still", shadowOf(cowbell.soundPool).wasResourcePlayed(R.raw.cowbell));
			// A swing from 6 to -5 on x must give exactly one playback, not one per event.
			shake(cowbell, accelerometer, 6f, -5f);
			assertEquals(1, shadowOf(cowbell.soundPool).getResourcePlaybacks(R.raw.cowbell).size());
		} finally {
			server.stop();
		}
	}

	/** Picks the activity in the main page's carousel, presses go and opens the tools pane. */
	private static Activity openTools(Activity main, int activityId) {
		// The carousel position comes from the activity's index in the application's carousel
		// items.
		List<?> items = ((AllSportApplication) main.getApplication()).getCarouselItems();
		((WarpFlow) main.findViewById(R.id.Gallery01)).setSelection(items.indexOf(ActivityManager.getActivityById(activityId)));
		// Running the main looper lets the selection's queued callbacks take effect before go is
		// pressed.
		shadowOf(Looper.getMainLooper()).idle();
		// The loop discards every intent started so far, so the next read returns the one the go
		// button starts.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// forget what the start opened
		}
		main.findViewById(R.id.goButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The go button must open the activity center, which is then built from that same intent.
		assertEquals(ActivityCenterActivity.class.getName(), intent.getComponent().getClassName());
		Activity center = Robolectric.buildActivity(ActivityCenterActivity.class, intent).setup().get();
		center.findViewById(R.id.ToolsButton).performClick();
		// The tools button must show the grid, since labels and clickTool read it.
		assertEquals(View.VISIBLE, center.findViewById(R.id.ToolsView).getVisibility());
		return center;
	}

	/**
	 * Collects each grid cell's label text in adapter order.
	 */
	private static List<String> labels(Activity center) {
		GridView grid = (GridView) center.findViewById(R.id.ToolsView);
		ListAdapter adapter = grid.getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as the convert view makes the adapter build a fresh cell for each
			// position.
			labels.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.ToolLabel)).getText().toString());
		}
		return labels;
	}

	/** Presses the tool's button in the grid and returns the intent it starts. */
	private static Intent clickTool(Activity center, int position) {
		GridView grid = (GridView) center.findViewById(R.id.ToolsView);
		// The click goes to the cell's image button, not to the grid item, so the listener set on
		// that button is what starts the tool.
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.ToolImage).performClick();
		return shadowOf(center).getNextStartedActivity();
	}

	/**
	 * Each x value becomes one accelerometer event, sent to the registered listeners in the given
	 * order.
	 */
	private static void shake(Cowbell cowbell, Sensor sensor, float... xs) {
		for (float x : xs) {
			shadowOf(cowbell.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(new float[] {x, 0f, 9.8f}).build());
		}
	}
}
