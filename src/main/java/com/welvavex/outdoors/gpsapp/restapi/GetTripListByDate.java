/*
 * Fetches trips changed since a given time through Trip.GetTripListByDate and parses the reply
 * into Trip objects plus a sync date. The reply is a series of records, each led by a type byte: 0
 * carries the synchronized date, 1 carries a trip, and anything else ends parsing. Callers read
 * getTripList and getSynchronizedDate once processData has run.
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

public class GetTripListByDate extends RestAPIMethod
{
	private String modifiedSince;
	private Vector tripList;
	/**
	 * Stays 0 unless the reply holds a type-0 record whose field is present.
	 */
	private int synchronizedDate;
	
	public GetTripListByDate(RestAPISuccessFailureListener currentScreen, String modifiedSince)
	{
		super(currentScreen);
		this.modifiedSince = modifiedSince;
		this.tripList = new Vector();
	}

	protected InputStream getInputStream()
	{
		return null;
	}

	protected String getMethodName()
	{
		return "Trip.GetTripListByDate";
	}

	protected Hashtable getParameters()
	{
		// Always returns a table, which is empty when modifiedSince is null, so the parameter is
		// left out rather than sent blank.
		Hashtable paramHash = new Hashtable();
		if(modifiedSince!=null)
		{
			paramHash.put("modifiedSince", modifiedSince);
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
		PositionalInputStream	pis	= null;
		ObjectInputStream 		ois = null;
		
		if(data!=null && data.length>0)
		{ 
			try
			{
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				
				boolean finished = false;
				while(!finished)
				{
					// peek looks at the type byte without consuming it. Each branch then consumes
					// it with read() before parsing the body of the record.
					int objectType = ois.peek();
					if(objectType == 0)
					{
						//0 is the synchronizedDate object
						try
						{
							ois.read();
							ois.startReadingObject();
							
							if(ois.nextFieldPresent())
							{
								// A failure reading the date is only logged, and the loop goes on
								// to peek at the next record.
								this.synchronizedDate = ois.readInt();
							}
						}
						catch(IOException outer)
						{
							Debug.debugWrite("GTBD:: processData > Exception parsing synced date: " + outer);
						}
					}
					else if(objectType == 1)
					{
						//1 is the trip object
						try
						{
							// A trip that fails to parse is logged and left out of tripList. Parsing
							// then ends, as the end of the broken record is unknown.
							ois.read();
							Trip aTrip = Trip.deserialize(ois, true, false);
							tripList.addElement(aTrip);
						}
						catch(IOException inner)
						{
							Debug.debugWrite("GTBD:: processData > Exception parsing a trip: " + inner);
							finished = true;
						}
					}
					else
					{
						finished = true;
					}
				}
			}
			catch(IOException e)
			{
				// Errors outside a record, such as from peek, are logged and swallowed. tripList
				// keeps the trips parsed so far, and no exception reaches the caller.
				e.printStackTrace();
			}
			finally
			{
				if(ois!=null)
				{
					try
					{
						ois.close();	
					}
					catch(IOException e)
					{
						
					}
				}
				if(pis!=null)
				{
					try
					{
						pis.close();	
					}
					catch(IOException e)
					{
						
					}
				}
			}
		}
	}
	
	public Vector getTripList()
	{
		return tripList;
	}
	
	public int getSynchronizedDate()
	{
		return synchronizedDate;
	}
}
