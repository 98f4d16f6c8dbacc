/*
 * Drives the app's own REST method classes against ReplacementServer, which is started on a free
 * port for each test with serverUrl set to its address. The tests cover account, trip, message,
 * media and lookup calls. Each call goes through Call, which blocks until the method's listener
 * reports and keeps any failure. The register helper also stores the credentials that later logins
 * and token renewals use, and save returns the server's copy of a trip, whose ids the caller must
 * copy back before saving again. Every test starts from a new GpsApp and closes the SQLite record
 * store at both ends.
 */
package replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.android.login.WeightActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.restapi.DeleteMessage;
import com.welvavex.mobile.network.restapi.GetMessage;
import com.welvavex.mobile.network.restapi.GetMessageList;
import com.welvavex.mobile.network.restapi.MarkAsRead;
import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.GpsApp;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.restapi.AddMedia;
import com.welvavex.outdoors.gpsapp.restapi.AddPoi;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;
import com.welvavex.outdoors.gpsapp.restapi.ForwardGeocode;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;
import com.welvavex.outdoors.gpsapp.restapi.GetTrip;
import com.welvavex.outdoors.gpsapp.restapi.GetTripListIDsAndRevisionNumber;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.restapi.ReverseGeocode;
import com.welvavex.outdoors.gpsapp.restapi.ShareTrip;
import com.welvavex.outdoors.gpsapp.restapi.SynchronizedSave;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.weather.GetCurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.GetWeatherForecast;
import com.welvavex.outdoors.gpsapp.weather.WeatherForecast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server replacement driven by the app's own REST methods, with serverUrl pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementServerTest {

	/**
	 * Started on port 0 in start and stopped in stop.
	 */
	private ReplacementServer server;

	@Before
	public void start() throws Exception {
		// As WelvavexBaseActivity.initAppInstance does on the first screen, once per test: the
		// instance of an earlier test in this process is let go first.
		SQLiteRecordStore.closeDB();
		Field instance = Application.class.getDeclaredField("instance");
		// setAccessible opens the private static field, and set(null, null) clears it on the
		// class.
		instance.setAccessible(true);
		instance.set(null, null);
		Application.setInstance(new GpsApp(Robolectric.buildActivity(WeightActivity.class).get()));
		// Port 0 asks for a free port; getAddress then reports the one actually bound.
		server = ReplacementServer.start(0);
		ConfigurationManager.serverUrl.set(server.getAddress());
	}

	@After
	public void stop() {
		server.stop();
		SQLiteRecordStore.closeDB();
	}

	/** Waits for one REST method and keeps its outcome. */
	static class Call implements RestAPISuccessFailureListener {
		/**
		 * The count is one, so a Call serves a single run; a reused Call would return from await
		 * at once. Every call therefore uses a new Call.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Null after success; it is written before countDown, so it is visible once await returns.
		 */
		Exception error;

		<T extends RestAPIMethod> T run(T method) throws InterruptedException {
			// Returns the same method object, so a test can read its results in one expression; 30
			// s without a callback fails the test.
			method.execute();
			assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
			return method;
		}

		public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
			done.countDown();
		}

		public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
			error = e;
			done.countDown();
		}
	}

	private static void register(String username, String password) throws Exception {
		Call c = new Call();
		c.run(new RegisterUser(c, username, password));
		assertNull(c.error);
		// RegisterUser stores the new userId itself. The credentials are stored here, for the
		// logins and token renewals of later calls.
		ConfigurationManager.username.set(username);
		ConfigurationManager.password.set(password);
	}

	private static Trip trip(String name, double lat, double lon) {
		// Three points 0.001 degrees apart going north, 10 s apart, on one track with local id 7,
		// which the sync test expects to get back.
		com.welvavex.outdoors.gpsapp.Activity activity = ActivityManager.getActivityById(ActivityManager.OTHER_ID);
		Trip trip = new Trip(activity);
		trip.setName(name, true);
		Track track = new Track(activity);
		track.setId(7);
		for (int i = 0; i < 3; i++) {
			track.addPosition(new GpsPosition(GpsFixData.create(lat + i * 0.001, lon, 400, 2.0,
					1767225600000L + i * 10000)), true);
		}
		trip.addTrack(track);
		return trip;
	}

	private static Trip save(Trip trip) throws Exception {
		Call c = new Call();
		// Returns the server's copy of the trip, which carries the server ids; the caller copies
		// them onto its own trip before a later save.
		Trip skeleton = c.run(new SynchronizedSave(c, trip)).getTrip();
		assertNull(c.error);
		return skeleton;
	}

	@Test
	public void registeredUserLogsInAndUnknownPasswordIsRefused() throws Exception {
		register("ann", "secret1");
		long userId = ConfigurationManager.userId.get();
		assertTrue(userId > 0);

		// Cleared, so a non-empty key afterwards can only come from this login.
		ConfigurationManager.sessionKey.set("");
		Call c = new Call();
		c.run(new GetLoginAuthToken(c));
		assertNull(c.error);
		assertFalse(ConfigurationManager.sessionKey.isEmpty());
		assertEquals(userId, ConfigurationManager.userId.get());

		// The same user with a wrong password must be refused as InvalidCredentialsException.
		ConfigurationManager.password.set("secret2");
		c = new Call();
		c.run(new GetLoginAuthToken(c));
		assertTrue(c.error instanceof InvalidCredentialsException);
	}

	@Test
	public void tripSavedByOneUserIsFoundByAnothersSearchAndDownloadedWhole() throws Exception {
		register("ann", "secret1");
		Trip trip = trip("Papago loop", 33.45, -111.95);
		// The server id is copied so ShareTrip refers to the uploaded trip.
		trip.setServerId(save(trip).getServerId());
		// A second trip at the same spot whose name also matches the search text but that is never
		// shared; the count of 1 shows it is not found.
		save(trip("Papago hidden", 33.45, -111.95));
		trip.setFlag(7, true);
		Call c = new Call();
		c.run(new ShareTrip(c, trip));
		assertNull(c.error);

		// Registering a second user replaces the stored credentials, so the search runs as someone
		// other than the owner.
		register("bob", "secret2");
		c = new Call();
		// Lower-case search text must still find the trip named with a capital letter.
		FindTrips find = c.run(new FindTrips(c, "papago", 0, 24, null, "", "", null, null, null, null,
				"10000", "33.46", "-111.95"));
		assertNull(c.error);
		assertEquals(1, find.getResultNum());
		Trip found = (Trip) find.getResults().elementAt(0);
		assertEquals("Papago loop", found.getName());

		c = new Call();
		Trip whole = c.run(new GetTrip(c, found.getServerId())).getTrip();
		assertEquals(1, whole.getTracks().size());
		Vector points = ((Track) whole.getTracks().elementAt(0)).getPositions();
		assertEquals(3, points.size());
		// The third point is 0.002 degrees north of 33.45, as the trip helper built it.
		assertEquals(33.452, ((GpsPosition) points.elementAt(2)).getGpsFixData().getLatitude(), 1e-6);
	}

	@Test
	public void syncIdsAndRevisionsRoundTrip() throws Exception {
		register("ann", "secret1");
		Trip trip = trip("Morning run", 33.42, -111.93);
		PointOfInterest poi = new PointOfInterest(33.421, -111.93, 400);
		poi.setId(9);
		trip.getPoints().addElement(poi);

		Trip skeleton = save(trip);
		Track serverTrack = (Track) skeleton.getTracks().elementAt(0);
		PointOfInterest serverPoi = (PointOfInterest) skeleton.getPoints().elementAt(0);
		// Local ids 7 and 9 come back beside the new server ids, so each server id can be paired
		// with its local object.
		assertEquals(7, serverTrack.getId());
		assertEquals(9, serverPoi.getId());
		assertTrue(skeleton.getServerId() > 0 && serverTrack.getServerId() > 0 && serverPoi.getServerId() > 0);
		// The first save gives revision 1; saving the same trip again must raise it to 2.
		assertEquals(1, revisionOf(skeleton.getServerId()));

		trip.setServerId(skeleton.getServerId());
		((Track) trip.getTracks().elementAt(0)).setServerId(serverTrack.getServerId());
		poi.setServerId(serverPoi.getServerId());
		// Called once the server ids are in place and before the changes of the second save are
		// made.
		trip.onTripUploaded();
		trip.setName("Evening run", true);
		((Track) trip.getTracks().elementAt(0)).setToDelete(true);
		assertEquals(skeleton.getServerId(), save(trip).getServerId());
		assertEquals(2, revisionOf(skeleton.getServerId()));

		Call c = new Call();
		Trip whole = c.run(new GetTrip(c, skeleton.getServerId())).getTrip();
		assertEquals("Evening run", whole.getName());
		// The track marked for deletion is gone after the second save, while the point keeps its
		// server id.
		assertEquals(0, whole.getTracks().size());
		assertEquals(serverPoi.getServerId(), ((PointOfInterest) whole.getPoints().elementAt(0)).getServerId());
	}

	@Test
	public void pointDeletionIsKeptWhenTheSaveIsSentAgainWithARenewedToken() throws Exception {
		register("ann", "secret1");
		Trip trip = trip("Morning run", 33.42, -111.93);
		PointOfInterest poi = new PointOfInterest(33.421, -111.93, 400);
		poi.setId(9);
		trip.getPoints().addElement(poi);
		Trip skeleton = save(trip);
		trip.setServerId(skeleton.getServerId());
		poi.setServerId(((PointOfInterest) skeleton.getPoints().elementAt(0)).getServerId());
		trip.onTripUploaded();

		// the token has run out: the save is refused, then sent again after logging in anew
		poi.setToDelete(true);
		// An invalid key makes the server refuse the save. save still expects no error, so the
		// method must log in again and resend.
		ConfigurationManager.sessionKey.set("not-a-token");
		save(trip);

		Call c = new Call();
		// No points remain, so the deletion mark survived the resend.
		assertEquals(0, c.run(new GetTrip(c, skeleton.getServerId())).getTrip().getPoints().size());
	}

	private static int revisionOf(int serverId) throws Exception {
		Call c = new Call();
		GetTripListIDsAndRevisionNumber ids = c.run(new GetTripListIDsAndRevisionNumber(c));
		// The revision sits at the same index as the id. A missing id gives -1, and elementAt then
		// throws.
		int index = ids.getIdList().indexOf(new Integer(serverId));
		return ((Integer) ids.getRevisionNumList().elementAt(index)).intValue();
	}

	@Test
	public void expiredTokenIsRenewedByLoggingInAgain() throws Exception {
		register("ann", "secret1");
		ConfigurationManager.sessionKey.set("not-a-token");
		Call c = new Call();
		c.run(new GetTripListIDsAndRevisionNumber(c));
		assertNull(c.error);
		// The key must have changed, so the stored credentials were used to log in again.
		assertFalse("not-a-token".equals(ConfigurationManager.sessionKey.get()));
	}

	@Test
	public void messageIsListedReadAndDeleted() throws Exception {
		register("ann", "secret1");
		// Puts a message in the user's box directly on the server and returns its id.
		int id = server.addMessage("ann", "Trail Team", "Ride on Sunday", "<p>Meet at <b>8</b></p>");

		PrivateMessage listed = message(list(false), id);
		assertEquals("Ride on Sunday", listed.getSubject());
		assertFalse(listed.isRead());
		// The list carries no body text; only GetMessage returns it.
		assertNull(listed.getMessageText());
		// A new user's list also holds a welcome message flagged as a system message.
		assertTrue(message(list(false), "Welcome to AllSport GPS").isASystemMessage());

		Call c = new Call();
		PrivateMessage full = c.run(new GetMessage(c, id, false, true)).getPrivateMessage();
		// The body comes back as plain text, without the HTML tags it was stored with.
		assertEquals("Meet at 8", full.getMessageText());
		c = new Call();
		c.run(new MarkAsRead(c, id));
		// Once marked read, the message no longer appears when only unread messages are listed.
		assertNull(message(list(true), id));

		c = new Call();
		c.run(new DeleteMessage(c, id));
		assertNull(message(list(false), id));
		c = new Call();
		c.run(new GetMessage(c, id, false, false));
		// Asking for a deleted message reports a failure instead of a message.
		assertTrue(c.error instanceof WelvavexException);
	}

	private static Vector list(boolean unreadOnly) throws Exception {
		Call c = new Call();
		return c.run(new GetMessageList(c, unreadOnly, null, false)).getMessageList();
	}

	private static PrivateMessage message(Vector list, Object idOrSubject) {
		for (int i = 0; i < list.size(); i++) {
			PrivateMessage m = (PrivateMessage) list.elementAt(i);
			// The id is boxed as an Integer so equals can match it; a String argument matches on
			// the subject instead, so one helper serves both lookups.
			if (idOrSubject.equals(new Integer(m.getMessageID())) || idOrSubject.equals(m.getSubject())) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void mediaOfATripIsStoredAndServedBack() throws Exception {
		register("ann", "secret1");
		Trip trip = trip("Photo walk", 33.42, -111.93);
		trip.setServerId(save(trip).getServerId());
		File photo = File.createTempFile("photo", ".png");
		// A real 300 by 200 PNG is written to a temp file so the upload carries an image the
		// server can scale.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		Media media = new Media(photo.getPath(), Media.TYPE_PHOTO);
		media.setContentType("image/png");
		media.setAuthor("ann");
		media.setCopyright("ann");
		Call c = new Call();
		c.run(new AddMedia(c, media, trip.getServerId()));
		PointOfInterest poi = new PointOfInterest(33.421, -111.93, 400);
		c = new Call();
		// The point is attached with the media's server id, so downloading the trip brings the
		// media back on its first point.
		c.run(new AddPoi(c, poi, trip.getServerId(), media.getServerId()));
		assertTrue(media.getServerId() > 0 && poi.getServerId() > 0);

		c = new Call();
		Media served = ((PointOfInterest) c.run(new GetTrip(c, trip.getServerId())).getTrip()
				.getPoints().elementAt(0)).getMedia();
		assertEquals(media.getServerId(), served.getServerId());
		c = new Call();
		byte[] thumbnail = c.run(new GetMedia(c, served, "Size97x97")).getData();
		// Size97x97 asks for a scaled copy: the 300-pixel-wide image comes back 97 pixels wide.
		assertEquals(97, ImageIO.read(new ByteArrayInputStream(thumbnail)).getWidth());
	}

	@Test
	public void weatherAndGeocodingAnswerFromTheDataFiles() throws Exception {
		Call c = new Call();
		// The expected values come from the server's data files, so they stay fixed between runs.
		assertEquals(31.0, c.run(new GetCurrentWeather(c, 33.42, -111.91)).getCurrentWeather().getTemperature(), 0);
		c = new Call();
		Vector days = c.run(new GetWeatherForecast(c, 39.7, -105.0)).getWeatherForecast();
		assertEquals(5, days.size());
		assertEquals(16.0, ((WeatherForecast) days.elementAt(0)).getHigh(), 0);

		c = new Call();
		Vector places = c.run(new ReverseGeocode(c, 47.61, -122.33)).getResults();
		assertEquals("Seattle", ((Location) places.elementAt(0)).getLocality());
		c = new Call();
		places = c.run(new ForwardGeocode(c, "Flagstaff, AZ", "en-US")).getResults();
		assertEquals(1, places.size());
		assertEquals(35.1983, ((Location) places.elementAt(0)).getLatitude(), 1e-9);
	}
}
