package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * WeatherForecast
 * 
 * This Class represents a WeatherForecast class.
 */
public class WeatherForecast

{
	/** Temperature for this forecast */
	double high, low;
	/** Condition Id */
	int conditionID;
	/** Day of the week for which forecast is provided */
	int dayOfWeekID;
	/** Status of sunrise */
	int sunrise;
	/** status of sun set */
	int sunset;
	/** Phase of moon */
	int moonPhaseID;

	/*.
	 * This function gets the condition ID
	 * 
	 * @return condition ID
	 */
	public int getConditionID() {
		return conditionID;
	}
	
	
	/*.
	 * This function sets the condition ID
	 * 
	 * @param conditionID the ID of the condition to which the current condition will be set
	 */
	public void setConditionID(int conditionID) {
		this.conditionID = conditionID;
	}
	
	
	/*.
	 * This function gets the day of the week ID
	 * 
	 * @return day of the week ID
	 */
	public int getDayOfWeekID() {
		return dayOfWeekID;
	}
	
	
	/*.
	 * This function sets the day of the week ID
	 * 
	 * @param dayOfWeekID the ID of the day of the week to which the current day of the week will be set
	 */
	public void setDayOfWeekID(int dayOfWeekID) {
		this.dayOfWeekID = dayOfWeekID;
	}
	
	
	/*.
	 * This function gets the high
	 * 
	 * @return high
	 */
	public double getHigh() {
		return high;
	}
	
	
	/*.
	 * This function sets the high
	 * 
	 * @param high to which the current high will be set
	 */
	public void setHigh(double high) {
		this.high = high;
	}
	
	
	/*.
	 * This function gets the low
	 * 
	 * @return low
	 */
	public double getLow() {
		return low;
	}
	
	
	/*.
	 * This function sets the low
	 * 
	 * @param low to which the current low will be set 
	 */
	public void setLow(double low) {
		this.low = low;
	}
	
	
	/*.
	 * This function gets the moon phase ID
	 * 
	 * @return moon phase ID
	 */
	public int getMoonPhaseID() {
		return moonPhaseID;
	}
	
	
	/*.
	 * This function sets the moon phase ID
	 * 
	 * @param moonPhaseID the ID to which the moon phase ID will be set 
	 */
	public void setMoonPhaseID(int moonPhaseID) {
		this.moonPhaseID = moonPhaseID;
	}
	
	
	/*.
	 * This function gets sunrise
	 * 
	 * @return sunrise
	 */
	public int getSunrise() {
		return sunrise;
	}
	
	
	/*.
	 * This function sets sunrise
	 * 
	 * @param sunrise to which the current sunrise will be set
	 */
	public void setSunrise(int sunrise) {
		this.sunrise = sunrise;
	}
	
	
	/*.
	 * This function gets sunset
	 * 
	 * @return sunset
	 */
	public int getSunset() {
		return sunset;
	}
	
	
	/*.
	 * This function sets sunset
	 * 
	 * @param sunset to which the current sunset will be set
	 */
	public void setSunset(int sunset) {
		this.sunset = sunset;
	}
	
	/**
	 * This function deserializes the stream of data passed into it.
	 * 
	 * @param ois The stream of data.
	 * 
	 * @throws IOException.
	 */
	public void deserialize(ObjectInputStream ois) throws IOException
	{
		// Fields are read in a fixed order: low before high, then condition, day, sunrise, sunset
		// and moon phase. Reordering breaks the stream format. Absent fields keep their current
		// value, which is 0 on a new object.
		ois.startReadingObject();
		
		if (ois.nextFieldPresent())
		{
			setLow(ois.readDouble());
		}
		
		if (ois.nextFieldPresent())
		{
			setHigh(ois.readDouble());
		}
		
		if (ois.nextFieldPresent())
		{
			setConditionID(ois.readInt());
		}
		
		if (ois.nextFieldPresent())
		{
			setDayOfWeekID(ois.readInt());
		}
		
		if (ois.nextFieldPresent())
		{
			setSunrise(ois.readInt());
		}
		
		if (ois.nextFieldPresent())
		{
			setSunset(ois.readInt());
		}
		
		if (ois.nextFieldPresent())
		{
			setMoonPhaseID(ois.readInt());
		}
		
		ois.doneReadingObject();
	}
	
	/**.
	 * This function deserializes a list of forecasts from the data passed into it.
	 * 
	 * @param data The serialized data.
	 * @return The forecasts read, or null if data is null.
	 */
	public static Vector deserializeWeatherForecast(byte[] data)
	{
		Vector forecasts = null;
		
		if (data != null)
		{
			int objectType;
			PositionalInputStream pis = null;
			ObjectInputStream ois = null;
			
			try 
			{
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
					
				// Created before parsing, so non-null data always yields a non-null Vector, empty
				// if nothing parses.
				forecasts = new Vector();

				boolean done = false;
				while (!done)
				{
					// peek looks at the next type marker without consuming it.
					objectType = ois.peek();
					
					switch (objectType)
					{
					// Type 13 marks a forecast. read() consumes the marker before deserialize
					// reads the body.
					case 13:
						{
							try
							{
								ois.read();
								WeatherForecast current = new WeatherForecast();
								current.deserialize(ois);
								forecasts.addElement(current);
							}
							catch (IOException e) 
							{
								// A forecast that fails to parse is logged and not added. The loop
								// carries on from the current stream position.
								Debug.debugWrite("PM:: IO exception deserializing forecast: " + e);	
							}
						}
						break;
					// -1 from peek ends the loop.
					case -1:
						done = true;
						break;
					default:
						// Any other object type is skipped whole so the following forecasts can
						// still be read.
						ois.skipObject();
					}
				}
				
			} 
			catch (IOException e) 
			{
				// An error outside a single forecast stops parsing, but the forecasts read so far
				// are still returned.
				Debug.debugWrite("PM:: IO exception deserializing forecast list: " + e);	
			}
			finally
			{
				// Separate catches ensure one close failure cannot skip the other.
				try{ois.close();}
				catch(Exception inner){}
				try{pis.close();}
				catch(Exception inner){}
			}
		}
		return forecasts;
	}
}
