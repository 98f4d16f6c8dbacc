package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class contains the Restful call object for the GetWeatherForecast sdp service.
 */
public class GetWeatherForecast extends RestAPIMethod
{
	/** The details for weather forecast */
	private Vector forecast;
	
	/** The location for which the forecast needs to be found out */
	double latitude, longitude;
	
	
	/**.
	 * Constructor for GetWeatherForecast.
	 * 
	 * @param callback the object which is notifed of the response pertaining to the sdp call
	 * @param lat the latitude of the location for which the weather details need to be found out.
	 * @param lon the longitude of the location for which the weather details need to be found out.
	 */
	public GetWeatherForecast(RestAPISuccessFailureListener callback, double lat, double lon) 
	{
		// Coordinates are stored as given and sent by getParameters.
		super(callback);
		latitude = lat;
		longitude = lon;
	}
	
	
	/**.
	 * This function returns a boolean indicating whether an AuthTokenRequired property. 
	 *
	 * @return boolean value indicating whether an auth token is required.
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
	 * @return boolean indicating whether data is to be encrypted.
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
		return "Weather.GetForecastByLatLon";
	}
	
	
	/**.
	 * This function gets the parameters for the method.
	 *  
	 * @return The parameters for our method.
	 */
	@Override
	protected Hashtable getParameters() {
		Hashtable parameters = new Hashtable();
		// Both values are sent as Double.toString text.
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
		// IO errors during parsing are caught inside the deserializer. So forecast ends up null
		// for null data, and an empty or partial list after a parse failure.
		forecast = WeatherForecast.deserializeWeatherForecast(data);
	}
	
	/**.
	 * This function gets the weather details.
	 * 
	 * @return The weather details in the form of Vector.
	 */
	public Vector getWeatherForecast()
	{
		// Null until processData has run; otherwise holds WeatherForecast elements.
		return forecast;
	}
}
