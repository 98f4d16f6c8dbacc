package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * CurrentWeather
 * 
 * The weather now at a location. Temperatures are metric, like WeatherForecast's.
 */
public class CurrentWeather
{
	/** Condition Id, -1 while unknown */
	int conditionID = -1;
	/** Dew point */
	double dewPoint;
	/** Heat index */
	double heatIndex;
	/** Relative humidity */
	double humidity;
	/** Temperature */
	double temperature;
	/** Wind chill */
	double windChill;
	/** Wind direction, such as "NW" */
	String windDirection;
	/** Wind speed */
	double windSpeed;

	public int getConditionID() {
		return conditionID;
	}

	public double getDewPoint() {
		return dewPoint;
	}

	public double getHeatIndex() {
		return heatIndex;
	}

	public double getHumidity() {
		return humidity;
	}

	public double getTemperature() {
		return temperature;
	}

	public double getWindChill() {
		return windChill;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public double getWindSpeed() {
		return windSpeed;
	}

	/**
	 * This function deserializes the stream of data passed into it, an object of type 12 whose
	 * type byte is already consumed. Fields are read in a fixed order: condition, dew point, heat
	 * index, humidity, temperature, wind chill, wind direction, wind speed. Absent fields keep
	 * their current value.
	 * 
	 * @param ois The stream of data.
	 * 
	 * @throws IOException.
	 */
	public void deserialize(ObjectInputStream ois) throws IOException
	{
		ois.startReadingObject();
		
		if (ois.nextFieldPresent())
		{
			conditionID = ois.readInt();
		}
		
		if (ois.nextFieldPresent())
		{
			dewPoint = ois.readDouble();
		}
		
		if (ois.nextFieldPresent())
		{
			heatIndex = ois.readDouble();
		}
		
		if (ois.nextFieldPresent())
		{
			humidity = ois.readDouble();
		}
		
		if (ois.nextFieldPresent())
		{
			temperature = ois.readDouble();
		}
		
		if (ois.nextFieldPresent())
		{
			windChill = ois.readDouble();
		}
		
		if (ois.nextFieldPresent())
		{
			windDirection = ois.readUTF();
		}
		
		if (ois.nextFieldPresent())
		{
			windSpeed = ois.readDouble();
		}
		
		ois.doneReadingObject();
	}
}
