package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * This class contains the Restful call object for the GetCurrentWeather sdp service
 */
public class GetCurrentWeather extends RestAPIMethod
{

	
	
	/** This object holds the data members for conditions related to current weather */
	private CurrentWeather currentWeather;
	
	/** The location whose weather needs to be determined */
	double latitude, longitude;

	
	/**.
	 * Constructor for GetCurrentWeather
	 * @param callback the caller of this object which is used to notify status of the GetCurrentWeather sdp service call
	 * @param lat the latitude of the location whose weather details need to be determined.
	 * @param lon the longitude of the location whose weather details need to be determined.
	 */
	public GetCurrentWeather(RestAPISuccessFailureListener callback, double lat, double lon) {
		// The coordinates are kept as given and sent with each call through getParameters.
		super(callback);
		latitude = lat;
		longitude = lon;
	}
	
	/**.
	 * This function returns a boolean indicating whether an AuthTokenRequired property. 
	 *
	 * @return boolean value indicating whether an auth token is required
	 */
	@Override
	protected boolean isAuthTokenRequired() 
	{
		// Each call must carry an auth token, and the payload is not encrypted.
		return true;
	}
	
	/**.
	 * This function returns a boolean indicating whether data is to be encrypted.
	 *  
	 * @return boolean indicating whether data is to be encrypted
	 */
	@Override
	protected boolean isEncryptionRequired() 
	{
		return false;
	}
	
	/**.
	 * This function gets the name of the method.
	 * 
	 * @return The method name.
	 */
	@Override
	protected String getMethodName() 
	{
		return "Weather.GetCurrentByLatLon";
	}
	
	
	/**.
	 * This function gets the parameters for the method.
	 *  
	 * @return The parameters for our method.
	 */
	@Override
	protected Hashtable getParameters() 
	{
		Hashtable parameters = new Hashtable();
		// Coordinates go out as Double.toString text, so values very close to zero may appear in
		// exponent form.
		parameters.put("latitude", Double.toString(latitude));
		parameters.put("longitude", Double.toString(longitude));
		return parameters;
	}
	
	/**.
	 * This function gets the POST data for the service.
	 * 
	 * @return This is the POST data.
	 */
	@Override
	protected byte[] getPostData() 
	{
		// This is a GET method, so return null
		return null;
	}
	
	/**.
	 * This function returns the input stream for the service.
	 *  
	 * @return The input stream for the service.
	 */
	@Override
	protected InputStream getInputStream() 
	{
		return null;
	}
	
	/**.
	 * This function is an overridden function from RestAPIMethod.
	 * This function processes the data obtained from the GP call.
	 * 
	 * @param data The data obtained from the GP call.
	 */
	@Override
	protected void processData(byte[] data) throws Exception 
	{
		// Null data is ignored without error and leaves any earlier result in place.
		if (data != null)
		{
			PositionalInputStream pis = null;
			ObjectInputStream ois = null;
			
			
			try
			{
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
					
				// detect the Conditions by searching for 0x0C.
				Serialization.verifyType(ois, 12);
				
				// The field is assigned before deserialize, so if deserialize throws,
				// getCurrentWeather returns a partly filled object.
				currentWeather = new CurrentWeather();
				currentWeather.deserialize(ois);
			}
			catch (IOException e) 
			{
				Debug.debugWrite("GM:: IO exception deserializing private message: " + e);
				// IO errors are logged and rethrown so the caller sees the failure. Other
				// exceptions propagate without logging.
				throw e; 
			}
			finally
			{
				// Each close has its own catch, so one failure cannot skip the other. If a
				// constructor threw, the exception from the null reference is swallowed here too.
				try{ois.close();}
				catch(Exception inner){}
				try{pis.close();}
				catch(Exception inner){}
			}
		}//end of if.
	}
	
	/**.
	 * This function gets the weather details.
	 * 
	 * @return The weather details in the form of CurrentWeather object
	 */
	public CurrentWeather getCurrentWeather()
	{
		// Null until processData has received non-null data.
		return currentWeather;
	}
	
}
