/*
 * Requests an anonymous session token from Account.GetAnonymousAuthToken. The constructor first
 * runs a GetTimestamp call and blocks until its listener reports back, then keeps the returned
 * timestamp or falls back to the local clock. getParameters packs the timestamp and device details
 * into one "&key=value" string, encrypts it and sends it as the single encryptedDeviceInfo
 * parameter. processData reads the token from the response, stores it with the current time in
 * ConfigurationManager, and keeps it for getAuthToken.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.security.MD5;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class GetAnonymousAuthToken extends RestAPIMethod {
		
	private String authToken;
	/**
	 * Set in the constructor and non-null after it; sent as the timestamp parameter.
	 */
	private String timeStamp;

	
	public GetAnonymousAuthToken(RestAPISuccessFailureListener listener) {
		super(listener);
		// 1st set the time stamp.  We try to get it from the timestamp API service
		// if that does not work we will use the System time
		
		final Object lock  = new Object();
		// Both callbacks only wake the constructor's wait; the result is read from gts afterwards,
		// so success and failure are treated alike here.
		RestAPISuccessFailureListener timeListener = new RestAPISuccessFailureListener(){
		
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				
				synchronized(lock)
				{
					lock.notify();
				}
				
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e)
			{
					synchronized(lock)
					{
						lock.notify();

					}
			}
		};
		
		Debug.debugWrite("GetAnonymousAuthToken b4 server call");
		GetTimestamp gts = new GetTimestamp(timeListener);
		try
		{
		// The lock is held from before execute until wait releases it, so a callback on another
		// thread cannot notify before the constructor is waiting.
		synchronized(lock)
		{
			gts.execute();
			
			lock.wait();
		}
		}
		catch(Exception e)
		{
		}

		// Errors from the wait are swallowed above, so this can still be null and reach the
		// fallback below.
		timeStamp = gts.getTimestamp();
		
		if(timeStamp == null) {
			
			// if timestamp was not set then we will use the system time as the timestamp
			timeStamp =  new DateTime(System.currentTimeMillis()).getDateFormatString(true);
		}
		
	}

	protected String getMethodName() {
		return "Account.GetAnonymousAuthToken";
	}

	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		String value = "";
		String encryptedParamString = null;
		
		//	Parameter collection
		params.put("timestamp",timeStamp);

		String hardwareId = Application.getPlatformProvider().getDeviceId();
		params.put("hardwareID", hardwareId+"");
		params.put("appName",Application.getInstance().getName());
		params.put("appVersion", Application.getInstance().getVersion());
		params.put("manufacturer",Application.getPlatformProvider().getManufacturerName()+ "");
		params.put("model",Application.getPlatformProvider().getDeviceName()+ "");
		params.put("carrier",Application.getPlatformProvider().getCarrier()+ "");
		params.put("firmware",Application.getPlatformProvider().getProperty("firmware") +"");
		params.put("drmInfo","android");

		// now 1st create the string of parameters needed to encrypt
		String paramString = "";

		// Hashtable key order is unspecified, so field order in paramString can vary; each pair
		// gets a leading '&', e.g. two entries give "&a=1&b=2".
		Enumeration enu = params.keys();

		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();
			value = (String) params.get(key);

			paramString = paramString + "&" + key +"=" + value;

		}
		// now encrypt the string and add a Hashtable with that key to the parameters
		Hashtable encryptedParams = new Hashtable();
		byte[] encParamString;
		Encryptor encryptor = new Encryptor();
		try
		{
			encParamString = encryptor.encryptString(paramString);

			Debug.debugWrite("pramString=" + paramString);
			Debug.debugWrite("encrypted pramString=" + getHex(encParamString));
			Debug.debugWrite("MD5 of the enc pramString=" + MD5.toBase64(encParamString));
			// The encrypted bytes pass through MD5.toBase64 to become the string that is sent.
			encryptedParamString = MD5.toBase64(encParamString);
			Debug.debugWrite("decrypting paramString should be  ="+decryptString(encryptedParamString));
		}
		catch(Exception e)
		{
			Debug.debugWrite("Exception in getPrams() ");
			e.printStackTrace();
		}
		encryptedParams.put("encryptedDeviceInfo", encryptedParamString);
		return encryptedParams;
	}
	static final String HEXES = "0123456789ABCDEF";
    /**
     * Emits two uppercase hex digits per byte, high nibble first: 0xA5 gives 'A' from (0xA5 &
     * 0xF0) >> 4 = 10 and '5' from 0x05. Masking after promotion to int keeps negative bytes
     * within 0..15. Returns "" for an empty array.
     */
    public static String getHex( byte [] raw ) {
        if ( raw == null ) {
          return null;
        }
        String hex = "";
        for( int i=0; i < raw.length ; i++ ) {
	          hex += "" + HEXES.charAt((raw[i] & 0xF0) >> 4) + HEXES.charAt((raw[i] & 0x0F)) ; 
        }
        return hex;
      }	

	
	protected byte[] getPostData() {
		return null;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	/**
	 * Returns false because this is the call that obtains and stores the session key.
	 */
	protected boolean isAuthTokenRequired() {
		return false;
	}
	protected void processData(byte data[]) throws Exception
	{

		ObjectInputStream ois = null;
		PositionalInputStream pis = null;

		try {
			// Null data leaves authToken and the stored session key unchanged.
			if (data != null) {
				try {
					pis = new PositionalInputStream(data);

					ois = new ObjectInputStream(pis);

					// leading byte is skipped
					ois.readByte();

					// The response object holds one optional field; when present it is the token,
					// saved as the session key together with the current time in milliseconds.
					ois.startReadingObject();
					if (ois.nextFieldPresent()) {
						authToken = ois.readUTF();
						ConfigurationManager.sessionKey.set(authToken);
						ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
						Debug.debugWrite("GAAT:: got AuthToken (was set on ConfigManager)");
					}
					ois.doneReadingObject();
				} catch (Exception ioe) {
					Debug.debugWrite("GAAT:: IO exception deserializing private message: " + ioe);
					// Errors are logged and rethrown to the caller; the finally block still closes
					// both streams and ignores errors from closing.
					throw ioe;
				}
			}


		} finally {
			if (ois != null) try {ois.close();} catch (Exception e) {}
			if (pis != null) try {pis.close();} catch (Exception e) {}
		}
	}


    protected InputStream getInputStream() {
    	return null;
    }

	public String getAuthToken(){
		return authToken;
	}


}
