package com.welvavex.mobile.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import com.welvavex.allsport.ActivityCenterActivity;
import com.welvavex.allsport.StartApp;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.BaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;

/**
 * One user on two installs of the app syncs trips through TripSyncService against the server
 * replacement. Each install has its own app data folder; switching installs puts the other
 * folder in place and starts the app afresh, while the server keeps running.
 */
@RunWith(RobolectricTestRunner.class)
public class TripSyncServiceTest {

	private ReplacementServer server;

	@Test
	public void tripsRenamesAndDeletionsTravelBetweenTwoInstallsAndAFailureChangesNothing() throws Exception {
		File data = RuntimeEnvironment.getApplication().getDataDir();
		File a = new File(data.getParentFile(), "installA"), b = new File(data.getParentFile(), "installB");
		a.mkdirs();
		b.mkdirs();
		// Robolectric then refuses receivers without an export flag, as Android 14 does.
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		server = ReplacementServer.start(0);
		try {
			// install A: the user registers, records a trip, publishes it and syncs
			Activity main = StartApp.launch(server).get();
			new RegisterUser(null, "sam", "secret").execute();
			StartApp.settle();
			((BaseActivity) main).getLoginManager().updateCredentials("sam", "secret");
			record("Morning run");
			sync();
			int serverId = onlyTrip().getServerId();
			assertTrue(serverId > 0);

			// install B: the same user logs in; the runs list's sync button brings the trip, which
			// is renamed there
			install(a, b);
			Activity center = Robolectric.buildActivity(ActivityCenterActivity.class).setup().get();
			((RadioButton) center.findViewById(R.id.MyRunsButton)).setChecked(true);
			center.findViewById(R.id.sync_button).performClick();
			runSync();
			assertTrue(StartApp.screenText(center).contains("Morning run"));
			Trip trip = onlyTrip();
			assertEquals("Morning run", trip.getName());
			assertEquals(serverId, trip.getServerId());
			trip.setName("Evening run", true);
			((SQLiteTripManager) TripManager.getInstance()).updateTrip(trip, true);
			((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());
			upload(trip);

			// install A: the rename arrives; the trip is deleted there
			install(b, a);
			sync();
			trip = onlyTrip();
			assertEquals("Evening run", trip.getName());
			trip.setToDelete(true);
			((SQLiteTripManager) TripManager.getInstance()).updateTrip(trip, true);
			upload(trip);
			assertEquals(0, trips().length);

			// install B: the deletion arrives; a trip recorded next stays unsent while the server is down
			install(a, b);
			sync();
			assertEquals(0, trips().length);
			record("Hill run");
			long lastSynced = ConfigurationManager.lastSyncedDateTime.get();
			server.stop();
			sync();
			NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification failure = shadowOf(notifications).getNotification(0);
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_syncing_trips_msg),
					shadowOf(failure).getContentText());
			// Android 12+ refuses a PendingIntent that states no mutability, Android 8+ shows no
			// notification without a channel.
			assertTrue((shadowOf(failure.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
			assertNotNull(notifications.getNotificationChannel(failure.getChannelId()));
			trip = onlyTrip();
			assertEquals("Hill run", trip.getName());
			assertEquals(-1, trip.getServerId());
			assertEquals(lastSynced, ConfigurationManager.lastSyncedDateTime.get());
		} finally {
			server.stop();
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}
	}

	@Test
	public void aPhotoPointAndTheTrackReachAnInstallThatHoldsTheTripWithoutThem() throws Exception {
		File data = RuntimeEnvironment.getApplication().getDataDir();
		File a = new File(data.getParentFile(), "installA"), b = new File(data.getParentFile(), "installB");
		a.mkdirs();
		b.mkdirs();
		server = ReplacementServer.start(0);
		try {
			// install A: the user records a trip and syncs
			Activity main = StartApp.launch(server).get();
			new RegisterUser(null, "sam", "secret").execute();
			StartApp.settle();
			((BaseActivity) main).getLoginManager().updateCredentials("sam", "secret");
			record("Morning run");
			sync();
			double distance = onlyTrip().getTotalDistance();
			assertTrue(distance > 0);

			// install B: the sync brings the trip from the list, without track or points
			install(a, b);
			sync();
			Trip trip = onlyTrip();
			assertTrue(trip.getTracks().isEmpty() && trip.getPoints().isEmpty());

			// install A: a photo point is added as the camera screen stores it, and the trip is sent
			install(b, a);
			trip = onlyTrip();
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo1.jpg");
			Files.write(file.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
			Media photo = new Media(file.getPath(), Media.TYPE_PHOTO);
			photo.setAuthor("sam");
			photo.setCopyright("sam");
			photo.setContentType("image/jpeg");
			PointOfInterest point = new PointOfInterest(45.001, 7.0, 200);
			point.setMedia(photo);
			point.setName("photo1");
			trip.getPoints().addElement(point);
			TripManager.getInstance().saveTrip(trip);
			upload(trip);

			// install B: the point and the track arrive, and the distance is counted once
			install(a, b);
			sync();
			trip = onlyTrip();
			assertEquals(1, trip.getPoints().size());
			assertEquals(Media.TYPE_PHOTO, ((PointOfInterest) trip.getPoints().elementAt(0)).getMedia().getType());
			assertEquals(1, trip.getTracks().size());
			assertEquals(distance, trip.getTotalDistance(), 1);
		} finally {
			server.stop();
		}
	}

	/** Records a short trip as the trip view does and keeps it for upload, as publishing does. */
	private static void record(String name) {
		ActivityRecorder recorder = new ActivityRecorder(
				((WelvavexBaseApplication) RuntimeEnvironment.getApplication()).getCurrentActivity());
		recorder.start();
		for (int i = 0; i < 3; i++) {
			recorder.positionChanged(GpsFixData.create(45.0 + i * 0.001, 7.0, 200, 2.0,
					System.currentTimeMillis() + i * 1000));
		}
		recorder.close();
		recorder.stop();
		Trip trip = recorder.getCurrentTrip();
		trip.setName(name, true);
		trip.setFlag(11, false);
		TripManager.getInstance().saveTrip(trip);
	}

	/** Puts the current app data aside into from and the data of to in place, then starts the app. */
	private void install(File from, File to) throws Exception {
		StartApp.resetProcess();
		((SQLiteTripManager) TripManager.getInstance()).close();
		File data = RuntimeEnvironment.getApplication().getDataDir();
		move(data, from);
		move(to, data);
		Activity main = StartApp.launch(server).get();
		((BaseActivity) main).getLoginManager().updateCredentials("sam", "secret");
		((BaseActivity) main).getLoginManager().login();
		StartApp.settle();
	}

	private static void move(File from, File to) {
		for (File f : from.listFiles()) {
			assertTrue(f.renameTo(new File(to, f.getName())));
		}
	}

	/** Starts TripSyncService as the sync button does and waits until it has reported back. */
	private static void sync() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, TripSyncService.class));
		runSync();
	}

	/** Runs the service the app has started and waits until it has reported back. */
	private static void runSync() throws Exception {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(TripSyncService.class, started).create();
		for (int i = 0; i < 100 && TripSyncService.isRunning(); i++) {
			StartApp.settle();
		}
	}

	/** Sends one trip as the trip list's edit and delete actions do, and waits for the answer. */
	private static void upload(Trip trip) throws Exception {
		final Object[] answer = new Object[1];
		((AndroidOnlineTripManager) OnlineTripManager.getInstance()).saveAndSync(trip, new CallbackHandler() {
			public boolean callbackAction(Object value, String info) {
				answer[0] = value;
				return true;
			}
		});
		for (int i = 0; i < 100 && answer[0] == null; i++) {
			StartApp.settle();
		}
		assertTrue(answer[0] instanceof Integer);
	}

	private static int[] trips() {
		return TripManager.getInstance().getTripIdsByFlags(new int[0][]);
	}

	private static Trip onlyTrip() {
		int[] ids = trips();
		assertEquals(1, ids.length);
		return ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(ids[0], false, true);
	}
}
