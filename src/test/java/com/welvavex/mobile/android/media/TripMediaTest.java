/*
 * Exercises media on trips against a ReplacementServer. Photos and videos are captured from a
 * recording trip view by answering the camera request with chosen bytes and result codes. They are
 * saved as points with media, listed in the trip's gallery, and uploaded when the trip is stopped
 * and published. The first test then resets the process and deletes every database, acting as
 * another install that downloads the trip and opens a photo. Helpers share the application object.
 * Asynchronous steps are awaited by repeating StartApp.settle up to 40 times, and each test stops
 * its server in finally.
 */
package com.welvavex.mobile.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Gallery;
import android.widget.ImageView;

import com.welvavex.allsport.ActivityCenterActivity;
import com.welvavex.allsport.AllSportApplication;
import com.welvavex.allsport.StartApp;
import com.welvavex.allsport.TripReviewActivity;
import com.welvavex.allsport.TripViewActivity;
import com.welvavex.allsportle.R;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/**
 * Photos taken while recording become points with media in the trip, shown by the trip's
 * gallery; a cancelled capture adds nothing; publishing uploads them, and another install shows
 * and opens them. A video goes through the video service when its credentials are set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripMediaTest {

	/**
	 * The application under test; the current trip, activity recorder, login manager and databases
	 * are set and read through it.
	 */
	private final AllSportApplication app = (AllSportApplication) RuntimeEnvironment.getApplication();

	@Test
	public void photosTakenWhileRecordingArePointsOfTheTripAndInItsGallery() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			StartApp.launch(server);
			TripViewActivity view = recordingTripView();
			Trip trip = app.getCurrentTrip();
			capture(view, R.id.menu_take_photo_button, Activity.RESULT_OK, photo(Color.RED));
			capture(view, R.id.menu_take_photo_button, Activity.RESULT_OK, photo(Color.GREEN));
			// A cancelled capture must add no point, so the saved trip holds exactly the two
			// accepted photos.
			capture(view, R.id.menu_take_photo_button, Activity.RESULT_CANCELED, photo(Color.BLUE));

			// Reloaded through TripManager so the count reflects what was persisted rather than
			// the in-memory trip.
			Trip saved = TripManager.getInstance().getFullTrip(trip.getId());
			assertEquals(2, saved.getPoints().size());
			for (int i = 0; i < 2; i++) {
				Media media = ((PointOfInterest) saved.getPoints().elementAt(i)).getMedia();
				assertEquals(Media.TYPE_PHOTO, media.getType());
				assertTrue(media.getSize() > 0);
			}

			// The trip's review opens its gallery with both photos.
			app.setCurrentTrip(saved);
			// The recorder is cleared before the review screen is built; that screen works on the
			// current trip set just above.
			app.setActivityRecorder(null);
			TripReviewActivity review = Robolectric.buildActivity(TripReviewActivity.class).setup().get();
			review.findViewById(R.id.menu_media_gallery_button).performClick();
			GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
					shadowOf(review).getNextStartedActivity()).setup().get();
			assertEquals(2, ((Gallery) gallery.findViewById(R.id.media_gallery)).getAdapter().getCount());

			// Logged in, the trip is stopped, saved and published: its photos go with it.
			register();
			// Kept before publishing; its server id turning positive shows the upload finished.
			final Media first = ((PointOfInterest) trip.getPoints().elementAt(0)).getMedia();
			stopAndPublish(view);
			for (int i = 0; i < 40 && first.getServerId() <= 0; i++) {
				StartApp.settle();
			}
			assertTrue(first.getServerId() > 0);

			// Another install, logged in as the same user, downloads the trip with its thumbnails.
			StartApp.resetProcess();
			// Deleting every database after the reset leaves no local copy, so the points checked
			// below can only come from the server download.
			for (String name : app.databaseList()) {
				app.deleteDatabase(name);
			}
			StartApp.launch(server);
			app.getLoginManager().updateCredentials("walker", "secret");
			// One-element arrays let the anonymous listeners set a value that the polling loops
			// read.
			final boolean[] loggedIn = new boolean[1];
			app.getLoginManager().login(new LoginManager.LoginListener() {
				public void onLogin() {
					loggedIn[0] = true;
				}

				public void onLoginFailed(String reason) {
				}
			});
			waitFor(loggedIn);
			final Object[] downloaded = new Object[1];
			OnlineTripManager.getInstance().getTrip(new CallbackHandler() {
				public boolean callbackAction(Object value, String label) {
					downloaded[0] = value;
					return true;
				}
			}, trip.getServerId(), true, -1);
			for (int i = 0; i < 40 && downloaded[0] == null; i++) {
				StartApp.settle();
			}
			StartApp.settle();
			assertEquals(2, ((Trip) downloaded[0]).getPoints().size());
			app.setCurrentTrip((Trip) downloaded[0]);
			gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
			Gallery items = (Gallery) gallery.findViewById(R.id.media_gallery);
			assertEquals(2, items.getAdapter().getCount());
			// Asking the adapter for position 0 builds the thumbnail view without laying out the
			// gallery.
			ImageView thumbnail = (ImageView) items.getAdapter().getView(0, null, items);
			assertRed(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(5, 5));
			// Opening it fetches the photo first, then shows it.
			items.performItemClick(thumbnail, 0, 0);
			Intent shown = null;
			// The click only starts a fetch; the view intent appears after some settle, so it is
			// checked after each one, up to 40.
			for (int i = 0; i < 40 && shown == null; i++) {
				StartApp.settle();
				shown = shadowOf(gallery).getNextStartedActivity();
			}
			assertEquals(Intent.ACTION_VIEW, shown.getAction());
			// The intent's data is a file path; the file is read and decoded to confirm the
			// downloaded photo is still red.
			byte[] data = Files.readAllBytes(new File(shown.getData().getPath()).toPath());
			assertRed(BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(5, 5));
		} finally {
			server.stop();
		}
	}

	@Test
	public void reviewOfATripWhosePointHasNoMediaShowsTheNoMediaToast() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			StartApp.launch(server);
			// Built and saved directly, with one point and no media attached.
			Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.OTHER_ID));
			trip.addPoi(new GpsPosition(GpsFixData.FromGeodeticCoordinate(new GeodeticCoordinate(33.42, -111.94))));
			TripManager.getInstance().saveTrip(trip);
			app.setCurrentTrip(TripManager.getInstance().getFullTrip(trip.getId()));
			app.setActivityRecorder(null);
			TripReviewActivity review = Robolectric.buildActivity(TripReviewActivity.class).setup().get();
			// Intents recorded earlier are cleared so the null check concerns only the gallery
			// click.
			shadowOf(review).clearNextStartedActivities();
			review.findViewById(R.id.menu_media_gallery_button).performClick();
			StartApp.settle();
			assertNull(shadowOf(review).getNextStartedActivity());
			assertEquals(app.getString(R.string.nomedia_in_trip), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	@Test
	public void videoIsPublishedThroughTheVideoServiceWhenItsAccountIsSet() throws Exception {
		ReplacementServer server = ReplacementServer.start(0);
		try {
			StartApp.launch(server);
			register();
			// The video service settings are set before recording starts, so publishing sends the
			// video through that service.
			ConfigurationManager.uploadToYoutube.set(true);
			ConfigurationManager.youtubeUserName.set("walker");
			ConfigurationManager.youtubePassword.set("secret");
			TripViewActivity view = recordingTripView();
			Trip trip = app.getCurrentTrip();
			capture(view, R.id.menu_take_video_button, Activity.RESULT_OK, "a short video".getBytes());
			Media video = ((PointOfInterest) trip.getPoints().elementAt(0)).getMedia();
			assertEquals(Media.TYPE_VIDEO, video.getType());

			stopAndPublish(view);
			for (int i = 0; i < 40 && video.getServerId() <= 0; i++) {
				StartApp.settle();
			}
			assertTrue(video.getServerId() > 0);
			// Besides the server id, the video must carry a media id from the video service.
			assertNotNull(video.getYouTubeMediaID());
		} finally {
			server.stop();
		}
	}

	@Test
	public void photoOfAPointReadAsTheServerSendsItKeepsItsSize() throws Exception {
		// A point with a new photo as the app sends it, read back the way it reads the server's
		// copy: the file name is not kept there, the fields after it are.
		PointOfInterest point = new PointOfInterest(33.421, -111.93, 400);
		Media photo = new Media("/sdcard/DCIM/walk.jpg", Media.TYPE_PHOTO);
		photo.setContentType("image/jpeg");
		photo.setSize(1212);
		point.setMedia(photo);
		ObjectInputStream ois = new ObjectInputStream(new PositionalInputStream(point.serialize(false)));
		// The leading byte is consumed here, so deserialize reads the same stream from just after
		// it; its value must be 4.
		assertEquals(4, ois.readByte());
		Media read = PointOfInterest.deserialize(ois, false).getMedia();
		assertEquals(Media.TYPE_PHOTO, read.getType());
		assertEquals(1212, read.getSize());
	}

	/** The trip view of a new trip, from the activity center, recording. */
	private static TripViewActivity recordingTripView() {
		// Resets the recorded dialogs so later getLatestDialog calls see only this trip's dialogs.
		ShadowDialog.reset();
		ActivityCenterActivity center = Robolectric.buildActivity(ActivityCenterActivity.class).setup().get();
		center.findViewById(R.id.new_button).performClick();
		TripViewActivity view = (TripViewActivity) Robolectric.buildActivity(TripViewActivity.class,
				shadowOf(center).getNextStartedActivity()).setup().get();
		// Starts the trip so the captures happen while it is recording.
		view.findViewById(R.id.menu_start_button).performClick();
		return view;
	}

	/** Capture on the trip view, the camera's result and what it wrote. */
	private static void capture(TripViewActivity view, int button, int result, final byte[] content) throws Exception {
		// Capture opens the media screen, whose photo or video button issues the camera request.
		view.findViewById(R.id.menu_capture_button).performClick();
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		media.findViewById(button).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(media).getNextStartedActivityForResult();
		// A photo goes where the app asked; a video's place comes back with the result.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent answer = null;
		// With no output extra the request must be a video capture, so a content uri is made here
		// and returned as the result's data.
		if (output == null) {
			assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
			output = Uri.parse("content://media/external/video/media/7");
			answer = new Intent().setData(output);
		}
		// Anything the app reads from that uri gets the given bytes, for photo and video alike.
		shadowOf(media.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(content));
		// Delivers the given code for the recorded request; for a photo, RESULT_CANCELED with a
		// null answer takes the path that adds no point.
		shadowOf(media).receiveResult(camera.intent, result, answer);
		StartApp.settle();
	}

	/** An account on the server, logged in. */
	private void register() throws Exception {
		// Polled by waitFor; the failure callback leaves it false, so a failed registration ends
		// in that assertion after 40 settles.
		final boolean[] done = new boolean[1];
		new RegisterUser(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod m) {
				done[0] = true;
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod m, Exception e) {
			}
		}, "walker", "secret").execute();
		waitFor(done);
		// Credentials are stored after the account exists, so later publishing and logins use
		// them.
		app.getLoginManager().updateCredentials("walker", "secret");
	}

	/** Stop, save, keep the name, send. */
	private static void stopAndPublish(TripViewActivity view) {
		// Each click opens the next dialog, so the order matters: confirm the stop, then the
		// dialog with ButtonOk, then the one with the send button.
		view.findViewById(R.id.menu_stop_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_send).performClick();
	}

	private static void waitFor(boolean[] done) throws Exception {
		for (int i = 0; i < 40 && !done[0]; i++) {
			StartApp.settle();
		}
		// Fails if the flag was not set within 40 settles.
		assertTrue(done[0]);
	}

	/** The first photo, red, after JPEG and scaling. */
	private static void assertRed(int pixel) {
		// The thresholds allow for JPEG loss and scaling, and the pixel's hex value is the failure
		// message.
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 40 && Color.blue(pixel) < 40);
	}

	private static byte[] photo(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG bytes of a single-colour 320 by 240 bitmap, as the camera answer written to the
		// output uri.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
