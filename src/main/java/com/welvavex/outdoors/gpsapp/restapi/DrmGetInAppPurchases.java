/*
 * Calls the Drm.GetInAppPurchases REST method with an auth token, no parameters, no post data and
 * no encryption, then turns the serialized reply into InAppPurchase objects. processData fills the
 * inAppPurchases vector, and getPurchases returns that same vector, so it stays empty until a
 * non-empty reply has been parsed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class DrmGetInAppPurchases extends RestAPIMethod
{
    /**
     * Created once in the constructor and only appended to; getPurchases returns this instance, so
     * callers see anything added later.
     */
    private Vector inAppPurchases;

	
	public DrmGetInAppPurchases(RestAPISuccessFailureListener listener)
	{
        super(listener);
        
        inAppPurchases = new Vector();
	}

	@Override
	protected InputStream getInputStream()
	{
		return null;
	}

	@Override
	protected String getMethodName()
	{
		return "Drm.GetInAppPurchases";
	}

	@Override
	protected Hashtable getParameters()
	{
		return null;
	}

	@Override
	protected byte[] getPostData()
	{
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired()
	{
		return true;
	}

	@Override
	protected boolean isEncryptionRequired()
	{
		return false;
	}

    @Override
    protected void processData(byte[] data) throws Exception 
    {         
        // A null or empty reply leaves the vector empty and raises nothing.
        if ((data != null) && (data.length != 0))
        {
            ObjectInputStream ois = null;
            PositionalInputStream pis = null;
            byte objectType;
            
            try 
            { 
                //parse data and add to purchases vector
                pis = new PositionalInputStream(data);

                // create the input stream
                ois = new ObjectInputStream(pis);         
                
                // The first byte is a type tag; if it is not 16, the loop never runs and no
                // purchase is added.
                objectType = ois.readByte();

                // 16 is the serialized in-app purchase object type
                while (objectType == 16)
                {
                    InAppPurchase purchase = InAppPurchase.deserialize(ois);
                    inAppPurchases.addElement(purchase);
                    
                    //exit if we've gone past the end of the data
                    try
                    {
                        // Reading a tag past the end of the data throws IOException, which ends
                        // the loop normally instead of reporting an error.
                        objectType = ois.readByte();
                    } 
                    catch (IOException ex) 
                    {
                        break;
                    }
                }
            } 
            catch (IOException e) 
            {   
                // An IOException while deserializing a purchase is printed, not rethrown, so
                // purchases read before it stay in the vector and processing still completes.
                e.printStackTrace();
            } 
            catch (OutOfMemoryError e) 
            {
                e.printStackTrace();
            } 
            
            finally 
            {
                try 
                {
                    //close input stream
                    if (ois != null)
                    {
                        ois.close();
                    }
                    if (pis != null)
                    {
                        pis.close();
                    }
                }                 
                catch (IOException e) 
                {
                    Debug.debugWrite("DrmGetInAppPurchases Error closing input stream: " + e);
                }
            }       
        }

    }
    
    public Vector getPurchases()
    {
        return inAppPurchases;
    }
}
