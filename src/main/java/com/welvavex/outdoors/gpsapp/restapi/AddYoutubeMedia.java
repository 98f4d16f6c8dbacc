/*
 * Registers a YouTube video with a trip through the same Trip.AddMedia call that AddMedia uses.
 * The video id's bytes are the post body, and contentType is fixed to "video/youtube". The
 * filename and timestamp parameters come from the Media object. processData reads the server's
 * media id into serverMediaId and onto the Media.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class AddYoutubeMedia extends RestAPIMethod
{
	private Media media;
	private int serverId;
	private int serverMediaId;
	private byte[] mediaContent;
	private String youtubeMediaID;
	public AddYoutubeMedia( RestAPISuccessFailureListener successFailureListener, Media media, int serverId, String ytID )
	{
		super( successFailureListener );
		this.youtubeMediaID = ytID;
		this.media = media; 
		this.serverId = serverId;
		// getBytes uses the platform default charset. A null ytID throws here, at construction.
		// For example, an 11-character ASCII id gives 11 bytes, and size is sent as "11".
		mediaContent = youtubeMediaID.getBytes();
	}
	
	protected InputStream getInputStream()
	{
		return null;
	}
	
	protected String getMethodName()
	{
		return "Trip.AddMedia";
	}
	
	protected Hashtable getParameters()
	{
		Hashtable parameters = new Hashtable();
		parameters.put("tripID", serverId + "" );
		parameters.put("author", media.getAuthor() );
		parameters.put("copyright", media.getCopyright() );
		parameters.put("contentType", "video/youtube" );
		
		if(ConfigurationManager.isAndroid.get()) 
		{
			//Send only the last path segment of the native file name.
			String androidFilename = Application.getPlatformProvider().getNativeFileName(media.getFilename());
			if(androidFilename == null)
			{
				// Falls back to the plain filename, as AddMedia does: a Hashtable takes no null.
				androidFilename = media.getFilename() + "";
			}
			// After the fallback above, a name without a slash is kept whole (lastIndexOf returns
			// -1).
			if(androidFilename!=null && androidFilename.length()!=0)
			{
				int index = androidFilename.lastIndexOf('/');
				androidFilename = androidFilename.substring(index + 1);
			}
			Debug.debugWrite("androidFilename=" + androidFilename);
			parameters.put("filename", androidFilename ); 
		}
		else
		{
			parameters.put("filename", media.getFilename() );
		}

		parameters.put("size", mediaContent.length + "" );

		// A timestamp of 0 means none, and the parameter is then left out.
		if(media.getTimestamp()!= 0)
		{
			// Builds a DateTime from the millis and a second one from the first one's getTime(),
			// then formats the second.
			long millis = media.getTimestamp();
			DateTime startDate = new DateTime(millis);
			
			long lmilliSeconds = startDate.getTime();
			DateTime endDate = new DateTime(lmilliSeconds);
			
			String result = endDate.getDateFormatString();
			parameters.put("timestamp", result );
		}
		
		return parameters;
	}
	
	protected byte[] getPostData()
	{
		return this.mediaContent;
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
		try
		{
			// A null reply is logged rather than thrown, leaving serverMediaId at 0.
			if( data!=null )
			{
				PositionalInputStream pis = new PositionalInputStream( data );
				ObjectInputStream ois = new ObjectInputStream( pis );
				ois.read(); // Object's version read
				ois.startReadingObject();
				if( ois.nextFieldPresent() )
				{   
					// Stored both here and on the Media, so callers can read it from either place.
					serverMediaId = ois.readInt();
					Debug.debugWrite("AddYoutubeMedia got MediaId=" + serverMediaId);
					media.setServerId(serverMediaId);
				}
			}
			else
			{
				Debug.debugWrite( "AddYoutubeMedia Unable to upload Media id" + media.getFilename());
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			throw ioe;
		}
	}

	/** 
	 * @return id of the media item that was being uploaded 
	 * this is the server id on the website
	 **/
	public int getServerMediaId()
	{
		return serverMediaId;
	}

}
