/*
 * Caches current weather, forecast and reverse-geocoded location near the user, fetching each
 * through an asynchronous REST call only when needed. Each getter without coordinates takes the
 * active location manager's user location, or fixed default coordinates when there is none, and
 * passes it to the matching overload. That overload either starts a fetch or hands the cached
 * value straight to the listener. Success callbacks store the result, stamp the shared lastUpdated
 * time and, for weather and location, move the reference point used by the distance test.
 */
package com.welvavex.outdoors.gpsapp.android;

import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.restapi.ReverseGeocode;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.GetCurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.GetWeatherForecast;
import com.welvavex.outdoors.gpsapp.weather.WeatherManager;

import java.util.Date;
import java.util.Vector;

public class AndroidWeatherManager extends WeatherManager
{
	/**
	 * 3,600,000 ms; cached data older than this is fetched again.
	 */
	private static long UPDATE_INTERVAL = 1000 * 60 * 60;	//one hour in milliseconds
	/**
	 * 10 * 1609.344 = 16093.44, truncated to 16093; passedDistanceThreshold compares
	 * GeodeticUtil.getDistance against it.
	 */
	private static long DISTANCE_THRESHOLD = (long) (10.0 * 1609.344);		//ten miles (in meters) working threshold

	private CurrentWeather currentWeather;
	private Vector weatherForecast;
	private Location currentLocation;

	/**
	 * One timestamp serves all three caches, so a successful fetch of any kind also resets the age
	 * check for the other two.
	 */
	private long lastUpdated;

	/**
	 * Reference point for the distance test; it starts at 0,0 and is set only by current-weather
	 * and location successes, never by forecasts.
	 */
	private double currentLatitude;
	private double currentLongitude;

	/**
	 * Each flag is set just before its fetch starts and cleared in both its success and failure
	 * callbacks, so the getters start no second request of that kind while it is set.
	 */
	private Boolean currentRequestInProgress = false;
	private Boolean forecastRequestInProgress = false;
	private Boolean locationRequestInProgress = false;
	
	/**
	 * Wraps the raw millisecond stamp, which is 0 before any success and so gives the epoch.
	 */
	public Date getLastUpdated()
	{
		return new Date(lastUpdated);
	}
	
	public void getCurrentWeather(CurrentWeatherListener currentListener)
	{
		Debug.debugWrite("getCurrentWeather-- in");
		GeodeticCoordinate lastLocation = ((AndroidLocationManager)LocationManager.getActiveLocationManager()).getUserLocation();

		if (lastLocation == null)
		{
			Debug.debugWrite("getCurrentWeather-- using 33.421155, -111.908855 as fast fix gave us null");
			//No location has ever been set, so use a default location.
			getCurrentWeather(currentListener, 33.421155, -111.908855);
		}
		else
		{
			Debug.debugWrite("getCurrentWeather-- using lat, long as  " + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() );

			getCurrentWeather(currentListener, lastLocation.getLatitude(), lastLocation.getLongitude());
		}
	}

	public void getCurrentWeather(CurrentWeatherListener currentListener, double latitude, double longitude)
	{
		// A fetch starts when none is in flight and the cache is empty, the point is beyond the
		// threshold, or the data is over an hour old; otherwise the cache is returned. If a fetch
		// is pending and nothing is cached, this listener is never called, since only the pending
		// request's listener receives the result. Example: weather cached 30 minutes ago, 5 km
		// from the reference point, is served from cache.
		if (!currentRequestInProgress &&
			(currentWeather == null || 
			passedDistanceThreshold(latitude, longitude) ||
			System.currentTimeMillis() - lastUpdated > UPDATE_INTERVAL))
			fetchCurrentWeatherFromServer(currentListener, latitude, longitude);
		else if (currentWeather != null)
			currentListener.updatedCurrent(currentWeather);
	}

