package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.mapping.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * finds locations matching a free-form address
 */
public class ForwardGeocode extends RestAPIMethod
{
    /** param for method */
    String freeFormAddress;
    /** param for method */
    String cultureCode;
	/** Locations loaded corresponding to method call */
	private Vector results;

	private int    numLocations;    
    
	/**
	 * Constructor
	 * @param listener listener to notify when method is complete
	 */
	public ForwardGeocode(RestAPISuccessFailureListener listener, 
	                      String addr, String cc)
	{
	    super(listener);
	    
	    // Created up front so getResults() never returns null, even after an empty reply or a
	    // parse error.
	    results = new Vector();
	    freeFormAddress = addr;
	    cultureCode = cc;
	}

	/**
	 * getInputStream
	 * @return stream to read
	 */
	protected InputStream getInputStream()
	{
		return null;
	}

    /**
     * getMethodName
     * @return name of method
     */
	protected String getMethodName()
	{
		return "Mapping.ForwardGeocode";
	}

    /**
     * getParameters
     * @return params for method
     */
	protected Hashtable getParameters()
	{
	    Hashtable params = new Hashtable();
       
        params.put("freeFormAddress", freeFormAddress);
        // Hashtable rejects null values, so both addr and cc must be non-null.
        params.put("cultureCode", cultureCode);
        
        return params;

	}

    /**
     * getPostData
     * @return post data for method
     */
	protected byte[] getPostData()
	{
		return null;
	}

	/**
	 * isAuthTokenRequired
	 * @return true/false
	 */
	protected boolean isAuthTokenRequired()
	{
		return true;
	}

	/**
	 * isEncryptionRequired
	 * @return true/false
	 */
	protected boolean isEncryptionRequired()
	{
		return false;
	}

	protected void processData(byte[] data) throws Exception
    {
	        try 
	        {
	            // An IOException is printed and rethrown; locations read before it remain in
	            // results, and other exceptions propagate.
	            numLocations = readLocations(data);
	        } 
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	            throw e;
	        }
    }
	
	/**
	 * Returns the live vector, which is filled by processData.
	 */
	public Vector getResults()
	{
	    return results;
	}
	
    /**
     * parses data returned from front end method and processes it into a vector
     * of location objects
     * 
     * @param output - the byte array returned from the frontend
     * @return always 0
     */
    private int readLocations(byte[] output) throws IOException
    {
        int numLoc = 0;
        PositionalInputStream pis = null;
        ObjectInputStream ois = null;

        // Null or empty output adds nothing and returns 0.
        if (output != null && output.length != 0)
        {
            try
            {
                pis = new PositionalInputStream(output);

                 ois = new ObjectInputStream(pis);
                                
                byte type = -1;
                
                // A first byte other than 14 yields no locations.
                type = ois.readByte();
                            
                // 14 is the serialized location object type
                while (type == 14)
                { 
                   Location location = new Location();
                    
                    location.deserialize(ois);

                    results.addElement(location);
                    
                    //exit if we've gone past the end of the data
                    try
                    {
                        // Running out of data after a record is the normal end of the list.
                        type = ois.readByte();
                    } 
                    catch (IOException ex) 
                    {
                        break;
                    }
                }
            } 
            
            finally
            {
                // Close failures are ignored, including when a stream was never created.
                try { ois.close(); pis.close(); } catch (Throwable e) {}
            }
        }
        return numLoc;
    }    
}
