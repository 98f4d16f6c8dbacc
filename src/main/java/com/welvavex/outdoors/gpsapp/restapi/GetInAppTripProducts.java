/*
 * Fetches one page of in-app trip products through Drm.GetInAppTripProducts, filtered by product
 * types and sorted by the given key. The constructor stores the paging and filter values,
 * getParameters turns them into string parameters, and processData rebuilds the product list from
 * the binary response, which getProducts then returns. The call requires a session token.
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

public class GetInAppTripProducts extends RestAPIMethod  {
	private String sortType;
	private int pageSize;
	private int pageOffset;
	private Vector productTypes;
	private int totalProducts;
    private Vector products = new Vector();

	public GetInAppTripProducts(RestAPISuccessFailureListener listener, Vector types, String sort, int size, int offset){
		super(listener);
		totalProducts = 0;
		productTypes = types;
		sortType = sort;
		pageSize = size;
		pageOffset = offset;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}
	
	protected String getMethodName() {
		return "Drm.GetInAppTripProducts";
	}

    protected Hashtable getParameters() {
    	Hashtable params = new Hashtable();
    	String value = "";
    	// Joins the types with commas and no spaces: types a, b, c give "a,b,c", an empty Vector
    	// gives "". types must not be null.
    	for (int i=0; i<productTypes.size();i++) {
    		if(i!=0){
    			value=value+",";
    		}
    		value = value + productTypes.elementAt(i);
    	}
        params.put("sortBy",sortType);
        params.put("productTypes",value);
        params.put("offset",pageOffset+"");
        params.put("pageSize",pageSize+"");
        return params;
    }

    protected byte[] getPostData() {
    	return null;
    }   	
    protected InputStream getInputStream() {
    	return null;
    }

    protected void processData(byte data[]) throws Exception {
        // A fresh Vector each call, so an empty or null response leaves getProducts empty rather
        // than returning the previous page.
        products = new Vector();

        PositionalInputStream pis = null;
        ObjectInputStream ois = null;

        try {
            if (data != null && data.length!=0) {
                // figure out what we are dealing with
                try {
                    pis = new PositionalInputStream(data);
                    ois = new ObjectInputStream(pis);

                    // The leading byte is skipped; a header object follows whose optional field is
                    // the total product count, otherwise totalProducts keeps its value.
                    ois.readByte();

                    ois.startReadingObject();
                    if (ois.nextFieldPresent()) {
                        totalProducts = ois.readInt();
                    }
                    ois.doneReadingObject();
                    
                    int objectType = ois.readByte();
                    // 18 marks a serialized product
                    while (objectType == 18) {
                    	InAppTripProduct product = InAppTripProduct.deserialize(ois);
                    	products.addElement(product);

                    	// The loop ends at the first byte other than 18 or when no further byte
                    	// can be read, keeping the products read so far.
                    	try {
                    		objectType = ois.readByte();
                    	} catch (IOException endOfData) {
                    		break;
                    	}
                    }
                }
                catch (OutOfMemoryError ex) {
                	// Running out of memory is only printed, so the list keeps whatever was read
                	// before it.
                	ex.printStackTrace();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Other IO errors propagate to the caller after the finally block closes the
                    // streams.
                    throw ioe;
                }
            }
        }
        finally{
            try {
            	if(ois != null) ois.close();
            	if(pis != null) pis.close();
            } catch (IOException ioe) {
                Debug.debugWrite("GetInAppTripProducts Error closing input stream: " + ioe);
            }
        }
    }
    
    public Vector getProducts(){
    	return products;
    }
}
