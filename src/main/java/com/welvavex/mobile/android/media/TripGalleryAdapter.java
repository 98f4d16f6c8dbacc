package com.welvavex.mobile.android.media;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter class for Gallery view.
 *
 *
 */
public class TripGalleryAdapter extends BaseAdapter {
	/** Context. */
	private Context context;
	/** Item background. */
	private int mGalleryItemBackground;
	/** IDs of the media items. */
	private String[] ids = new String[0];
	/**
	 * Parallel to ids and mediaList: index i in all three describes gallery position i.
	 */
	private String[] uris = new String[0];


	private Trip trip;
	private ArrayList<Media> mediaList = new ArrayList<Media>();

	public TripGalleryAdapter(Context context, Trip trip) {
		this.trip=trip;
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(R.styleable.HelloGallery);
		mGalleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
		setupAdapter();
	}

	
	private void setupAdapter() {
		createIds();
	}

	
	/**
	 * Media with no filename or a filename containing "tmanager" are local entries. Others need a
	 * content URI ending in a numeric id. For example, ".../media/12" gives id 12.
	 */
	private void createIds() {
		AdvancedVector points = trip.getPoints();
		ArrayList<String> mediaIdList = new ArrayList<String>();
		ArrayList<String> mediaURIList = new ArrayList<String>();
		try {
			for (Iterator itr = points.iterator(); itr.hasNext();) {
				PointOfInterest poi = (PointOfInterest) itr.next();
				Media media = poi.getMedia();
				if (media != null) {
					//Treat as a local file if there is no Filename or it has "tmanager" in it
					if (media.getFilename() == null || media.getFilename().indexOf("tmanager")!= -1)
					{
						// The dummy id is the entry's own position, so the third entry gets "2".
						String idString = new Integer(mediaURIList.size()).toString();  //Just add a dummy ID 
						mediaIdList.add(idString);
						// getView later parses the point id back out of this "tmanager_" prefix.
						mediaURIList.add("tmanager_"+poi.getId());
						mediaList.add(media);
						continue;
					}
					
					String fileName = poi.getMedia().getFilename();
					try {
						Uri uri = Uri.parse(fileName);
						long id = ContentUris.parseId(uri);
						mediaIdList.add(new Long(id).toString() );
						mediaURIList.add(poi.getMedia().getFilename());
						// keep mediaList aligned with the item positions
						mediaList.add(media);
					} catch (NumberFormatException nfe) {
						// do nothing, we only handle media created by us
					}
				}
			}
		} catch (Exception e) {

		}
		// Any exception in the loop stops it. Entries collected up to then are still shown.
		ids = mediaIdList.toArray(ids);
		uris = mediaURIList.toArray(uris);
	}

	/**
	 * Returns the number of media items.
	 * 
	 * @return the size
	 */
	public int getCount() {
		// The item count comes from ids, which always has the same length as uris.
		return ids.length;
	}

	/**
	 * Returns the item, which is its position.
	 * 
	 * @param position
	 *            the position
	 * 
	 * @return the item
	 */
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Returns the item id, which is its position.
	 * 
	 * @param position
	 *            the position
	 * 
	 * @return the item id
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the view.
	 * 
	 * @param position
	 *            the position
	 * @param convertView
	 *            the convert view
	 * @param parent
	 *            the parent
	 * 
	 * @return the view
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = new ImageView(context);
		Bitmap bm;
		
		String uriString = uris[position];
		int index = uriString.indexOf("tmanager");
		if (index != -1) {
			try{
				
				String type = mediaList.get(position).getType();
				
				if (Media.TYPE_AUDIO.equals(type)) {
					image.setImageResource(R.drawable.thumbnail_audio);
				} else if (Media.TYPE_VIDEO.equals(type)) {
					// API 7 and below get a fixed video icon. Later versions build a real
					// thumbnail with ThumbnailUtils, which needs API 8.
					if (Build.VERSION.SDK_INT <= 7) {
						image.setImageResource(R.drawable.thumbnail_video);
					} else {
						// The Media API doesn't understand local
						// video files. So we
						// need to create the thumbnail on remote or local files
						// ourselves instead
						// of using Uri's!
						String mediaUri = mediaList.get(position).getFilename();
						if (mediaUri != null && mediaUri.length() > 0) {
							// The filename is resolved inside the app's private files directory. A
							// name with a path separator throws, and the catch below handles it.
							String filePath = context.getFileStreamPath(mediaUri)
									.getAbsolutePath();
							bm =ThumbnailUtils.createVideoThumbnail(filePath,
									MediaStore.Video.Thumbnails.MINI_KIND);
							// user the thumbnail_video_triangle image to overlay
							// on top
							Drawable video_triangle = context.getResources()
									.getDrawable(R.drawable.thumbnail_video_triangle);
							LayerDrawable layerDrawable = new LayerDrawable(
									new Drawable[] { new BitmapDrawable(bm),
											video_triangle });
							image.setImageDrawable(layerDrawable);

						} else {
							image.setImageResource(R.drawable.thumbnail_video);
						}
					}
				} else {
					//need to get the thumbnail from the Database encoded as a String from  
					//photo attached in SDCard
					int localId = Integer.parseInt(uriString.substring( ("tmanager").length() + index + "_".length()));
					bm = ((SQLiteTripManager)TripManager.getInstance()).getThumbnail(localId);
					image.setImageBitmap(bm);
				}
			} catch (Exception e) {
				// On failure the item still gets its size and background, just no picture.
				Debug.debugWrite("TGA:: unable to get bitmap from uri " + uriString + ".Expt: " + e);
			}
		}else if (uriString.indexOf("video") != -1) {
			// Content URIs containing "video" use the MediaStore id kept in ids.
			bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), new Integer(ids[position]),
					MediaStore.Video.Thumbnails.MINI_KIND, null);
			// user the thumbnail_video_triangle image to overlay on top
			Drawable video_triangle = context.getResources().getDrawable(R.drawable.thumbnail_video_triangle);
			LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { new BitmapDrawable(bm), video_triangle });
			image.setImageDrawable(layerDrawable);
		} else {
			// build the ImageView
			bm = MediaStore.Images.Thumbnails.getThumbnail(context
					.getContentResolver(),
					new Integer(ids[position]),
					MediaStore.Images.Thumbnails.MINI_KIND, null);
			image.setImageBitmap(bm);
		}
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		// Every item is a fixed 200 by 200 cell, and FIT_XY stretches the thumbnail to fill it.
		image.setLayoutParams(new Gallery.LayoutParams(200, 200));
		image.setBackgroundResource(mGalleryItemBackground);
		return image;
	}

	/**
	 * Returns either a content URI or a "tmanager_<point id>" string.
	 */
	public String getURI(int position) {
		return uris[position];
	}

	public void setFilename(int position, String filename) {
		
		// Changes the Media object that the trip's point holds. uris keeps the value built in the
		// constructor.
		mediaList.get(position).setFilename(filename);
	}
}
