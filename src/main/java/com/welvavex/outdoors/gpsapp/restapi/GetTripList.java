/*
 * Asks the server method Trip.GetTripList for trips, optionally narrowed to a set of server IDs,
 * and turns the binary reply into Trip objects. The overridden hooks give the RestAPIMethod base
 * its method name, parameters and flags: an auth token is required, there is no encryption and no
 * post body. processData appends each parsed trip to a vector that getTrips returns, so that
 * vector is empty until a reply has been processed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class GetTripList extends RestAPIMethod
{

	/**
	 * Created once with the object; processData only appends to it and never clears it.
	 */
	private Vector trips = new Vector();
	private Vector serverIDList;
	
	public GetTripList(RestAPISuccessFailureListener currentScreen, Vector ids)
	{
		super(currentScreen);
		serverIDList = ids;
	}

	protected InputStream getInputStream()
	{
		return null;
	}

	protected String getMethodName()
	{
		return "Trip.GetTripList";
	}

	protected Hashtable getParameters()
	{
		Hashtable paramHash = null;
		if(serverIDList!=null && serverIDList.size() > 0)
		{
			// Joins the IDs with commas, so 12, 40 and 7 give "12,40,7". A null or empty list
			// sends no parameters at all, because the method then returns a null table.
			String idsString = "";
			for(int i = 0;i<serverIDList.size();i++)
			{
				if(i!=0)
				{
					idsString += ",";
				}
				idsString += serverIDList.elementAt(i);
			}
			paramHash = new Hashtable();
			paramHash.put("tripIDList", idsString);
		}
		
		return paramHash;
	}

    protected boolean isAuthTokenRequired()
	{
		return true;
	}

	protected boolean isEncryptionRequired()
	{
		return false;
	}

	protected byte[] getPostData()
	{
		return null;
	}

	protected void processData(byte[] data) throws Exception
	{
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		if (data != null && data.length !=0) 
		{
			try
			{
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				int objectType = ois.readByte();

				// Each record is a type byte of 1 followed by a trip. Any other type byte ends the
				// list, and so does failing to read a type byte at the end of the data.
				while (objectType == 1)
				{
					Trip trip = Trip.deserialize(ois, true, false);
					trips.addElement(trip);
					
					try
					{
						objectType = ois.readByte(); 
					}
					catch (IOException e)
					{
						break;	
					}
				}
			}
			catch (OutOfMemoryError oome)
			{
				// Out-of-memory is logged and swallowed, so getTrips holds whatever was parsed
				// before the failure. Read errors are logged and rethrown.
				oome.printStackTrace();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				throw ioe;
			}
			finally
			{
				try
				{
					if(ois!=null)
					{
						ois.close();	
					}
					if(pis!=null)
					{
						pis.close();	
					}
				}
				catch (IOException e)
				{
					Debug.debugWrite("GetTripList Error closing input stream: " + e);	
				}
			}
		}
	}

	public Vector getTrips()
	{
		return trips;
	}
}
