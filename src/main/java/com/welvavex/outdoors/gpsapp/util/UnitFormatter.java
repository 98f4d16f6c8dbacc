package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.MathUtil;

/**
 * UnitFormatter
 * 
 * Provides utilities for converting and formatting units for use including
 * unit names and unit identifiers.
 */
public class UnitFormatter
{	
	/**.
	 * The distance units currently used.
	 */
	private String distanceUnits;
	
	/**.
	 * The elevation units currently used.
	 */
	private String elevationUnits;
	
	/**.
	 * The speed units currently used.
	 */
	private String speedUnits;
	
	/**.
	 * The unit system currently used.
	 */
	private String unitSystem;	

	/**.
	 * This constructor calls the function init().
	 */
	public UnitFormatter() 
	{
		// Units are read from configuration once here, and only init refreshes them.
		init();
	}
	
	/**.
	 * This function initializes the values for member variable
	 */
	private void init()
	{
		// Only getDistanceInCurrentUnit, getSpeedInCurrentUnit and getElevationValueInCurrentUnits
		// call init again, so the other methods use whatever the last init cached.
		unitSystem      = ConfigurationManager.unitSystem.get();
		
		distanceUnits	= GeodeticUtil.getUnitsForLongDistance(unitSystem);
		elevationUnits 	= GeodeticUtil.getUnitsForAltitude(unitSystem);		
		speedUnits      = GeodeticUtil.getUnitsForSpeed(unitSystem);
	}
	
	/**.
	 * This functions returns distance units.
	 * 
	 * @return The distance units as String. 
	 */
	public String getDistanceUnits() 
	{
		return distanceUnits;
	}

	/**.
	 * This functions returns the Speed units.
	 * 
	 * @return The speed units as String.
	 */
	public String getSpeedUnits() 
	{
		return speedUnits;
	}
	
	/**.
	 * Returns the pace units as a string.
	 * 
	 * @return Pace units as a string. 
	 */
	public String getPaceUnits()
	{
		return new StringBuffer().append("min/").append(distanceUnits).toString();
	}

	/**.
	 * This function returns elevation units.
	 * 
	 * @return The elevation units.
	 */
	public String getElevationUnits() 
	{
		return elevationUnits;
	}

	/**.
	 * Returns the temperature unit symbol for the given unit system.
	 * 
	 * @param unitSystem The unit system whose temperature unit is wanted.
	 * @return The temperature unit, or an empty string for an unknown unit system.
	 */
	public static String getUnitForTemperature(String unitSystem)
	{
		String units = "";
		// A null unit system throws NullPointerException. Any value other than "english" or
		// "metric" gives an empty string.
		if(unitSystem.equals("english"))
			units = "\u00b0F";
		else if(unitSystem.equals("metric"))
			units = "\u00b0C";
		
		return units;
	}

	/**.
	 * Converts the temperature from either English to Metric or the reverse,
	 * depending on the unit systems passed in.
	 * 
	 * @param unitSystemToConvertFrom The unit system of the temperature passed in.
	 * @param unitSystemToConvertTo The unit system in which to return the temperature.
	 * @param temperature This is the temperature to be converted.
	 * @return The converted temperature, or -999.99 if an Exception occurs. 

	 * @throws IllegalArgumentException
	 */
	public static double convertTemperature(String unitSystemToConvertFrom, String unitSystemToConvertTo, double temperature) throws IllegalArgumentException
	{
		// Only english to metric or metric to english passes; converting a system to itself
		// throws. A source system that is neither passes this check and falls through to -999.99.
		if ((unitSystemToConvertFrom.equals("english") && !unitSystemToConvertTo.equals("metric"))|| 
				(unitSystemToConvertFrom.equals("metric") && !unitSystemToConvertTo.equals("english")))
		{
			throw new IllegalArgumentException("UF::GWV Incorrect parameters!");
		}
		
		double tempOut = -999.99;
		try
		{
			if(unitSystemToConvertFrom.equals("english") && unitSystemToConvertTo.equals("metric"))
			{
				// Multiplying before dividing keeps the arithmetic in double throughout. 212 gives
				// (212-32)*5/9 = 100.
				tempOut = (temperature-32)*5/9;
			}
			else if (unitSystemToConvertFrom.equals("metric") && unitSystemToConvertTo.equals("english"))
			{
				// 100 gives 100*9/5 + 32 = 212.
				tempOut = temperature*9/5 + 32;
			}
		}
		catch(Throwable th)
		{
			
		}
		
		
		return tempOut;
	}

