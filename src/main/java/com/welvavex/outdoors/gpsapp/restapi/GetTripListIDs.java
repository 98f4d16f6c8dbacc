/*
 * Asks Trip.GetTripListIDs for a list of trip IDs, sending no parameters, and reads the reply into
 * a vector of Integer IDs that getTripIds returns. Read errors other than the end of the data
 * propagate out of processData after both streams are closed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class GetTripListIDs extends RestAPIMethod
{
	/**
	 * Stays null when the reply is empty, when its type byte is not 0, or when its first field is
	 * absent.
	 */
	private Vector idList;
	
	public GetTripListIDs(RestAPISuccessFailureListener currentScreen)
	{
		super(currentScreen);
	}

	protected InputStream getInputStream()
	{
		return null;
	}

	protected String getMethodName()
	{
		return "Trip.GetTripListIDs";
	}

	protected Hashtable getParameters()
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

	protected byte[] getPostData()
	{
		return null;
	}

	protected void processData(byte[] data) throws Exception
	{
		PositionalInputStream	pis = null;
		ObjectInputStream		ois	= null;
		
		if(data!=null && data.length>0)
		{
			try
			{
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				int objectType = ois.readByte();
				ois.startReadingObject();
				
				if(objectType == 0)
				{
					if(ois.nextFieldPresent())
					{
						idList = new Vector();
						
						try
						{
							// Reads ints until the stream runs out, and the EOFException marks the
							// end of the list. Ints 5 and 9 followed by the end of the data give
							// [5, 9].
							while(true)
							{
								Integer tripID = new Integer(ois.readInt());
								
								idList.addElement(tripID);
							}
						}
						catch(EOFException e)
						{
							//end of the id list
						}
					}
				}
				ois.doneReadingObject();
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
	
	public Vector getTripIds()
	{
		return idList;
	}
}
