/*
 * Asks the server which social networks the account is connected to, then stores Facebook and
 * Twitter as true or false in ConfigurationManager. The call sends no parameters and needs an auth
 * token. Both flags are logged before the call and again after the reply is handled.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class GetSocialNetworkStatus extends RestAPIMethod {

	public GetSocialNetworkStatus(RestAPISuccessFailureListener rsfl){
		super(rsfl);
		Debug.debugWrite("GetSocialNetworkStatus b4 server call: fb="+ConfigurationManager.facebookSetup.get()+ " tw="+ConfigurationManager.twitterSetup.get());
	}

	@Override
	protected InputStream getInputStream(){
		return null;
	}

	@Override
	protected String getMethodName(){
		return "SocialNetworking.GetConnectedNetworks";
	}

	@Override
	protected Hashtable getParameters(){
		Hashtable parameters = new Hashtable();
		return parameters;
	}

	@Override
	protected byte[] getPostData(){
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired(){
		return true;
	}

	@Override
	protected boolean isEncryptionRequired(){
		return false;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		Debug.debugWrite("processData() with data" + data);
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		if(data != null){
			pis  = new PositionalInputStream(data);
			ois = new ObjectInputStream(pis);
			try {
				// Only a reply whose next value is 0 updates the flags. Any other leading value
				// leaves both settings unchanged, though doneReadingObject is still called.
				int type = ois.peek();
				if (type == 0) {
					ois.read();
					ois.startReadingObject();
					boolean facebook = false;
					boolean twitter = false;
					// Without this field, both flags stay false and are stored, so an empty reply
					// object turns both networks off.
					if (ois.nextFieldPresent())
					{
						//read the list of present network names
						while (ois.peek() != -1) {
							// Names are read until peek returns -1; matching ignores case, and any
							// other network name is only logged.
							String s = ois.readUTF();
							Debug.debugWrite("getSocialNetworks s=" + s);
							if("Facebook".equalsIgnoreCase(s)) {
								// A network missing from the reply is stored as not set up
								// once the list has been read.
								facebook = true;
							}else if("Twitter".equalsIgnoreCase(s)) {
								twitter = true;
							}
						}
					}
					ConfigurationManager.facebookSetup.set(facebook);
					ConfigurationManager.twitterSetup.set(twitter);
				}
				ois.doneReadingObject();
			} catch (IOException e) {
				// An IOException is printed and not rethrown, so the caller gets no error and the
				// flags keep whatever values were stored before the failure.
				e.printStackTrace();
			}finally{
				// Runs on every path, including failures, and shows the stored values, which may
				// still be those from before the call.
				Debug.debugWrite("getSocialNetworks after server call: fb="+ConfigurationManager.facebookSetup.get()+ " tw="+ConfigurationManager.twitterSetup.get());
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
}