	/**.
	 * Returns the units for weight for the given unit system. 
	 * 
	 * @param unitSystem The unit system whose weight unit is wanted.
	 * @return The Weight units, English for pounds, metric for kilograms.
	 */
	public static String getUnitsForWeight(String unitSystem)
	{
		String units = "";
		if(unitSystem.equals("english"))
			units = ResourceManager.getString("lbs");	
		else if(unitSystem.equals("metric"))
			units = ResourceManager.getString("kg");
		
		return units;
	}

	/**.
	 * Converts the weight value passed in from either English to Metric or the reverse,
	 * depending on the unit systems passed in.
	 * 
	 * @param unitSystemToConvertFrom The unit system of the weight passed in.
	 * @param unitSystemToConvertTo The unit system in which to return the weight.
	 * @param weight The weight to be converted.
	 * @return The weight value in the units specified by unitSystemTo.
	 * 
	 * @throws IllegalArgumentException
	 */
	public static String convertWeight(String unitSystemToConvertFrom, String unitSystemToConvertTo, String weight) throws IllegalArgumentException
	{	
		if ((unitSystemToConvertFrom.equals("english") && !unitSystemToConvertTo.equals("metric"))|| 
				(unitSystemToConvertFrom.equals("metric") && !unitSystemToConvertTo.equals("english")))
		{
			throw new IllegalArgumentException("UF::GWV Incorrect parameters!");
		}
		
		double weightValue = 0;
		
		try
		{
			// A non-numeric or null weight is swallowed by the catch below, and the method returns
			// "0.0". The result is not rounded: "70" metric to english gives about 154.3235834.
			weightValue = Double.parseDouble(weight);
			
			if(unitSystemToConvertFrom.equals("english") && unitSystemToConvertTo.equals("metric"))
			{
				weightValue /= 2.20462262;
			}
			else if (unitSystemToConvertFrom.equals("metric") && unitSystemToConvertTo.equals("english"))
			{
				weightValue *= 2.20462262;
			}
		}
		catch(Throwable th)
		{
			
		}
		
		return String.valueOf(weightValue);
	}
	
	/**.
	 * Gets the total distance in the units this uses, such as "5 mi".
	 * 
	 * @param distance The distance in meters to format.
	 * @return The distance in the appropriate units as a string with units.
	 */
	public String getDistanceValue(double distance)
	{
		// getDistanceValueWithoutUnit runs first and calls init, so the units appended after it
		// match the refreshed configuration.
		return new StringBuffer().append(getDistanceValueWithoutUnit(distance)).append(" ").append(distanceUnits).toString();
	}
	
	/**.
	 * Gets the total distance in the units this uses, such as "5".
	 * 
	 * @param distance The distance in meters to format.
	 * @return Returns the number without units
	 */
	public String getDistanceValueWithoutUnit(double distance)
	{
		// Rounded to two decimals before printing. Double.toString switches to exponent form at
		// ten million and above.
		return new Double(getDistanceInCurrentUnit(distance)).toString();
	}

	/**.
	 * Converts the distance from meters to English or Metric, as appropriate.
	 * 
	 * @param distance The distance in meters to convert.
	 * @return Returns the number in the appropriate units for the unit system.
	 */
	public double getDistanceInCurrentUnit(double distance)
	{
		init();
		
		return MathUtil.round(GeodeticUtil.convert(distance, GeodeticUtil.meters, distanceUnits), 2);
	}
	
	/**.
	 * converts the distance from meters to English or Metric, as appropriate.
	 * 
	 * @param distance The distance in meters to convert.
	 * @return Distance with apt. units.
	 */
	public String getDisplayDistanceValue(double distance)
	{
		return GeodeticUtil.getDisplayDistance(distance, true, unitSystem);
	}

	/**.
	 * Gets the elevation as a number with the correct units specified.
	 * 
	 * @param elevation The elevation in meters to format.
	 * @return String with the appropriate number and units.
	 */
	public String getElevationValue(double elevation)
	{
		// Like distance and speed, elevation calls init while converting, so the units appended
		// after it match the refreshed configuration.
		return new StringBuffer().append(getElevationValueWithoutUnit(elevation)).append(" ").append(elevationUnits).toString();
	}
	