	public void getForecast(ForecastWeatherListener forecastListener)
	{
		Debug.debugWrite("getForecast-- in");
		GeodeticCoordinate lastLocation = ((AndroidLocationManager)LocationManager.getActiveLocationManager()).getUserLocation();

		if (lastLocation == null)
		{
			Debug.debugWrite("getForecast-- using 33.421155, -111.908855 as fast fix gave us null");
			getForecast(forecastListener, 33.421155, -111.908855);
		}
		else
		{
			Debug.debugWrite("getForecast-- using lat, long as " + lastLocation.getLatitude() + ", " + lastLocation.getLongitude());
			getForecast(forecastListener, lastLocation.getLatitude(), lastLocation.getLongitude());
		}
	}

	public void getForecast(ForecastWeatherListener currentListener, double latitude, double longitude)
	{
		// Same rule as current weather, but a forecast success never moves the reference point, so
		// the distance is measured from the last weather or location position.
		if (!forecastRequestInProgress &&
			(weatherForecast == null ||
			passedDistanceThreshold(latitude, longitude) ||
			System.currentTimeMillis() - lastUpdated > UPDATE_INTERVAL))
			fetchForecastFromServer(currentListener, latitude, longitude);
		else if (weatherForecast != null)
			currentListener.updatedForecast(weatherForecast);
	}

	public void getLocation(WeatherLocationListener locationListener)
	{
		GeodeticCoordinate lastLocation = ((AndroidLocationManager)LocationManager.getActiveLocationManager()).getUserLocation();

		if (lastLocation == null)
		{
			//No location has ever been set, so use the same default location as the weather requests.
			getLocation(locationListener, 33.421155, -111.908855);
		}
		else
		{
			Debug.debugWrite("getLocation -- using" + lastLocation.getLatitude() + " ," + lastLocation.getLongitude());

			getLocation(locationListener, lastLocation.getLatitude(), lastLocation.getLongitude());
		}
	}
	
	public void getLocation(WeatherLocationListener locationListener, double latitude, double longitude)
	{
		if (!locationRequestInProgress && 
			(currentLocation == null || 
			passedDistanceThreshold(latitude, longitude) ||
			System.currentTimeMillis() - lastUpdated > UPDATE_INTERVAL))
			fetchLocationFromServer(locationListener, latitude, longitude);
		else if (currentLocation != null)
			locationListener.updatedLocation(currentLocation);
	}

	private boolean passedDistanceThreshold(double latitude, double longitude)
	{
		// Before any weather or location success the reference is 0,0, so the distance is measured
		// from there.
		GeodeticCoordinate lastKnownLocation = new GeodeticCoordinate(currentLatitude, currentLongitude);
		GeodeticCoordinate newLocation = new GeodeticCoordinate(latitude, longitude);

		return GeodeticUtil.getDistance(lastKnownLocation, newLocation) > DISTANCE_THRESHOLD;
	}

	public String localizedTemperatureString(double temperature)
	{
		// This value is kept when the English conversion throws IllegalArgumentException, and is
		// then what gets formatted.
		double tempOut = -999.9;

		if (ConfigurationManager.unitSystem.get().equals("english")){
			try {
				tempOut = UnitFormatter.convertTemperature("metric", "english", temperature);
			} catch (IllegalArgumentException e){
			}

		} else {
			tempOut = temperature;
		}

		// English output is rounded to whole degrees and other systems keep one decimal: 21.46 in
		// metric becomes "21.5" followed by the unit suffix.
		return ConfigurationManager.unitSystem.get().equals("english") ?
				String.format("%.0f" + UnitFormatter.getUnitForTemperature(ConfigurationManager.unitSystem.get()), tempOut) :
				String.format("%.1f" + UnitFormatter.getUnitForTemperature(ConfigurationManager.unitSystem.get()), tempOut);
	}

