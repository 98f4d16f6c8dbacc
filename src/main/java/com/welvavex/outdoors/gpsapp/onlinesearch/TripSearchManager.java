/*
 * Offers three ways to search for trips on the server: by free-text criteria, near one point, or
 * within a rectangle given by two corners. Each method wraps its arguments in the matching REST
 * request object and calls execute. Results and failures then reach the caller only through the
 * listener it passed in. startIndex and indexCount page through the results. Any exception thrown
 * by execute propagates unchanged to the caller.
 */
package com.welvavex.outdoors.gpsapp.onlinesearch;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.org.bouncycastle.crypto.CryptoException;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;
import com.welvavex.outdoors.gpsapp.restapi.FindTripsInArea;
import com.welvavex.outdoors.gpsapp.restapi.FindTripsNearPoint;

import java.io.IOException;

public class TripSearchManager {

	
	/**
	 * Searches around a single coordinate, returning up to indexCount trips starting at
	 * startIndex.
	 */
	public void findTripsNearPoint( RestAPISuccessFailureListener successFailureListener, GeodeticCoordinate location,
			int startIndex, int indexCount ) throws WelvavexNetworkException, IOException, CryptoException, InvalidCredentialsException, WelvavexException
	{
		FindTripsNearPoint fTrips = new FindTripsNearPoint( successFailureListener,
				location,
				startIndex,
				indexCount);
		fTrips.execute();
	}

	/**
	 * All range and location criteria are passed through as strings, without parsing or checking.
	 * Note that the FindTrips constructor takes startIndex and indexCount before activityTypes,
	 * unlike the order of this method's own parameters.
	 */
	public void findTrips( RestAPISuccessFailureListener successFailureListener,
			String searchString,
			Activity[] activityTypes, String minDistance, String maxDistance, String minDuration, String maxDuration,
			String minDifficulty, String maxDifficulty, String maxDistanceFromMe, String currentLat, String currentLong, 
			int startIndex, int indexCount ) throws WelvavexNetworkException, IOException, CryptoException, InvalidCredentialsException, WelvavexException
	{
		FindTrips fTrips = new FindTrips( successFailureListener,
				searchString,
				startIndex,
				indexCount,
				activityTypes,
				minDistance,
				maxDistance,
				minDuration,
				maxDuration,
				minDifficulty,
				maxDifficulty,
				maxDistanceFromMe,
				currentLat,
				currentLong);
		fTrips.execute();
	}

	/**
	 * Searches within the box whose top-left and bottom-right corners are given, with the same
	 * paging as the other searches.
	 */
	public void findTripsInArea( RestAPISuccessFailureListener successFailureListener, GeodeticCoordinate topLeftLatLong, GeodeticCoordinate botRightLatLong,
			int startIndex, int indexCount ) throws WelvavexNetworkException, IOException, CryptoException, InvalidCredentialsException, WelvavexException
	{
		FindTripsInArea fTrips = new FindTripsInArea( successFailureListener, topLeftLatLong,  botRightLatLong, startIndex, indexCount ); 
		fTrips.execute();
	} 
}
