/*
 * Fetches the in-app trip products contained in one trip pack through
 * Drm.GetInAppTripProductsForTripPack, sending the pack's product id as tripPackProductID.
 * processData rebuilds the product list from the binary response and getProducts returns it; the
 * call requires a session token.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class GetInAppTripProductsForTripPack extends RestAPIMethod  {
	private int productId;
    private Vector products = new Vector();

	public GetInAppTripProductsForTripPack(RestAPISuccessFailureListener listener, int productId){
		super(listener);
		this.productId = productId;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}
	
	protected String getMethodName() {
		return "Drm.GetInAppTripProductsForTripPack";
	}

    protected Hashtable getParameters() {
    	Hashtable params = new Hashtable();
    	params.put("tripPackProductID",productId+"");
        return params;
    }

    protected byte[] getPostData() {
    	return null;
    }   	
    protected InputStream getInputStream() {
    	return null;
    }

    protected void processData(byte data[]) throws Exception {
        // Replaced on each call, so a null or empty response yields an empty list.
        products = new Vector();

        PositionalInputStream pis = null;
        ObjectInputStream ois = null;

        try {
            if (data != null && data.length!=0) {
                // figure out what we are dealing with
                try {
                    pis = new PositionalInputStream(data);
                    ois = new ObjectInputStream(pis);

                    // Unlike GetInAppTripProducts there is no leading byte or count header: the
                    // first byte is already an object type.
                    int objectType = ois.readByte();
                    // 18 marks a serialized product
                    while (objectType == 18) {
                    	InAppTripProduct product = InAppTripProduct.deserialize(ois);
                    	products.addElement(product);
                    	
                    	try {
                    		// A missing next byte ends the list normally; any byte other than 18
                    		// ends it too.
                    		objectType = ois.readByte();
                    	} catch (IOException endOfData) {
                    		break;
                    	}
                    }
                }
                catch (OutOfMemoryError ex) {
                	ex.printStackTrace();
                }
                catch (IOException ioe) {
                    // IO errors are printed and not rethrown, so processData returns normally with
                    // the products read before the error.
                    ioe.printStackTrace();
                }
            }
        }
        finally{
            try {
            	// Close failures are only logged.
            	if(ois != null) ois.close();
            	if(pis != null) pis.close();
            } catch (IOException ioe) {
                Debug.debugWrite("GetInAppTripProductsForTripPack Error closing input stream: " + ioe);
            }
        }
    }
    
    public Vector getProducts(){
    	return products;
    }
}
