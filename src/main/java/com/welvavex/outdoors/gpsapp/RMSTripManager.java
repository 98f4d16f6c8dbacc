package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;

import java.util.Hashtable;

/**
 * Reads the record stores that older versions kept trips in: the index store holds one
 * "tripRecordId|timestamp" record per trip (Trip.getIdAndTimeStamp), the trip store the
 * serialized trips. Index records read are cached by index record id until removed.
 */
public class RMSTripManager {

    /** name of the trip index record store */
    public static final String TRIP_INDEX = "GPSAPP_TRIP_INDEX";

    /** name of the trip data record store */
    public static final String TRIP_STORE = "GPSAPP_TRIP_STORE";

    private static Hashtable indexCache = new Hashtable();

    private RMSTripManager() {
    }

    /**
     * Returns the index record with the given id as a string.
     *
     * @param tripIndex the opened index store
     * @param tripIndexId the index record id
     * @return the record, "tripRecordId|timestamp" (or only a timestamp in the oldest layout)
     * @throws RecordStoreException if the record can't be read
     */
    public static String getTripIndexRecord(RecordStore tripIndex, int tripIndexId) throws RecordStoreException {
        Integer key = new Integer(tripIndexId);
        String record = (String) indexCache.get(key);
        if (record == null) {
            record = new String(tripIndex.getRecord(tripIndexId));
            indexCache.put(key, record);
        }
        return record;
    }

    /**
     * Forgets the cached index record, once its records have been deleted.
     *
     * @param tripIndexId the index record id
     */
    public static void removeFromCaches(int tripIndexId) {
        indexCache.remove(new Integer(tripIndexId));
    }
}
