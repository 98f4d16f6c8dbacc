/*
 * Requests the server's current time through Account.GetTimestamp, with no parameters, auth token
 * or encryption. The reply's single optional field is an int. Serialization.deserializeTime
 * converts it, and DateTime formats the result as a date string that getTimestamp returns.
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

public class GetTimestamp extends RestAPIMethod {

	/**
	 * Null until a reply containing the time field has been processed.
	 */
	private String timeString;

	public GetTimestamp(RestAPISuccessFailureListener rsfl){

		super(rsfl);
	}

	public String getTimestamp() {
		return timeString;
	}

	protected void processData(byte[] data) throws Exception {
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		if(data != null){
			try {
				pis  = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				// Consumes the value ahead of the object body without checking it.
				ois.readByte();
				ois.startReadingObject();
				if (ois.nextFieldPresent()) {

					timeString = new DateTime(Serialization.deserializeTime(ois.readInt())).getDateFormatString(true);
				}
				ois.doneReadingObject();
			} catch (Exception e) {
				Debug.debugWrite("GT:: IO exception deserializing private message: " + e);
				// The exception is logged and rethrown; the finally block's empty catches also
				// absorb the null stream left when a constructor fails.
				throw e;
			}finally{
				try {
					ois.close();
				} catch (Exception e1) {
				}
				try {
					pis.close();
				} catch (Exception e1) {
				}
			}
		}
	}

	protected boolean isAuthTokenRequired(){
		return false;
	}

	protected boolean isEncryptionRequired(){
		return false;
	}

	protected String getMethodName(){
		return "Account.GetTimestamp";
	}

	protected Hashtable getParameters(){
		return null;
	}

	protected byte[] getPostData(){
		return null;
	}

	protected InputStream getInputStream(){
		return null;
	}
}