	private void fetchCurrentWeatherFromServer(final CurrentWeatherListener currentListener, final double latitude, final double longitude)
	{
		RestAPISuccessFailureListener apiListener = new RestAPISuccessFailureListener()
		{
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
			{
				e.printStackTrace();
				// The flag is cleared before the listener is notified, so a retry from inside the
				// listener can start a new fetch; the failure code is always 0.
				synchronized(currentRequestInProgress)
				{
					currentRequestInProgress = false;
				}
				currentListener.fetchCurrentFailed(0);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				synchronized(currentRequestInProgress)
				{
					currentRequestInProgress = false;
				}
				// The cache and timestamp are set before the listener runs, but the reference
				// coordinates are updated only after it returns.
				currentWeather = ((GetCurrentWeather)successfulMethod).getCurrentWeather();
				lastUpdated = System.currentTimeMillis();

				currentListener.updatedCurrent(currentWeather);

				// The requested coordinates, not any position in the response, become the new
				// reference point.
				currentLatitude = latitude;
				currentLongitude = longitude;
			}
		};

		synchronized(currentRequestInProgress)
		{
			// The flag is raised before execute, so a getter call made while the request runs sees
			// it as pending.
			currentRequestInProgress = true;
			new GetCurrentWeather(apiListener, latitude, longitude).execute();
		}

	}

	private void fetchForecastFromServer(final ForecastWeatherListener currentListener, double latitude, double longitude)
	{
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
		{
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
			{
				synchronized(forecastRequestInProgress)
				{
					forecastRequestInProgress = false;
				}
				currentListener.fetchForecastFailed(0);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				synchronized(forecastRequestInProgress)
				{
					forecastRequestInProgress = false;
				}

				weatherForecast = ((GetWeatherForecast)successfulMethod).getWeatherForecast();
				lastUpdated = System.currentTimeMillis();

				currentListener.updatedForecast(weatherForecast);
			}
		};

		synchronized(forecastRequestInProgress)
		{
			forecastRequestInProgress = true;
			new GetWeatherForecast(listener, latitude, longitude).execute();
		}
	}

	private void fetchLocationFromServer(final WeatherLocationListener currentListener, double latitude, double longitude)
	{
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
		{
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
			{
				synchronized(locationRequestInProgress)
				{
					locationRequestInProgress = false;
				}
				currentListener.fetchLocationFailed(0);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				synchronized(locationRequestInProgress)
				{
					locationRequestInProgress = false;
				}

				Vector results = ((ReverseGeocode)successfulMethod).getResults();
				// With no results, the in-flight flag is cleared and the failure method is called.
				if (null != results && results.size() > 0){
					Debug.debugWrite("fetchLocationFromServer results size=" + results.size());
					
					currentLocation = (Location) results.get(0);
					// Here the reference point comes from the geocoded result's coordinates rather
					// than from the requested ones.
					currentLatitude = currentLocation.getLatitude();
					currentLongitude = currentLocation.getLongitude();
					Debug.debugWrite("currentLocation=" + currentLocation.toString());
					currentListener.updatedLocation(currentLocation);
				} else {
					Debug.debugWrite("fetchLocationFromServer results were null or 0 size");
					currentListener.fetchLocationFailed(0);
				}
			}
		};

		synchronized(locationRequestInProgress)
		{
			locationRequestInProgress = true;
			new ReverseGeocode(listener, latitude, longitude).execute();
		}
	}

	/**
	 * Drops the three caches but keeps lastUpdated and the reference point, so the next getter
	 * call fetches because its cache is null.
	 */
	public void clearResults()
	{
		currentWeather = null;
		weatherForecast = null;
		currentLocation = null;
		Debug.debugWrite("clearResults done");
	}
	

	/**
	 * Every failure callback in this class passes code 0.
	 */
	public interface CurrentWeatherListener
	{
		public void updatedCurrent(CurrentWeather weather);
		public void fetchCurrentFailed(int code);
	}

	public interface ForecastWeatherListener
	{
		public void updatedForecast(Vector weather);
		public void fetchForecastFailed(int code);
	}

	public interface WeatherLocationListener
	{
		public void updatedLocation(Location weather);
		public void fetchLocationFailed(int code);
	}

}