	/**.
	 * Gets the elevation as a number in the current units.

	 * @param elevation The elevation in meters to format.
	 * @return String with the appropriate number
	 */
	public String getElevationValueWithoutUnit(double elevation)
	{
		// The cast drops any fraction left after rounding, truncating toward zero.
		return new Integer((int)getElevationValueInCurrentUnits(elevation)).toString();
	}
	
	/**.
	 * Retrieves the elevation in meters and converts it into the units used.
	 * 
	 * @param elevation in meters to convert.
	 * @return Rounded elevation in the units specified.
	 */
	public double getElevationValueInCurrentUnits(double elevation)
	{
		init();
		
		return MathUtil.round(GeodeticUtil.convert(elevation,GeodeticUtil.meters, elevationUnits));
	}

	/**.
	 * Formats the speed and adds units.
	 * 
	 * @param speed in Km/hr to format.
	 * @return a string containing the speed and speed units, according to the configuration.
	 */
	public String getSpeedValue(double speed)
	{
		return new StringBuffer().append(getSpeedValueWithoutUnit(speed)).append(" ").append(speedUnits).toString();
	}
	
	/**.
	 * Converts speed into a string, in the units used.
	 * 
	 * @param speed in Km/hr to format 
	 * @return Speed as a String
	 */
	public String getSpeedValueWithoutUnit(double speed)
	{
		return new Double(getSpeedInCurrentUnit(speed)).toString();
	}

	/**.
	 * Converts speed into the units in which it is displayed.
	 * 
	 * @param speed in Km/Hr to convert.
	 * @return speed in the units used.
	 */
	public double getSpeedInCurrentUnit(double speed)
	{
		init();
		
		// Speed keeps one decimal, while distance keeps two.
		return MathUtil.round(GeodeticUtil.convert(speed, GeodeticUtil.kilometersPerHour, speedUnits), 1);
	}
	
	/**.
	 * Formats the pace and appends the pace units.
	 * 
	 * @param pace in min per Km
	 * @return a string containing the pace and the appropriate units.
	 */
	public String getPaceValue(double pace)
	{
		// No space is inserted between the value and the units, unlike the other formatters.
		return new StringBuffer().append(getPaceValueWithoutUnit(pace)).append(getPaceUnits()).toString();
	}
	
	
	/**.
	 * Retrieves the pace value without units according to the user selections.  
	 * 
	 * @param pace in min per Km
	 * @return a string containing the pace value.
	 */
	public String getPaceValueWithoutUnit(double pace)
	{
		// The cast drops any fraction of the converted pace before formatting.
		return DateTime.getTimeString((long)getPaceInCurrentUnit(pace));
	}
	
	
	/**.
	 * Converts the given pace into the current units.
	 * 
	 * @param pace in min per Km
	 * @return pace in min per km/mi according to the user selection.
	 */
	public double getPaceInCurrentUnit(double pace)
	{
		// Uses the cached unit system without calling init. Minutes per kilometre times 1.609344
		// km per mile gives minutes per mile, so 6 gives 9.656064.
		if(unitSystem.equals("english"))
			return (pace * 1.609344);
		else
			return pace;
	}
	
	/**.
	 * Gets a time as a formatted string.
	 * 
	 * @param time The time to format.
	 * @return Time as a String, in the current units.
	 */
	public String getTimeValue(long time)
	{
		return DateTime.getTimeString(time);
	}
	
	/**.
	 * Converts the race result given into a string, a result word followed by the time difference.
	 * @param raceResult The time difference; negative when behind
	 * @param finalResult - true if the race has ended, false otherwise
	 * @return Race Result as a String, in the appropriate form.
	 */
	public String getRaceValue(int raceResult, boolean finalResult)
	{
		String result = "";
		
		// A result of zero counts as ahead, or as won when final.
		if(raceResult < 0)
		{
			if(finalResult)
				result = ResourceManager.getString("lost");
			else
				result = ResourceManager.getString("behind");
		}
		else
		{
			if(finalResult)
				result = ResourceManager.getString("won");		
			else
				result = ResourceManager.getString("ahead");
		}
		
		// The sign only chooses the word; the time shown is the absolute difference. Math.abs
		// leaves Integer.MIN_VALUE negative.
		raceResult = Math.abs(raceResult);
		
		return new StringBuffer().append(result).append(" ").append(getTimeValue(raceResult)).toString();
	}
	
	/**.
	 * Converts a heading value into a string, such as "WEST"
	 * @param heading, in degrees
	 * @return Heading as a String
	 */
	public String getDirectionValue(int heading)
	{
		return GeodeticUtil.getDirectionString(heading);
	}
}
