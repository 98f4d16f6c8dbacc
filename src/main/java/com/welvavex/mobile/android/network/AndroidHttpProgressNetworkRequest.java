/*
 * Reads an HTTP response through a progress-reporting path instead of the parent's chunked read.
 * The constructors only forward to the parent, which does all connection setup. readData opens the
 * response entity's content stream, keeps it in the shared field so the parent's cleanUp closes
 * it, and passes it to the inherited readDataProgress.
 */
package com.welvavex.mobile.android.network;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.NetworkFailureException;
import com.welvavex.mobile.network.NetworkIOListener;

import java.io.IOException;
import java.io.InputStream;

public class AndroidHttpProgressNetworkRequest extends AndroidHttpNetworkRequest {

	
	public AndroidHttpProgressNetworkRequest(String aServer, byte[] aInput, NetworkIOListener aStatus) {
		super(aServer, aInput, aStatus);
	}

	public AndroidHttpProgressNetworkRequest(String aServer, InputStream aInputStream, NetworkIOListener aStatus) {
		super(aServer, aInputStream, aStatus);
	}
	
	protected byte[] readData() throws NetworkFailureException
	{
    	byte[] results = null;
        try 
        {
        	//open input stream
        	is = response.getEntity().getContent(); 
        	
        }
        catch(IOException e)
	    {
        	// An IOException from opening the content stream is turned into a
        	// NetworkFailureException that carries the original message.
        	throw new NetworkFailureException("Error opening input stream. Please try again.\n" + e.getMessage());
	    }
		Debug.debugWrite("HPNR:: http:readDataProgress");
		    
        results = readDataProgress(is);
    	
    	return results;
	}

}
