/*
 * Tests that record trips on the trip screen, fed by simulated GPS fixes at chosen seconds of the
 * trip. tick moves the shadow clock to a trip second and polls until the recorder's tick thread
 * has reached it. fix calls tick first, then sends the fix, so each fix lands on the right second.
 * stop presses stop and answers the end-of-trip dialog. Positive leads to the save dialogs, and
 * neutral discards the trip. listedTrips reopens the activity center to read the stored trips'
 * rows.
 */
package com.welvavex.allsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import replacement.ReplacementServer;

/**
 * From the start, the activity center's "new trip" opens the trip screen, which records the
 * device's GPS fixes into a trip with laps and saves it through the edit dialog, or discards it.
 * Trip and Track read the clock through System.currentTimeMillis, so their package is instrumented
 * and the clock moves with the fixes; the recorder's own one-second tick keeps the trip time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.welvavex.outdoors.gpsapp.dao")
public class TripViewActivityTest {

	/**
	 * Start point of every fix; fix adds a northward offset in metres, divided by M, to LAT.
	 */
	private static final double LAT = 33.4;
	private static final double LON = -111.9;
	/** meters per degree of latitude */
	private static final double M = 111195.0;

	/**
	 * Started before and stopped after each test, so each launch talks to an empty server.
	 */
	private ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		server = ReplacementServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** From the main page: go to the preselected activity's center and press its new button. */
	public static TripViewActivity newTrip(Activity main) {
		return openTrip(main).get();
	}

	/** As newTrip, but keeps the controller so that the test can drive the screen's lifecycle. */
	private static ActivityController<TripViewActivity> openTrip(Activity main) {
		// The main page's go button opens the center; its intent is built by hand, since
		// Robolectric only records it.
		main.findViewById(R.id.goButton).performClick();
		Activity center = Robolectric.buildActivity(ActivityCenterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// GPS is enabled before the new button is pressed, so the trip screen starts with an
		// available provider.
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		center.findViewById(R.id.new_button).performClick();
		return Robolectric.buildActivity(TripViewActivity.class, shadowOf(center).getNextStartedActivity()).setup();
	}

	private static LocationManager gps() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Moves the clock to the given second of the trip and waits until the recorder's one-second
	 * tick has run at it.
	 */
	public static void tick(Trip trip, int second) throws InterruptedException {
		// Advances by the gap between the wanted time and the shadow clock's time. For example,
		// with the trip started at T and the clock at T+3000 ms, tick(trip, 10) advances 7000 ms.
		ShadowSystemClock.advanceBy(Duration.ofMillis(trip.tripStartTime + second * 1000L - ShadowSystem.currentTimeMillis()));
		// Polls up to 300 times 10 ms, 3 s, for the trip timer to reach the second. The extra 50
		// ms and the idle let the tick's posted screen updates run.
		for (int i = 0; i < 300 && trip.tripTimer < second; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the recorder's next one-second tick, which shows the total time in trip field 1. */
	public static void nextTick() throws InterruptedException {
		TripField totalTime = TripFieldManager.getFieldById(TripFieldManager.TOTAL_TIME_ID);
		// Clearing the field makes the next write detectable. The wait ends once its value differs
		// from TripField.BLANK, or after 3 s.
		totalTime.setValue(null);
		for (int i = 0; i < 300 && TripField.BLANK.equals(totalTime.getValue()); i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** At the given second of the trip, the device's GPS reports a fix the given meters north. */
	public static void fix(Trip trip, int second, double north) throws InterruptedException {
		// The clock and trip timer are moved first, so the fix is recorded at that second of the
		// trip.
		tick(trip, second);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LAT + north / M);
		location.setLongitude(LON);
		location.setAltitude(100);
		location.setAccuracy(5);
		location.setSpeed(2.5f);
		location.setTime(1700000000000L + second * 1000L);
		// Elapsed realtime comes from the shadow clock that tick just moved, so it matches the
		// app's clock.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps()).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(TripViewActivity view, int id) {
		view.findViewById(id).performClick();
		// The idle runs the work the click posted before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses stop and the given button of the dialog that asks whether to end the trip. */
	public static void stop(TripViewActivity view, int button) {
		// Positive saves through the edit dialog; neutral discards, as discardedTripIsNotKept uses
		// it.
		click(view, R.id.menu_stop_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows of the activity center's trip list, as "name distance time". */
	private static List<String> listedTrips(Activity main) throws Exception {
		// The center is opened anew, so its list reflects what is stored now.
		main.findViewById(R.id.goButton).performClick();
		Activity center = Robolectric.buildActivity(ActivityCenterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		center.findViewById(R.id.MyRunsButton).performClick();
		StartApp.settle();
		ListView list = (ListView) center.findViewById(R.id.MyRunsView).findViewById(R.id.TripList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.NameView)).getText() + " "
					+ ((TextView) row.findViewById(R.id.DetailView1)).getText() + " "
					+ ((TextView) row.findViewById(R.id.DetailView2)).getText());
		}
		return rows;
	}

	@Test
	public void tripWithTwoLapsAndAPauseIsSavedAndListed() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every media file reports a 200 ms duration with no preparation delay, so a sound can be
		// prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(200, 0);
			}
		});
		// Each player the app creates is collected, so the lap tone can be found as the newest
		// one.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		Activity main = StartApp.launch(server).get();
		TripViewActivity view = newTrip(main);
		Trip trip = ((AllSportApplication) view.getApplication()).getCurrentTrip();

		click(view, R.id.menu_start_button);
		// Start asks for the recording service. Robolectric only records the intent, so the
		// service is built from it to check its foreground notification.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TripRecordingService.class.getName(), started.getComponent().getClassName());
		Service service = Robolectric.buildService(TripRecordingService.class, started).create().get();
		assertEquals("recording", shadowOf(service).getLastForegroundNotification().getChannelId());
		NotificationManager notifications = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1));

		// 25 m every 10 s: the first lap covers 75 m in 30 s.
		fix(trip, 0, 0);
		fix(trip, 10, 25);
		fix(trip, 20, 50);
		fix(trip, 30, 75);
		// The lap button must create a new player and leave it playing.
		int lapTones = players.size();
		click(view, R.id.menu_lap_button);
		assertTrue("lap tone", players.size() > lapTones && players.get(players.size() - 1).isPlaying());
		fix(trip, 40, 100);
		fix(trip, 50, 125);
		fix(trip, 60, 150);
		// Paused at 60 s and resumed at 80 s, so 20 s of paused time is left out.
		click(view, R.id.menu_start_button);
		assertEquals(view.getString(R.string.resume), ((TextView) view.findViewById(R.id.menu_start_button)).getText());
		tick(trip, 80);
		click(view, R.id.menu_start_button);
		// The last fix, at 175 m, falls in the second lap. That lap runs from 30 to 90 s less the
		// 20 s pause, giving 40 s and 100 m. Totals are 70 s and 175 m, which the list shows as
		// 0.18 km and 01:10.
		fix(trip, 90, 175);

		stop(view, AlertDialog.BUTTON_POSITIVE);
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.TitleEditView)).setText("Morning run");
		((EditText) edit.findViewById(R.id.DescriptionEditView)).setText("two laps");
		edit.findViewById(R.id.ButtonOk).performClick();
		// The dialog after the edit dialog is dismissed through its skip button; settle then lets
		// the save finish.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_skip).performClick();
		StartApp.settle();
		assertTrue(view.isFinishing());
		// -1 means no trip is marked as recording once the trip has ended.
		assertEquals(-1, ConfigurationManager.currentlyRecordingTripId.get());

		Trip stored = TripManager.getInstance().getFullTrip(trip.getId());
		assertEquals("Morning run", stored.getName());
		assertEquals("two laps", stored.getDescription());
		assertEquals(2, stored.getLapCount());
		Track first = (Track) stored.getTracks().elementAt(0);
		Track second = (Track) stored.getTracks().elementAt(1);
		assertEquals(75, first.getDistance(), 0.5);
		assertEquals(30, first.getTotalTime());
		assertEquals(100, second.getDistance(), 0.5);
		assertEquals(40, second.getTotalTime());
		assertEquals(175, stored.getTotalDistance(), 1);
		assertEquals(70, stored.getTotalTime());
		assertEquals(Arrays.asList("Morning run 0.18 km 01:10"), listedTrips(main));

		// Tone types are compared in the order they were played, four in all over the whole test.
		List<Integer> tones = new ArrayList<Integer>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			tones.add(tone.type());
		}
		assertEquals(Arrays.asList(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_NACK, ToneGenerator.TONE_PROP_ACK,
				ToneGenerator.TONE_PROP_BEEP2), tones);
	}

	@Test
	public void discardedTripIsNotKept() throws Exception {
		Activity main = StartApp.launch(server).get();
		TripViewActivity view = newTrip(main);
		Trip trip = ((AllSportApplication) view.getApplication()).getCurrentTrip();
		click(view, R.id.menu_start_button);
		fix(trip, 0, 0);
		fix(trip, 10, 25);
		// While recording, the trip's id is stored as the one being recorded.
		assertEquals(trip.getId(), ConfigurationManager.currentlyRecordingTripId.get());

		stop(view, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(view.isFinishing());
		assertEquals(-1, ConfigurationManager.currentlyRecordingTripId.get());
		// The discarded trip is not in storage, and the center's list is empty.
		assertNull(TripManager.getInstance().getFullTrip(trip.getId()));
		assertTrue(listedTrips(main).isEmpty());
	}

	@Test
	public void screenClosedWhileRecordingUnbindsItsConnection() throws Exception {
		Activity main = StartApp.launch(server).get();
		ActivityController<TripViewActivity> controller = openTrip(main);
		TripViewActivity view = controller.get();
		click(view, R.id.menu_start_button);
		// The activity itself is the service connection that start binds.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(view));

		// Destroying the screen while recording must unbind it. The recorder is then stopped so
		// its tick does not outlive the test.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		((AllSportApplication) view.getApplication()).getActivityRecorder().stop();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(view));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(view));
	}

	@Test
	public void lapWithTwoPausesExcludesBothFromItsTime() throws Exception {
		// Pauses run from 30 to 50 s and from 60 to 80 s, 40 s in all. The single lap from 0 to 90
		// s therefore counts 50 s, and so does the trip.
		Activity main = StartApp.launch(server).get();
		TripViewActivity view = newTrip(main);
		Trip trip = ((AllSportApplication) view.getApplication()).getCurrentTrip();
		click(view, R.id.menu_start_button);
		fix(trip, 0, 0);
		fix(trip, 10, 25);
		fix(trip, 20, 50);
		fix(trip, 30, 75);
		click(view, R.id.menu_start_button);
		tick(trip, 50);
		click(view, R.id.menu_start_button);
		fix(trip, 60, 100);
		click(view, R.id.menu_start_button);
		tick(trip, 80);
		click(view, R.id.menu_start_button);
		fix(trip, 90, 125);

		stop(view, AlertDialog.BUTTON_POSITIVE);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_skip).performClick();
		StartApp.settle();

		Trip stored = TripManager.getInstance().getFullTrip(trip.getId());
		assertEquals(1, stored.getLapCount());
		assertEquals(50, stored.getTotalTime());
		assertEquals(50, ((Track) stored.getTracks().elementAt(0)).getTotalTime());
	}
}
