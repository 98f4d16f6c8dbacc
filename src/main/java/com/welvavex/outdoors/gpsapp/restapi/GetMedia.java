/*
 * Fetches one media item from the server by its server id and holds the raw response bytes for
 * getData. The same Media instance comes back from getMedia, so the caller can pair the bytes with
 * their item.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.InputStream;
import java.util.Hashtable;

public class GetMedia extends RestAPIMethod {
	
	private Media media;
	private byte[] data;
	private String imageSize;
	
	public GetMedia(RestAPISuccessFailureListener rsfl, Media m) {
		this(rsfl, m, null);
	}
	
	/**
	 * imageSize may be null, and the two-argument constructor passes null, so no size is sent.
	 */
	public GetMedia(RestAPISuccessFailureListener rsfl, Media m, String imageSize) {
		
		super(rsfl);
		media = m;
		this.imageSize = imageSize;
	}                               

	protected InputStream getInputStream(){
		return null;
	}
	
	protected String getMethodName(){
		return "Trip.getMedia";
	}

	protected Hashtable getParameters(){
		Hashtable params = new Hashtable();
		params.put("mediaID", media.getServerId() + "");
		// A size is sent only for photos and only when one was given; for any other media type,
		// imageSize is ignored.
		if(imageSize != null && Media.TYPE_PHOTO.equals(media.getType())){
			params.put("size", imageSize);
		}
		return params;
	}
	
	protected byte[] getPostData(){
		return null;
	}
	
	protected boolean isAuthTokenRequired(){
		return true;
	}
	
	protected boolean isEncryptionRequired(){
		return false;
	}

	protected void processData(byte[] data) throws Exception {
		this.data = data;
	}

	public Media getMedia() {
		return media;
	}
	
	public byte[] getData() {
		return data;
	}
	
	/**
	 * Drops the bytes; getData returns null until the next processData call.
	 */
	public void clearData() {
		this.data = null;
	}

}
