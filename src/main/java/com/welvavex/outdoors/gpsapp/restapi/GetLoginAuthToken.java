/*
 * Sends the Account.Login call with the stored username and password plus app and device details,
 * and stores what the reply returns in ConfigurationManager. The request is encrypted and carries
 * no auth token. processData reads the reply's fields in a fixed order: session key, weight, unit
 * system, user id. Each field is read only when present, and the user is marked logged in only
 * when a session key arrives.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.InputStream;
import java.util.Hashtable;

public class GetLoginAuthToken extends RestAPIMethod {

	private String authToken;

	public GetLoginAuthToken(RestAPISuccessFailureListener rsfl){
		super(rsfl);
		Debug.debugWrite("GetLoginAuthToken b4 server call");
	}

	@Override
	protected InputStream getInputStream(){
		return null;
	}

	@Override
	protected String getMethodName(){
		return "Account.Login";
	}

	/**
	 * Hashtable rejects null values, so a null username or password would throw at put.
	 */
	protected void addUserId(Hashtable params)
	{
		params.put("username", ConfigurationManager.username.get());
	}

	@Override
	protected Hashtable getParameters(){
		Hashtable params = new Hashtable();
		addUserId(params);
		params.put("password", ConfigurationManager.password.get());
		params.put("appName", Application.getInstance().getName());
		params.put("appVersion", Application.getInstance().getVersion());
		// Appending "" turns a null platform value into the text "null", so Hashtable.put does not
		// throw.
		params.put("carrier", Application.getPlatformProvider().getCarrier()+"");
		params.put("manufacturer", Application.getPlatformProvider().getManufacturerName()+"");
		params.put("model", Application.getPlatformProvider().getDeviceName()+"");
		params.put("firmware", Application.getPlatformProvider().getProperty("firmware")+ "");
		params.put("buildLabel", Application.getPlatformProvider().getProperty("Build-label") +"");
		String hardwareId = Application.getPlatformProvider().getDeviceId();
		// The device id is left out when null because Hashtable cannot hold a null value.
		if (hardwareId != null) {
			params.put("hardwareID", hardwareId);
		}
		return params;
	}

	@Override
	protected byte[] getPostData(){
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired(){
		return false;
	}

	@Override
	protected boolean isEncryptionRequired(){
		return true;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		if(data != null){
			try {
				pis  = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				// Consumes the value ahead of the object body without checking it.
				ois.read();
				ois.startReadingObject();
				// Each field is read only when nextFieldPresent reports it, so a reply may omit
				// any of the four.
				if (ois.nextFieldPresent()) {
					String sessionKey = ois.readUTF();
					ConfigurationManager.isUserLoggedIn.set(true);
					ConfigurationManager.sessionKey.set(sessionKey);
					// Records when the session key was stored.
					ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
				}
				double wt = 0;
				if (ois.nextFieldPresent()) {
					wt = Serialization.deserializeWeight(ois.readInt());
					// A weight of zero or below leaves the stored weight unchanged; for example, a
					// reply weight of 0 keeps a prior value such as "72.5".
					if(wt > 0) ConfigurationManager.weight.set(Double.toString(wt));

				}
				if (ois.nextFieldPresent()) {
					ConfigurationManager.unitSystem.set(ois.readUTF().toLowerCase());
				}
				if (ois.nextFieldPresent()) {
					ConfigurationManager.userId.set(ois.readInt());
				}

				ois.doneReadingObject();
				// Tests the stored value, not wt, so the flag is set only when no positive weight
				// has been stored, either earlier or from this reply.
				if(ConfigurationManager.weight.get().equals("0") || ConfigurationManager.weight.get().equals("0.0"))
					ConfigurationManager.showWeightMessage.set(true);
				Debug.debugWrite("Login successful, weight =" +ConfigurationManager.weight.get());
			} catch (Exception e) {
				Debug.debugWrite("GAAT:: IO exception deserializing private message: " + e);
				// The exception is logged and rethrown, and the finally block still closes both
				// streams.
				throw e;
			}finally{
				// Each close has its own empty catch, so a null stream left by a failed
				// constructor, or a close error, does not replace the original exception.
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

	public String getAuthToken(){
		return authToken;
	}
}
