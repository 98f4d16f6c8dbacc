/*
 * Describes the Trip.AddPoi call: it sends a point of interest's position, text, order in the trip
 * and optional links to the server. processData parses the returned id into serverId and also
 * stores it on the PointOfInterest.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class AddPoi extends RestAPIMethod
{
	private PointOfInterest poi;
	private int tripId;
	/**
	 * -1 means no attached media; the mediaId parameter is then left out.
	 */
	private int mediaId = -1;
	/**
	 * Stays -1 until a reply containing an id has been parsed.
	 */
	private int serverId = -1;
	
	public AddPoi( RestAPISuccessFailureListener successFailureListener,
			PointOfInterest poi, int tripId, int mediaId )
	{
		super( successFailureListener );
		this.poi = poi;
		this.tripId = tripId;
		this.mediaId = mediaId;
	}
	
	protected InputStream getInputStream()
	{
		return null;
	}
	
	protected String getMethodName()
	{
		return "Trip.AddPoi";
	}
	
	protected Hashtable getParameters()
	{
		Hashtable parameters = new Hashtable();
		parameters.put("tripID", tripId + "" ) ;
		// Numbers are turned into their decimal text by string concatenation.
		parameters.put("latitude", poi.getLatitude() + "" );
		parameters.put("longitude", poi.getLongitude() + "" );
		parameters.put("altitude", poi.getAltitude() + "" );

		parameters.put("name", poi.getName() + "" );
		parameters.put("description", poi.getDescription() + "" );
		parameters.put("poiOrder", poi.getOrderInTrip() + "" );
		
		if(mediaId!= -1)
		{
			parameters.put("mediaId", mediaId + "" );		
		}
	
		// The type is sent only when the subtype is positive; a value of 0 or less sends none.
		if(poi.getSubType()>0)
		{
			parameters.put("pointOfInterestType", poi.getPointOfInterestType() );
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
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		try
		{
			pis = new PositionalInputStream( data );
			ois = new ObjectInputStream( pis );
			ois.read(); // Object's version read
			ois.startReadingObject();
			
			if( ois.nextFieldPresent() )
			{   
				serverId= ois.readInt();
				poi.setServerId(serverId);
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			throw ioe;
		}
		finally
		{
			// Closes both streams quietly. Catching Throwable also absorbs the
			// NullPointerException raised when construction failed before ois was set.
			try {ois.close(); pis.close();} catch (Throwable e) { }
		}
	}
	
	public int getServerId()
	{
		return serverId;
	}
}
