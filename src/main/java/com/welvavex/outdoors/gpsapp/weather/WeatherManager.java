package com.welvavex.outdoors.gpsapp.weather;

/**
 * Base of the platform's weather manager, which fetches the current weather, the forecast and
 * the place name for the user's location.
 */
public abstract class WeatherManager
{
}
