package com.welvavex.mobile.android.fragment;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class TripMediaFragment extends WelvavexFragment {
	
	protected final int THUMBNAIL_DOWNLOADED = 1;
	protected final int MEDIA_DOWNLOADED = 2;
	protected final int ERROR = 3;	
	private final String TEMP_MEDIA_FILE = "temporary_media";
	
	// The following specify the maximum number of thumbnails the device will attempt
	// to download and display.  Note: this specifies the maximum number attempted and not
	// the number actually displayed, which could be lower if the downloads fail.
	private int mediaPerRow = 3;
	private int maxInitialMediaDisplayed = 6;
	private int maxDownloadedMediaDisplayed = 30;
	private String thumbnailSize = "Size97x97";
	private static Hashtable<String, Integer> imageSizes = new Hashtable<String, Integer>();
	static {
		imageSizes.put("Size32x32", 32);
		imageSizes.put("Size48x48", 48);
		imageSizes.put("Size69x54", 54);
		imageSizes.put("Size97x97", 97);
		imageSizes.put("Size100x80", 80);
		imageSizes.put("Size120x120", 120);
		imageSizes.put("Size265x180", 180);
		imageSizes.put("Size640x480", 480);
	}
	
	protected Trip trip;    
	protected ProgressDialog progress;
	private LinearLayout mediaContainer;
	private LinearLayout moreContainer;
	private LinearLayout row;
	private int mediaCount = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		setupTripMedia();
	}
	
	/**
	 * Sets this fragment's corresponding Trip object, to be displayed
	 * @param t trip to display
	 */
	public void setTrip(Trip t)
	{
		trip = t;
	}
	
	/**
	 * Sets this fragment's corresponding LinearLayout, in which thumbnails will be displayed
	 * @param mediaContainer LinearLayout to hold media files
	 */
	public void setMediaContainer(LinearLayout mediaContainer)
	{
		this.mediaContainer = mediaContainer;
	}
	
	/**
	 * Displays media from the specified Trip
	 */	
	private void setupTripMedia() 
	{
		if ((trip != null) && (mediaContainer != null))
		{			
			int localTripId = TripManager.getInstance().getTripLocalIdByServerId(trip.getServerId());
			boolean isLocal = (localTripId != -1);	
			
			// main row
			row = new LinearLayout(getActivity());
			mediaContainer.addView(row);
			// container for "More..." row
			moreContainer = new LinearLayout(getActivity());
			
			//
			// LOCAL TRIP DISPLAY
			//
			
			Bitmap bitmap = null;
			if (isLocal)
			{
				for (int i = 0; i < trip.getPoints().size(); i++) 
				{
					final PointOfInterest point = (PointOfInterest) trip.getPoints().elementAt(i);
					if (point.getId() != -1 && point.getMedia() != null 
							&& point.getMedia().getFilename() != null)
					{
						if (Media.TYPE_PHOTO.equals(point.getMedia().getType()))
						{
							try{
								bitmap =  MediaStore.Images.Thumbnails.getThumbnail(getActivity()
										.getContentResolver(), ContentUris.parseId(Uri.parse(point.getMedia().getFilename())), MediaStore.Images.Thumbnails.MICRO_KIND, null);
							}
							catch (OutOfMemoryError e){
								Debug.debugWrite("Out of memory error occurred generating media thumbnail: " + point.getMedia().getFilename());
							}							
						}
						
						ImageView thumbnailContainer = setupThumbnail(point.getMedia(), bitmap);
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						}
						
						if ((Media.TYPE_PHOTO.equals(point.getMedia().getType()))
						&& (point.getMedia().getFilename().indexOf("tmanager") != -1))
						{
							String filename = null;
							Cursor c = ((SQLiteTripManager) TripManager.getInstance()).getPoi(point.getId());
							try {
								if(c.moveToFirst()){
									if (c.getString(c.getColumnIndex("file_name")) != null)
										filename = c.getString(c.getColumnIndex("file_name"));												
								}
							}finally {
								if (c != null) {
									c.close();
								}
							}

							final File file = getActivity().getFileStreamPath(filename);
							final Uri uri = Uri.fromFile(file);
							thumbnailContainer.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									viewMedia(uri, point.getMedia().getType());
								}
							});
						}
						else
						{
							final Uri uri = Uri.parse(point.getMedia().getFilename());
							thumbnailContainer.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									viewMedia(uri, point.getMedia().getType());
								}
							});
						}

					}
				}
			}
			
			//
			// DOWNLOADED TRIP DISPLAY
			//
			
			else
			{
				int downloadedMediaCount = 0;
				if (downloadedMediaCount < maxDownloadedMediaDisplayed) {
					for (int i = 0; i < trip.getPoints().size(); i++) 
					{
						final PointOfInterest point = (PointOfInterest) trip.getPoints().elementAt(i);												
						if ((point.getMedia() != null) 
							&& (point.getMedia().getType().equals(Media.TYPE_PHOTO)))
						{
							downloadedMediaCount++;
							getMedia(thumbnailHandler, point.getMedia(), true);
							
							// Don't download more media than the max limit allows
							if (downloadedMediaCount >= maxDownloadedMediaDisplayed) {								
								break;
							}						
						}
					}
				}
			}
		}
	}
	
	/**
	 * Displays downloaded thumbnails and reports download errors
	 */
	private Handler thumbnailHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what) {
				case THUMBNAIL_DOWNLOADED: {															
					Media media = (Media) message.obj;	
					if (getActivity() == null) {
						break;
					}
					byte[] imgData = message.getData().getByteArray("data");
					Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
					ImageView thumbnailContainer = setupThumbnail(media, bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
					setupPhotoThumbnail(media, thumbnailContainer);														
					break;
				}
				
				case ERROR: {
					// Loading failed
					((WelvavexBaseActivity) getActivity()).showToast(R.string.errorUnexpected);
					if (progress != null) {
						progress.dismiss();
					}
					break;
				}									
			}
		}
	};	
	
	/**
	 * Sets specified number of media thumbnails per row
	 * (default = 3)
	 * @param mediaPerRow
	 */
	public void setMediaPerRow(int mediaPerRow)
	{
		this.mediaPerRow = mediaPerRow;
	}
	
	/**
	 * Sets specified maximum number of media thumbnails initially displayed
	 * (this may be the number of thumbnails actually displayed or the number
	 * of thumbnails immediately displayed before a "More..." link, and the
	 * surplus number displayed after the user clicks the link) 
	 * (default =  6)
	 * @param maxInitialMediaDisplayed
	 */
	public void setMaxInitialMediaDisplayed(int maxInitialMediaDisplayed)
	{
		this.maxInitialMediaDisplayed = maxInitialMediaDisplayed;
	}
	
	/**
	 * Sets maximum number of media thumbnails to download
	 * (default = 30)
	 * @param maxDownloadedMediaDisplayed
	 */
	public void setMaxDownloadedMediaDisplayed(int maxDownloadedMediaDisplayed)
	{
		this.maxDownloadedMediaDisplayed = maxDownloadedMediaDisplayed;
	}
	
	/**
	 * Sets size of thumbnails to display
	 * (default = Size97x97)
	 * @param thumbnailSize
	 */
	public void setThumbnailSize(String thumbnailSize)
	{
		this.thumbnailSize = thumbnailSize;
	}
	
	/**
	 * Sets thumbnail (or icon) for the specified media type and/or
	 * specified downloaded thumbnail and adds them to the display container.
	 * Also sets up and links to newly generated "More..." container when reaching
	 * the initial media display limit.
	 * The same thumbnail will be displayed for all audio files.
	 * @param media
	 * @param bitmap
	 * @return ImageView to which particular media's onClickListener should
	 * 	be attached (triggered when user selects the media thumbnail)
	 */
	private ImageView setupThumbnail(Media media, Bitmap bitmap)
	{
		mediaCount++;	

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int pixelSize = imageSizes.get(thumbnailSize).intValue();
		int imageSize = (int) (pixelSize * metrics.density);
		LinearLayout.LayoutParams params = 
	    		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		params.setMargins(10, 10, 10, 10);
		params.width = imageSize;
		params.height = imageSize;
		
		ImageView thumbnailContainer = new ImageView(getActivity());			
		if (Media.TYPE_AUDIO.equals(media.getType())) {				
			thumbnailContainer.setImageResource(R.drawable.thumbnail_audio);
		} else
		if ( Media.TYPE_VIDEO.equals(media.getType())){
			String filename = media.getFilename();
			
			if (filename != null && filename.length() > 0){
				Bitmap b = MediaStore.Video.Thumbnails.getThumbnail(getActivity()
						.getContentResolver(), ContentUris.parseId(Uri.parse(filename)), MediaStore.Video.Thumbnails.MICRO_KIND, null);
				if(b == null){
					thumbnailContainer.setImageResource(R.drawable.thumbnail_video);
				}else{						
					Drawable videoTriangleDrawable = getActivity().getResources().getDrawable(R.drawable.thumbnail_video_triangle);
					Drawable layers[] = {new BitmapDrawable(scaleThumbnail(b, imageSize)), videoTriangleDrawable};
					LayerDrawable thumbnailLayerDrawable = new LayerDrawable(layers);					
					thumbnailContainer.setImageDrawable(thumbnailLayerDrawable);
				}
			}else{
				thumbnailContainer.setImageResource(R.drawable.thumbnail_video);
			}
		} else
		if (bitmap != null) {
			thumbnailContainer.setImageBitmap(scaleThumbnail(bitmap, imageSize));
		}			
		row.addView(thumbnailContainer, params);			
		
		// Set up "More..." link to display any remaining thumbnails
		if (mediaCount == maxInitialMediaDisplayed)
		{
			moreContainer.setOrientation(LinearLayout.VERTICAL);
			moreContainer.setVisibility(View.GONE);
			
			final TextView moreText = new TextView(getActivity());
			LinearLayout.LayoutParams moreParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);	
			moreParams.setMargins(0, 0, 0, 5);
			moreText.setGravity(Gravity.CENTER_HORIZONTAL);
			moreText.setTextColor(Color.WHITE);
			moreText.setText("Show More");
			moreText.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					moreText.setVisibility(View.GONE);
					moreContainer.setVisibility(View.VISIBLE);						
				}
			});
			mediaContainer.addView(moreText, moreParams);
			mediaContainer.addView(moreContainer);	
		}
		
		// Start new row when limit reached
		if (mediaCount % mediaPerRow == 0) 
		{
			row = new LinearLayout(getActivity());
			
			if (mediaCount >= maxInitialMediaDisplayed) {							
				moreContainer.addView(row);
			} else {
				mediaContainer.addView(row);
			}
		}
		return thumbnailContainer;
	}
	
	
	/**
	 * Sets specified photo's onClickListener for its thumbnail 
	 * @param media
	 * @param thumbnailContainer
	 */
	protected void setupPhotoThumbnail(final Media media, ImageView thumbnailContainer)
	{
		thumbnailContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progress = new ProgressDialog(getActivity(), R.style.DefaultProgressDialogTheme);
				progress.setMessage(getString(R.string.loading));
				progress.show();
				
				Handler mediaHandler = new Handler()
				{
					@Override
					public void handleMessage(Message message)
					{
						switch (message.what) {
							case MEDIA_DOWNLOADED: {
																
								// Generate an Intent to view the full-sized photo
								progress.dismiss();									
								byte[] imgData = message.getData().getByteArray("data");
								storeTemporaryImage(imgData);
								File tempFile = getActivity().getFileStreamPath(TEMP_MEDIA_FILE);
								if (!tempFile.exists()) {
									((WelvavexBaseActivity) getActivity()).showToast(R.string.errorUnexpected);
									break;
								}
								Uri uri = Uri.fromFile(tempFile);
								
								Intent it = new Intent(Intent.ACTION_VIEW);
                                it.setDataAndType(uri, "image/*");
                                startActivity(it);
								
                                break;
							}
							
							case ERROR: {
								// Loading failed
								((WelvavexBaseActivity) getActivity()).showToast(R.string.errorUnexpected);
								progress.dismiss();	
								
								break;
							}										
						}
					}
				};
				
				// Download photo
				getMedia(mediaHandler, media, false);
			}
		});
	}
	
	/**
	 * Downloads full-sized or thumbnail version of specified media
	 * @param mediaHandler for handling response
	 * @param media file to download
	 * @param thumbnail whether version to download is a thumbnail 
	 * (optionally with specific size) or full-sized.
	 */
	protected void 
	getMedia(final Handler mediaHandler, final Media media, final boolean thumbnail)
	{
		RestAPISuccessFailureListener getMediaListener = new RestAPISuccessFailureListener() {
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				byte[] data = ((GetMedia)successfulMethod).getData();
				
				Message mediaDownloaded = new Message();
				mediaDownloaded.what = (thumbnail ? THUMBNAIL_DOWNLOADED : MEDIA_DOWNLOADED);
				mediaDownloaded.obj = media;
				Bundle mediaData = new Bundle();
				mediaData.putByteArray("data", data);
				mediaDownloaded.setData(mediaData);
				
				mediaHandler.sendMessage(mediaDownloaded);
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod,
					Exception exception) {
				mediaHandler.sendEmptyMessage(ERROR);
				exception.printStackTrace();
			}
		};
		
		GetMedia getMedia = new GetMedia(getMediaListener, media, (thumbnail ? thumbnailSize : null));	
		getMedia.execute(); 
	}
	
	/**
	 * Opens specified media file in a viewer activity
	 * @param uri media file Uri
	 * @param mediaType type of media (see static strings in Media class)
	 */
	private final void viewMedia(Uri uri, String mediaType) 
	{
		if (Media.TYPE_PHOTO.equals(mediaType)) 
		{
			try {
				Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(uri, "image/*");
                startActivity(it);
			} 
			catch (Exception e) {
				Debug.debugWrite("GA:: exception viewing photo: " + e);
			}
		} 
		else if (Media.TYPE_AUDIO.equals(mediaType)) 
		{
			try {
				Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(uri, "audio/*");
                startActivity(it);
			} 
			catch (Exception e) {
				Debug.debugWrite("GA:: exception viewing audio: " + e);
			}
		} else if (Media.TYPE_VIDEO.equals(mediaType)) {
			try {
				Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(uri, "video/*");
                startActivity(it);
			} 
			catch (Exception e) {
				Debug.debugWrite("GA:: exception viewing video: " + e);
			}
		} 
	}
	
	
	/**
	 * Writes a temporary copy of the downloaded image file
	 * to phone memory, to be viewed in built-in image viewer
	 * @param imgData photo
	 */
	private void storeTemporaryImage(byte[] imgData)
	{
		FileOutputStream fos = null;
		try {
			fos = getActivity().openFileOutput(TEMP_MEDIA_FILE, Context.MODE_PRIVATE);
			fos.write(imgData);
		} catch (Exception ex) {			
			Debug.debugWrite("exception storing temporary image: " + ex);
			getActivity().deleteFile(TEMP_MEDIA_FILE);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ignore) {
				}
			}
		}		
	}
	
	/**
	 * Scales thumbnail to specified size
	 * @param b input Bitmap thumbnail
	 * @param scaledWidth new width and height
	 * @return scaled bitmap
	 */
	protected Bitmap scaleThumbnail(Bitmap b, int scaledWidth)
	{
		int width = b.getWidth();
		int height = b.getHeight();       
		float scaleWidth = ((float) scaledWidth) / width;
		float scaleHeight = ((float) scaledWidth) / height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		
		Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}
}
