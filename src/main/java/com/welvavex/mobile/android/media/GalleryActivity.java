/*
 * Shows the current trip's media in a Gallery and opens a tapped item in an external viewer. A URI
 * without "tmanager" is opened directly. Otherwise the number after it is used as an id to look up
 * a record in the SQLite trip manager. If that record has a local file name, it is viewed at once.
 * If not, the media is downloaded behind a cancellable progress dialog, stored through the trip
 * manager, cached on the adapter, and then viewed; viewMedia chooses an image, audio or video
 * viewer from the media type.
 */
package com.welvavex.mobile.android.media;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class GalleryActivity extends WelvavexBaseActivity {

	private Trip trip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.gallery_view);
		
		setupViews();
	}

	private void setupViews() {
		trip = getBaseApplication().getCurrentTrip();
		
		Gallery mediaGallery = (Gallery) findViewById(R.id.media_gallery);
		
		final TripGalleryAdapter adapter = new TripGalleryAdapter(this, trip);
		mediaGallery.setAdapter(adapter);
		mediaGallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
			
			@Override
			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View v,
					final int position, long id) {
				
				final String uriString = adapter.getURI(position);

				final int index = uriString.indexOf("tmanager");
				// if no protocol tmanager, then treat uri as a file name and view it directly
				// hope that the file exists
				if (index == -1) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)); 
					startActivity(intent);
				// if there is protocol tmanager, then try to resolve the uri to an actual file name
				} else {					
					// Skips "tmanager" plus one separator character. Example: "tmanager:42" gives
					// index 0 and substring(9) = "42". What follows must be digits only, or
					// parseInt throws.
					final int poiId = Integer.parseInt(uriString.substring("tmanager".length() + index + 1));
					final SQLiteTripManager tripManager = (SQLiteTripManager) TripManager.getInstance();
					
					final Cursor c = tripManager.getPoi(poiId);
					try {
					
						// If there is no matching row, the tap does nothing.
						if (c.moveToFirst()) {
							String filename = null;
							if (c.getString(c.getColumnIndex("file_name")) != null)
								filename = c.getString(c.getColumnIndex("file_name"));
	
							final String mediaType = c.getString(c.getColumnIndex("type"));
							final int mediaServerId = c.getInt(c.getColumnIndex("server_media_id"));
							
							// A null file_name means the media has no local copy yet, so it is
							// fetched from the server.
							if (filename == null) {
								// Launch a progress dialog
								final ProgressDialog progressDialog = new ProgressDialog(GalleryActivity.this, R.style.DefaultProgressDialogTheme);
						        progressDialog.setMessage(getString(R.string.action_downloading));
						        progressDialog.setCancelable(true);
							
						        // Shared by the cancel listener and the success callback; after a
						        // cancel, downloaded data is neither stored nor shown.
						        final AtomicBoolean canceled = new AtomicBoolean(false);
		
						        final RestAPISuccessFailureListener getMediaListener =
						        	new RestAPISuccessFailureListener() {
									@Override
									public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
										// The dialog is closed on success and on failure; a
										// failure gives the user no further message.
										progressDialog.dismiss();
										if (!canceled.get()) {
											final byte[] data = ((GetMedia) successfulMethod).getData();
											// store data
											final String fname = tripManager.updateMedia(data, poiId);
											// set filename on adapter so that next request will result
											// in returning cached copy of data
											adapter.setFilename(position, fname);
											
											viewMedia(fname, mediaType);
										}
										
									}
									
									@Override
									public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
										progressDialog.dismiss();
									}
								};

								final Media media = new Media(mediaType);
								media.setServerId(mediaServerId);
								
								// Builds the download request for this media id and type, with the
								// size token passed through as given.
								final GetMedia getMedia = new GetMedia(getMediaListener, media, "Size640x480");
		
								// Cancelling closes the dialog, sets the flag, and cancels the
								// request in flight.
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										progressDialog.dismiss();
										canceled.set(true);
										getMedia.cancel();
									}
								});
								progressDialog.show();
								getMedia.execute();
		
							} else {
								viewMedia(filename, mediaType);
							}
						}
						
					} finally {
						// The download callbacks use only values already copied out (poiId,
						// mediaType), so they do not touch the cursor after it is closed here.
						if (c != null) { c.close(); }
					}
				}
			}
		});
	}
	
	/**
	 * getFileStreamPath resolves the name inside the app's private files directory, and it throws
	 * IllegalArgumentException if the name contains a path separator. An unknown media type opens
	 * nothing, and a failure to start a viewer is only logged.
	 */
	private final void viewMedia(final String filename, final String mediaType) {
		File file = getFileStreamPath(filename); 
		Uri uri = Uri.fromFile(file);
		if (Media.TYPE_PHOTO.equals(mediaType)) {
			try {
				Intent it = new Intent(android.content.Intent.ACTION_VIEW);
				it.setDataAndType(uri, "image/*");
				startActivity(it);
			} catch (Exception e) {
				Debug.debugWrite("GA:: exception viewing photo: " + e, true);
			}
		} else if (Media.TYPE_AUDIO.equals(mediaType)) {
			try {
				Intent it = new Intent(android.content.Intent.ACTION_VIEW);
				it.setDataAndType(uri, "audio/*");
				startActivity(it);
			} catch (Exception e) {
				Debug.debugWrite("GA:: exception viewing audio: " + e, true);
			}
		} else if (Media.TYPE_VIDEO.equals(mediaType)) {
			try {
				Intent it = new Intent(android.content.Intent.ACTION_VIEW);
				it.setDataAndType(uri, "video/*");
				startActivity(it);
			} catch (Exception e) {
				Debug.debugWrite("GA:: exception viewing video: " + e, true);
			}
		}
	}

}
