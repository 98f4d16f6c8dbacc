/*
 * Reports a purchase to the server through the Drm.InAppPurchase REST method, with an auth token
 * and encryption. The product ID, a fixed merchant of Google, the receipt and its signature go as
 * parameters. processData reads an optional expiration date from the reply into a field that
 * getExpirationDate returns; the field stays null if the reply lacks it or parsing fails.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Notifies the server of a new in-app purchase.
 */
public class DrmInAppPurchase extends RestAPIMethod
{
	/** Product ID */
	private int productId;
	
	private String appstore;
	
	/** Purchase receipt signature. */
	private String receiptSignature;
	
	/** Purchase receipt. */
	private String receipt;	
	
   /** Expiration Date */
    private DateTime expirationDate;

    
    /**
     * Creates a DrmInAppPurchase object request.
     *  
     * @param listener
     */
	public DrmInAppPurchase(RestAPISuccessFailureListener listener, int pId, String r, String signature)
	{
		super(listener);

		productId = pId;
		receipt = r;
		receiptSignature = signature;
	}
	
	@Override
	protected InputStream getInputStream()
	{
		return null;
	}

	@Override
	protected String getMethodName()
	{
		return "Drm.InAppPurchase";
	}

	@Override
	protected Hashtable getParameters()
	{
		Hashtable h = new Hashtable();
	
		// Each parameter value is a String, so the int is appended to an empty string.
		h.put("productId", productId + "");
        h.put("merchant", "Google");
        
        // A null receipt or signature is sent as an empty string rather than left out, because
        // Hashtable throws NullPointerException on a null value; both keys are therefore always
        // present.
        if (receipt != null)
		    h.put("receipt", receipt + "");
        else
            h.put("receipt", "");
        
        if (receiptSignature != null)
		   h.put("receiptSignature", receiptSignature + "");
        else           
             h.put("receiptSignature", "");
		
		return h;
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
		return true;
	}

  @Override
    protected void processData(byte[] data) throws Exception {
        if (data != null) {
         
            ObjectInputStream ois = null;
            PositionalInputStream pis = null;

         
            try {
                //parse data and add to object
                pis = new PositionalInputStream(data);

                // create the input stream
                ois = new ObjectInputStream(pis);

                // The leading type byte is read and discarded without being checked.
                ois.readByte();
                    
                ois.startReadingObject();
                      
                // Check if expiration date is available
                if (ois.nextFieldPresent()){
                    // The raw int goes through Serialization.deserializeTime before being wrapped
                    // in a DateTime.
                    expirationDate = new DateTime(Serialization.deserializeTime(ois.readInt()));
                }
                        
                ois.doneReadingObject();

                 
            } catch (Exception err) {
                // Any parsing failure is only logged, so the call still completes with
                // expirationDate possibly unset.
                Debug.debugWrite("DIAP:: IO exception deserializing expirationDate" + err);
            } finally {
                // Each close has its own try, so a failure or a null stream in one does not skip
                // the other.
                try { ois.close(); } catch (Exception err) { }
                try { pis.close(); } catch (Exception err) { }
            }
        }

    }
	
	/**
	 * getExpirationDate
	 * 
	 * @return DateTime object corresponding to the expiration date
	 */
	public DateTime getExpirationDate(){
		return expirationDate;
        
	}
	
	
	
}
