/*
 * Registers a new account through Account.Register, reusing the request setup of GetLoginAuthToken
 * and adding credentials, weight and unit settings to its parameters. On a reply, processData
 * stores the returned session token and user ID in ConfigurationManager and marks the user logged
 * in. It also sets a weight prompt flag when the stored weight is zero.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class RegisterUser extends GetLoginAuthToken
{
	String username, password;
	
	public RegisterUser(RestAPISuccessFailureListener currentScreen, String username, String password)
	{
		super(currentScreen);
		Debug.debugWrite("RegisterUser b4 server call");
		this.username = username;
		this.password = password;
	}

    /**
     * Puts the username held in ConfigurationManager, not the one passed to the constructor.
     */
    protected void addUserId(Hashtable paramHash)
    {
        paramHash.put("username" , ConfigurationManager.username.get());
    }
	protected Hashtable getParameters()
	{
		// super.getParameters must return a non-null table, and Hashtable rejects null values, so
		// username and password must be non-null.
		Hashtable paramHash = super.getParameters();
		paramHash.put("username", username);
		paramHash.put("password", password);
		paramHash.put("weight", ConfigurationManager.weight.get());
		paramHash.put("units", ConfigurationManager.unitSystem.get());
		return paramHash;
	}

	protected String getMethodName()
	{
		return "Account.Register";
	}
	
	protected void processData(byte[] data) throws Exception
	{
		PositionalInputStream	pis	= null;
		ObjectInputStream		ois	= null;

		if(data!=null)
		{ 
			try
			{	
				pis	= new PositionalInputStream(data);
				ois	= new ObjectInputStream(pis);
				
				// Skips the type byte, then reads two optional fields in order: the auth token
				// first, then the numeric user ID.
				ois.read();
				ois.startReadingObject();
				if(ois.nextFieldPresent())
				{
					String authToken = ois.readUTF();
					ConfigurationManager.isUserLoggedIn.set(true);
					ConfigurationManager.sessionKey.set(authToken);
					// The timestamp is taken at parse time and records when the session key was
					// stored.
					ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
				}
                if(ois.nextFieldPresent())
				{
					int userId = ois.readInt();
					ConfigurationManager.userId.set(userId);
				}
				
				ois.doneReadingObject();
				
				// Weight is stored as text, so both "0" and "0.0" count as a weight that has not
				// been set.
				if(ConfigurationManager.weight.get().equals("0") ||
				   ConfigurationManager.weight.get().equals("0.0"))
				{
					ConfigurationManager.showWeightMessage.set(true);
				}
				Debug.debugWrite("Registration successful, userId =" +
								 ConfigurationManager.userId.get());
			}
			catch (Exception ex)
			{
				// Any parse error is logged and rethrown. Configuration values set before the
				// error stay set.
				Debug.debugWrite("RU:: IO exception deserializing private message: " + ex);
				throw ex;
			}
			finally
			{
				try
				{
					ois.close();	
				}
				catch (Exception e)
				{
					
				}
				
				try
				{
					pis.close();	
				}
				catch (Exception e)
				{
					
				}
			}
		}
	}
}
