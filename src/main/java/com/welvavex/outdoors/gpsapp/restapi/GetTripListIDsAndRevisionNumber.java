/*
 * Asks Trip.GetTripListIDsAndRevisionNumber for trip IDs paired with revision numbers and parses
 * the reply into two parallel Integer vectors. The reply must start with type byte 15, and any
 * other type leaves both vectors null. No parameters or body are sent, an auth token is required,
 * and read errors other than the end of the data propagate after the streams are closed.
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

public class GetTripListIDsAndRevisionNumber extends RestAPIMethod {

	/**
	 * Index i of ids and index i of revisionNums belong to the same trip. Both stay null unless
	 * the type-15 object has its first field.
	 */
	private Vector ids;
	private Vector revisionNums;
	
	public GetTripListIDsAndRevisionNumber(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	@Override
	protected InputStream getInputStream() {
		return null;
	}

	@Override
	protected String getMethodName() {
		return "Trip.GetTripListIDsAndRevisionNumber";
	}

	@Override
	protected Hashtable getParameters() {
		return null;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected void processData(byte[] data) throws Exception {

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
				
				if(objectType == 15)
				{
					if(ois.nextFieldPresent())
					{
						ids = new Vector();
						revisionNums = new Vector();
						
						try
						{
							// Values alternate between id and revision, so ints 3, 1, 8, 4 give
							// ids [3, 8] and revisions [1, 4]. An EOFException ends the loop.
							while(true)
							{
								ids.addElement(new Integer(ois.readInt()));
								revisionNums.addElement(new Integer(ois.readInt()));
							}
						}
						catch(EOFException e)
						{
							//end of the id/revision list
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
	
	public Vector getIdList()
	{
		return ids;
	}
	
	public Vector getRevisionNumList()
	{
		return revisionNums;
	}
	

}
