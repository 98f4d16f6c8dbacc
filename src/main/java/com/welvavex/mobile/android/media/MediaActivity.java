package com.welvavex.mobile.android.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.io.InputStream;

/**
 * Creates and shows the media options.
 */
public class MediaActivity extends WelvavexBaseActivity {

	public static final int VIDEO_CAPTURE = 100;
	public static final int TAKE_PHOTO = 101;
	/**
	 * Bundle key under which photoUri survives the activity being recreated while the camera app
	 * is in front.
	 */
	private static final String URI = "com.welvavex.mobile.android.media.URI";

	private Trip trip;
	private GpsFixData positionStamp;
	private PointOfInterest point;
	private Uri photoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.media_options);

		setupViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Without this, a result arriving after recreation finds photoUri null and the photo is
		// ignored.
		outState.putParcelable(URI, photoUri);
		super.onSaveInstanceState(outState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {

		photoUri = (Uri) savedInstanceState.get(URI);
	}

	private void setupViews() {
		/*
		 * Setup Gallery button
		 */
		Button galleryButton = (Button) findViewById(R.id.menu_gallery_button);
		galleryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// first check if we have media in current trip (getNextPointId counts the points
				// without media, plus one)
				if (trip.getPoints().size() != trip.getNextPointId() - 1) {
					startActivity(new Intent(MediaActivity.this,
							GalleryActivity.class));
					finish();
				} else
					showToast(R.string.nomedia_in_trip);
			}
		});

		// When a user clicks the photo mode, we want to immediately start the
		// camera app,
		// so let's check if we already have location info from GPS callback.
		// If not, still go ahead and start up the camera
		Debug.debugWrite("MediaActivity:setupViews called.. getting the last know positionStamp.");
		// The point is built once, when the menu opens, so every capture from this screen carries
		// this position, not one taken at capture time.
		positionStamp = LocationManager.getActiveLocationManager()
				.getLastGoodPosition();
		if (positionStamp != null) {
			point = new PointOfInterest(positionStamp.getLatitude(),
					positionStamp.getLongitude(), positionStamp.getAltitude());
		} else {
			// With no position yet, every flag bit below the sign bit is set on a default point.
			point = new PointOfInterest();
			point.setDirtyFlags(Integer.MAX_VALUE);
		}

		Debug.debugWrite("MediaActivity:setupViews called.. getting the tripObject .");
		// we need to associate this file with a trip
		trip = getBaseApplication().getCurrentTrip();
		Debug.debugWrite("MediaActivity:setupViews called.. trip.getId() "
				+ trip.getId());

		Button menu_take_photo_button = (Button) findViewById(R.id.menu_take_photo_button);
		menu_take_photo_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					takePicture();
				} catch (UnsupportedOperationException uoe) {
					showToast(R.string.error_no_sd_card);
				}
			}
		});

		Button menu_take_video_button = (Button) findViewById(R.id.menu_take_video_button);
		menu_take_video_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					takeVideo();
				} catch (UnsupportedOperationException uoe) {
					showToast(R.string.error_no_sd_card);
				}
			}
		});
	}

	public void takeVideo() {
		((WelvavexBaseApplication) getApplication()).takeVideo(this);
	}

	public void takePicture() {
		// create a photo uri so the camera knows on which file to place the image
		ContentValues values = new ContentValues(7);
		String imageName = "trip-Photo";
		values.put(Images.Media.TITLE, imageName);
		values.put(Images.Media.DISPLAY_NAME, imageName);
		values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		// Inserts an empty MediaStore row first so the camera has a target. A cancelled capture
		// deletes that row again.
		photoUri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		((WelvavexBaseApplication) getApplication()).takePhoto(this, photoUri);
	}

	/**
	 * Assemble the PointOfInterest then add to the current trip and saves the
	 * additional file info into the database.
	 * 
	 * @param data
	 *            The result intent of the capture activity. It may contain
	 *            the URI of the recorded media.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Debug.debugWrite("onActivityResult called - " + requestCode + " "
				+ resultCode + " data=" + data);
		if (requestCode == VIDEO_CAPTURE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri videoUri = data.getData();
				int size = getSize(videoUri);
				Debug.debugWrite("onActivityResult videoUri" + videoUri
						+ "Size=" + size);
				videoRecorded(videoUri.toString(), size);
			}
		} else if (requestCode == TAKE_PHOTO) {
			// A null photoUri means no target was created or it was already consumed, so the
			// result is dropped.
			if (resultCode == Activity.RESULT_OK && photoUri != null) {
				int size = 0;
				Debug.debugWrite("onActivityResult orig photoUri = "
						+ photoUri);
				
				// When the result intent carries its own URI, that URI replaces the pre-inserted
				// one. Otherwise the pre-inserted one is kept.
				if (data != null)
				{
					//1.5 device. Using the data.getData as the photoUri
					Debug.debugWrite("1.5  device. Using the data.getData as the photoUri");
					if (data.getData() != null)
					{
						if (!data.getData().equals(photoUri))
							getContentResolver().delete(photoUri, null, null);
						photoUri = data.getData();
					}
				}
				Debug.debugWrite("onActivityResult photoUri" + photoUri);
				size = getSize(photoUri);
				Debug.debugWrite("onActivityResult photoUri" + photoUri
						+ "Size=" + size);
				photoTaken(photoUri.toString(), size);

				// Clear out self
				photoUri = null;
			} else if (resultCode == Activity.RESULT_CANCELED && photoUri != null) {
				// Removes the placeholder row made in takePicture.
				getContentResolver().delete(photoUri, null, null); //clean photouri
				// Clear out self
				photoUri = null;
			}
		}
	}

	/**
	 * @param uri
	 *            the content to measure
	 * @return the number of bytes available from the content, or 0 on failure
	 */
	private int getSize(Uri uri) {
		// Reports InputStream.available(), the bytes readable without blocking. Any exception,
		// including a null stream, gives 0.
		InputStream input = null;
		try {
			// Lets get the size
			ContentResolver resolver = getContentResolver();
			input = resolver.openInputStream(uri);
			return input.available();

		} catch (Exception e) {
			// currently do nothing if this fails, move on and past user situation
			e.printStackTrace();
			return 0;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public void videoRecorded(String uriPath, int size) {
		Debug.debugWrite("VideoRecorded()-uriPath=" + uriPath);
		// increment number so we dont duplicate
		final String mediaId = "video" + trip.getNextMediaId(Media.TYPE_VIDEO);
		Media video = new Media(uriPath, Media.TYPE_VIDEO);
		video.setSize(size);
		video.setAuthor(ConfigurationManager.username.get());
		video.setCopyright(ConfigurationManager.username.get());
		video.setContentType("video/3gpp");
		video.setTimestamp(System.currentTimeMillis());
		point.setMedia(video);
		point.setName(mediaId);
		// The order equals the current point count, so the new point is last. With 4 points it
		// gets order 4 and lands at index 4.
		point.setOrderInTrip(trip.getPoints().size());

		// need to save the media into the database
		trip.getPoints().addElement(point);

		TripManager.getInstance().saveTrip(trip);
		// Closing here ensures the single point built in setupViews is added to the trip at most
		// once.
		finish();
	}

	/**
	 * Build the media point of interest using the image uri. NOTE: The GPS
	 * coordinates may not be set properly.
	 * 
	 * @param uriPath
	 *            The URI pointing to the picture taken by the user
	 * @param size
	 *            The size of the picture in bytes
	 */
	public void photoTaken(String uriPath, int size) {
		Debug.debugWrite("photoTaken()-uriPath=" + uriPath);
		
		// Copy the filepath and filename into the point
		String filePath = uriPath; 
		Debug.debugWrite("photoTaken()-filePath = " + filePath);
		// increment number so we dont duplicate
		final String mediaId = "photo" + trip.getNextMediaId(Media.TYPE_PHOTO);
		Media image = new Media(filePath, Media.TYPE_PHOTO);
		image.setSize(size);
		image.setAuthor(ConfigurationManager.username.get());
		image.setCopyright(ConfigurationManager.username.get());
		image.setContentType("image/jpeg");
		image.setTimestamp(System.currentTimeMillis());

		// Update the point
		point.setMedia(image);
		point.setName(mediaId);
		// Same ordering rule as for video. The point appended becomes the last index.
		point.setOrderInTrip(trip.getPoints().size());

		// need to save the media into the database
		trip.getPoints().addElement(point);

		TripManager.getInstance().saveTrip(trip);
		finish();
	}
}
