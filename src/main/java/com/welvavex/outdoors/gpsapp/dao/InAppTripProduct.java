/*
 * Describes an in-app product that carries a trip count and, optionally, a trip, along with string
 * constants that name sort orders and product kinds. deserialize first reads the product's own
 * small object. It then reads the objects that follow in the stream, filling the inherited product
 * fields and the trip. It stops at an object type that it leaves in the stream for the caller.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * Class to provide interface to the Trip In App product detail.
 */
public class InAppTripProduct extends InAppProduct {
    
    public static final String SORT_MOST_RECENT = "MostRecent";
    public static final String SORT_MOST_POPULAR = "MostPopular";
    public static final String SORT_RECENT_POPULAR = "RecentMostPopular";
    
    public static final String APPLICATION_FEATURE = "ApplicationFeature";
    public static final String PREMIUM_TRIP_PACK = "PremiumTripPack";
    public static final String PREMIUM_TRIP = "PremiumTrip";

    public static final String BACKPACKER_MAGAZINE_PREMIUM_TRIP = "BackpackerMagazinePremiumTrip";
    public static final String BACKPACKER_MAGAZINE_FEATURED_TRIP_PACK = "BackpackerMagazineFeaturedTripPack";
    public static final String BACKPACKER_MAGAZINE_TRIP_PACK = "BackpackerMagazineTripPack";
    
    private int tripCount;
    private Trip trip;
    
    public int getTripCount() {
        return tripCount;
    }
    public void setTripCount(int tripCount) {
        this.tripCount = tripCount;
    }
    public Trip getTrip() {
        return trip;
    }
    public void setTrip(Trip trip) {
        this.trip = trip;
    }
    public static InAppTripProduct deserialize(ObjectInputStream ois) throws IOException {
        InAppTripProduct result = new InAppTripProduct();
        
        ois.startReadingObject();
        if (ois.nextFieldPresent()) {
            result.setTripCount(ois.readInt());
        }
        ois.doneReadingObject();
        
        // keepGoing becomes true only for a type that Serialization.isKnownType accepts and that
        // is neither 17 nor 1. That object is peeked but not read, so the caller's next read
        // starts at it. Unknown types are skipped whole, and a second trip object replaces the
        // first one.
        boolean keepGoing = false;
        
        // 17: in-app product, 1: trip
        while (keepGoing == false) {
            int objectType = ois.peek();
            if (objectType == 17) {
                ois.read();
                InAppProduct.deserialize(ois, result);
            } else if (objectType == 1) {
                ois.read();
                result.setTrip(Trip.deserialize(ois, false, false));
            } else if (Serialization.isKnownType(objectType)) {
                keepGoing = true; 
            } else {
                ois.skipObject();
            }
        }
        
        return result;
    }
    

}
