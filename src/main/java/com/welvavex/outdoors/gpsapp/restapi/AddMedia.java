/*
 * Describes the Trip.AddMedia upload of one media item to a server trip. getInputStream fetches
 * the content: a stream on Android, a byte array elsewhere. getParameters then reports a size
 * taken from whichever of these getInputStream stored. If getParameters runs first, both fields
 * are still null and size is sent as "0". processData reads the server id from the reply and
 * writes it back into the Media object.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class AddMedia extends RestAPIMethod
{
	private Media media;
	private byte[] mediaContent;
	private InputStream mediaContentStream;
	private int serverTripId;
	private int mediaId;
	
	public AddMedia( RestAPISuccessFailureListener successFailureListener, Media media, int serverTripId )
	{
		super( successFailureListener );
		this.media = media; 
		this.serverTripId = serverTripId;
	}
	
	/**
	 * Has side effects: it sets mediaContentStream or mediaContent, which getParameters reads
	 * later.
	 */
	protected InputStream getInputStream()
	{
		InputStream returnStream = null;
		
		if(ConfigurationManager.isAndroid.get()) 
		{
			mediaContentStream = media.getInputStream();
			if(mediaContentStream == null)
			{
				// A missing stream is only logged; the method returns null and size is later
				// reported as "0".
				Debug.debugWrite("addMedia() mediaContentStream missing for media" + media.getFilename(), true);
			}
			else
			{
				returnStream = mediaContentStream;
			}
		}
		else
		{
			mediaContent = media.getMediaContent();
		}
		return returnStream;
	}
	
	protected String getMethodName()
	{
		return "Trip.AddMedia";
	}
	
	protected Hashtable getParameters()
	{
		Hashtable parameters = new Hashtable();
		parameters.put("tripID", serverTripId + "" );
		parameters.put("author", media.getAuthor() );
		parameters.put("copyright", media.getCopyright() );
		parameters.put("contentType", media.getContentType() );
		
		if(ConfigurationManager.isAndroid.get()) 
		{
			//Send only the last path segment of the native file name.
			String androidFilename = Application.getPlatformProvider().getNativeFileName(media.getFilename());
			
			if(androidFilename == null)
			{
				// Falls back to the stored filename. The appended "" makes a null filename the
				// text "null", which the Hashtable accepts.
				androidFilename = media.getFilename() + "";
			}
			
			if(androidFilename!=null && androidFilename.length()!=0)
			{
				// Keeps only the text after the last slash. For example, "/sdcard/dcim/a.jpg"
				// gives "a.jpg"; with no slash, lastIndexOf returns -1 and the whole name is kept.
				int index = androidFilename.lastIndexOf('/');
				androidFilename = androidFilename.substring(index + 1);
			}
			Debug.debugWrite("androidFilename=" + androidFilename);
			parameters.put("filename", androidFilename ); 
			if(mediaContentStream == null)
			{
				parameters.put("size", "0");				
			}
			else
			{
				try
				{
					// Size is the stream's available() count. If that throws an IOException, no
					// size parameter is added at all.
					parameters.put("size", mediaContentStream.available() + "" );				
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		else
		{
			parameters.put("filename", media.getFilename() );
			if(mediaContent == null)
			{
				parameters.put("size", "0");				
			}
			else
			{
				parameters.put("size", mediaContent.length + "" );
			}
		}
		
		return parameters;
	}
	
	protected byte[] getPostData()
	{
		return null;
	}
	
	protected boolean isAuthTokenRequired()
	{
		return true;
	}

	protected boolean isEncryptionRequired()
	{
		return false;
	}
	
	protected void processData(byte[] data) throws Exception
	{
		// A null reply leaves mediaId at 0 and the media's server id unchanged.
		if( data!=null )
		{
			PositionalInputStream pis = new PositionalInputStream( data );
			ObjectInputStream ois = new ObjectInputStream( pis );
			try
			{
				// The version byte is read and then discarded.
				ois.read(); // Object's version read
				ois.startReadingObject();
				
				// The id field is optional; when it is absent, mediaId stays 0.
				if( ois.nextFieldPresent() )
				{   
					mediaId = ois.readInt();
					Debug.debugWrite("AddMedia.processData() got MediaId=" + mediaId);
					media.setServerId(mediaId);
				}
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				throw ioe;
			}
		}
	}

	/** 
	 * @return id of the media item that was being uploaded
	 */
	public int getMediaId()
	{
		return mediaId;
	}

}
