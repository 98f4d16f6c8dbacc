/*
 * Keeps the latest online trip search results and shows them as an Android MatrixCursor with the
 * columns in TRIP_COL_NAMES. searchTripsOnServer starts the inherited findTrips request for the
 * first 25 matches. On success the listener replaces myTrips, rebuilds the cursor and sends an
 * empty message with what 0 to the caller's Handler. On failure, or if starting the request
 * throws, it sends a message whose obj is the exception, so receivers tell the two outcomes apart
 * by obj. getTripSearchCursor and getTripByServerId both read the same current list.
 */
package com.welvavex.outdoors.gpsapp.onlinesearch;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;

import java.util.Iterator;
import java.util.Vector;

public class AndroidTripSearchManager extends TripSearchManager 
{
	/**
	 * Holds the current result list, which storeSearchResults replaces outright. It starts empty,
	 * so a cursor requested before any search has zero rows.
	 */
	Vector<Trip> myTrips = new Vector<Trip> (5); //current trips list
	private MatrixCursor tripSearchCursor;
	
	/**
	 * The order must match the values in addRow inside updateCursor. Android cursor adapters need
	 * the "_id" column.
	 */
	private String TRIP_COL_NAMES [] = { "_id", "server_id", "name",  "total_distance", "total_time" };
	
	public AndroidTripSearchManager() 
	{
		super();
	}


	/**
	 * Builds the cursor only on first use. Later calls return the same instance until a new search
	 * result replaces it, so a caller holding an older cursor keeps seeing the old rows.
	 */
	public Cursor getTripSearchCursor( ) 
	{
		if(tripSearchCursor==null)
		{
			updateCursor();
		}
			return tripSearchCursor;
	}
	

	/**
	 * Scans linearly and returns the first trip whose server id matches, or null when none does or
	 * the list is empty.
	 */
	public Trip getTripByServerId( int tripServerId )
	{
		Trip retVal = null;
		for( Iterator myIter = myTrips.iterator(); myIter.hasNext(); )
		{
			Trip tempTrip =  (Trip)myIter.next();
			if(tempTrip.getServerId()==tripServerId )
			{
				retVal = tempTrip;
				break;
			}
		}
		
		return retVal;
	}
	

	/**
	 * Each call makes a fresh cursor rather than updating the old one. _id is a 1-based position,
	 * so three trips get the ids 1, 2 and 3 whatever their server ids are.
	 */
	private void updateCursor() 
	{
		tripSearchCursor = new MatrixCursor( TRIP_COL_NAMES, myTrips.size() );
		int i = 1;
		for( Iterator myIter = myTrips.iterator(); myIter.hasNext(); )
		{
			Trip trip =  (Trip)myIter.next();
			Debug.debugWrite("updateCursor index:" + i + " serverId:" + trip.getServerId() + " name:" + trip.getName() + " dist:" + trip.getTotalDistance() + " time:" + trip.getTotalTime());
			tripSearchCursor.addRow( new Object[] {i,
					trip.getServerId(),
					trip.getName(),
					new Double(trip.getTotalDistance()),
					new Integer(trip.getTotalTime()) } );
			i++;
		}
	}


	public void searchTripsOnServer(final Handler handler,
									String searchString,
									Activity[] activityTypes, 
									String minDistance, 
									String maxDistance, 
									String minDuration, 
									String maxDuration,
									String minDifficulty, 
									String maxDifficulty, 
									String maxDistanceFromMe,
									String currentLat,
									String currentLong )
	{
		RestAPISuccessFailureListener successFailureListener = new RestAPISuccessFailureListener()
		{

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) 
			{
				Message msg = new Message();
				msg.obj = e;
				handler.sendMessage(msg);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) 
			{
				FindTrips findTrips = (FindTrips)method;
				// Results are stored before the handler is told, so a receiver that calls
				// getTripSearchCursor on message 0 sees the new rows.
				storeSearchResults( findTrips.getResults() );
				handler.sendEmptyMessage(0);
			}
		};
		try
		{
			// The last two arguments are startIndex 0 and indexCount 25, so only the first page of
			// up to 25 trips is requested.
			findTrips(successFailureListener,
					searchString,
					activityTypes,
					minDistance,
					maxDistance,
					minDuration,
					maxDuration,
					minDifficulty,
					maxDifficulty,
					maxDistanceFromMe,
					currentLat,
					currentLong,
					0, 25);
		} catch (Exception e) {
			e.printStackTrace();
			// A synchronous throw is reported the same way as an asynchronous failure: a message
			// carrying the exception in obj.
			Message msg = new Message();
			msg.obj = e;
			handler.sendMessage(msg);
		}
	}
	
	private void storeSearchResults( Vector results )
	{
		// Adopts the returned raw Vector as is; each element must be a Trip, or the cast in
		// updateCursor fails.
		myTrips = results;
		updateCursor();
	}
}
