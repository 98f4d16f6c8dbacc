/*
 * Moves trips from the old record-store format into the SQLite trip manager.
 * isUpdatedFromVersion_3_X_X detects old data by opening both old stores without creating them.
 * The migration reads each trip-index record, decodes the matching trip-store record through the
 * deserialize chain (trip, then tracks with GPS positions and points of interest with media), and
 * inserts it through migrateTrip. It then deletes the trip's old records, and finally both stores.
 * Progress lives in a static field that callers poll through getUpgradeProgress, while migration
 * writes it.
 */
package com.welvavex.allsport.upgrade;

import android.util.Log;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.RMSTripManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.Util;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class AppUpdateHelper {
    
    /**
     * Progress in units the caller chooses, running from 0 up to the maxProgess given to the
     * migration.
     */
    private static int progress = 0;
    
    public static int getUpgradeProgress() {
    	return progress;
    }
    
    public static void resetUpgradeProgress() {
    	progress = 0;
    }
    
	// This method will determine if the AllSport has been updated from Version 3_X_X
	public static boolean isUpdatedFromVersion_3_X_X() {
		boolean val = true;
		// Opening with false does not create a store, so a missing store throws. Any exception
		// from either open makes the result false, and both stores are closed again at once.
		try {
			SQLiteRecordStore.openRecordStore(RMSTripManager.TRIP_INDEX,
					false).closeRecordStore();
			SQLiteRecordStore.openRecordStore(RMSTripManager.TRIP_STORE,
					false).closeRecordStore();
		} catch (Exception e) {
			val = false;
		}
		return val;
	}
	
    // This method will start (data migration) upgrading from version 3_X_X
    public static void startDataMigrationFromVersion3_X_X(int maxProgess) {
    	progress = 0;
    	ConfigurationManager.useMagneticCompass.set(true);
    	ConfigurationManager.activityAutoStart.set(false);
    	// Configuration changes count as the first 60 percent. With maxProgess 100, progress reads
    	// 60 before any trip is read.
    	progress = maxProgess * 60 / 100;
    	RecordStore tripIndex = null;
    	RecordStore tripStore = null;
    	RecordEnumeration re = null;

    	try {
    		tripIndex =	SQLiteRecordStore.openRecordStore(RMSTripManager.TRIP_INDEX,
    				false);
    		tripStore = SQLiteRecordStore.openRecordStore(RMSTripManager.TRIP_STORE,
    				false);
    		re = tripIndex.enumerateRecords(false);
    		int numOldFormatTrips = tripIndex.getSize();
    		// One Trip first receives the id and timestamp parsed from the index record. The id it
    		// yields is the key into the trip store.
    		Trip trip = new Trip();
    		while (re.hasNextElement()) {
    			int tripIndexId = re.nextRecordId();
    			try {
    				trip.setIdAndTimeStamp(RMSTripManager.getTripIndexRecord(tripIndex, tripIndexId), tripIndexId);
    				int tripId = trip.getId();
    				// The deserializer builds a fresh Trip, so the store id and index id are set
    				// again afterwards. If it returns null, setId throws NullPointerException,
    				// which the catch below logs before moving on.
    				trip = deserializeVersion3XTrip(tripStore.getRecord(tripId), true, false);
    				trip.setId(tripId);
    				trip.setIndexId(tripIndexId);
    				// migrate this trip
    				migrateTrip(trip);
    				// delete this trip's index and store records
    				tripIndex.deleteRecord(tripIndexId);
    				tripStore.deleteRecord(tripId);
    				// remove any cached references to these records
    				RMSTripManager.removeFromCaches(tripIndexId);
    				// Integer arithmetic gives each trip a share of the 30 percent. With
    				// maxProgess 100 and numOldFormatTrips 7 this is 3000/700 = 4, so 28 is added
    				// in all; with 40 it is 3000/4000 = 0.
    				progress += maxProgess * 30 / (numOldFormatTrips * 100);
    			} catch (Exception e) {
    				Log.w("AUM::startUpgrading", "Unable to migrate trip", e);
    				// Resets the reusable Trip so the next index record is not parsed into a
    				// half-filled object.
    				trip = new Trip();
    			}
    		}
    		// Called once after all trips rather than once per trip.
    		Trip.postDeserialization();
    	} catch (Throwable t) {
    		Log.w("AUM::startUpgrading", "Unable to retrieve trip records", t);
    	} finally {

    		if (re != null) {
				re.destroy();
			}
    		
    		// Close failures are ignored so that the second store is still closed.
    		if (tripIndex != null) {
				try {
					tripIndex.closeRecordStore();
				} catch(Throwable t) {
				}
			}
    		
    		if (tripStore != null) {
				try {
					tripStore.closeRecordStore();
				} catch (Throwable t) {
				}
			}
    	}

    	try {
    		// Both stores are deleted even when some trips failed to migrate; those failures are
    		// only logged.
    		SQLiteRecordStore.deleteRecordStore(RMSTripManager.TRIP_STORE);
    	} catch (Exception e) {
    		Log.w("AUM::upgradeFromVersion3_X_X", "Unable to delete trip store", e);
    	}

    	try {
    		SQLiteRecordStore.deleteRecordStore(RMSTripManager.TRIP_INDEX);
    	} catch (Exception e) {
    		Log.w("AUM::upgradeFromVersion3_X_X", "Unable to delete trip index store", e);
    	}
    	
    	// Set to the maximum whether or not any trip migrated, so callers can treat this value as
    	// finished.
    	progress = maxProgess;
    }
    
    
    /**
     * Migrates a trip when it has no server id (-1) or flag 0 is unset; all others are left out of
     * the SQLite store. Ids are reset to -1 on the trip, tracks and points, and the media server
     * id is reset to -1. Dirty flags become Integer.MAX_VALUE, setting bits 0 to 30 so every part
     * counts as changed. A TripManager that is not a SQLiteTripManager makes the cast throw, which
     * the caller logs.
     */
    private static void migrateTrip(Trip trip) { 
    	// don't migrate trips that came from the server that have already been migrated
		if (trip.getServerId() == -1 || !trip.getFlag(0)) {
			// trips are inserted through the SQL trip manager
			SQLiteTripManager sqlTM = (SQLiteTripManager)TripManager.getInstance();
			// migrated trips get the user ID of the current user.
			trip.setServerId(-1);
			trip.setId(-1);
			trip.setServerOwnerId((int)ConfigurationManager.userId.get());
			// set all of the dirty flags
			trip.setDirtyFlags(Integer.MAX_VALUE);
			trip.setFlag(11, true);
			Vector oldFormatTracks = trip.getTracks();
			Enumeration en = oldFormatTracks.elements();
			while (en.hasMoreElements()) {
				Track track = (Track) en.nextElement();
				track.setId(-1);
				track.setServerId(-1);
				track.setDirtyFlags(Integer.MAX_VALUE);
			}
			
			Vector oldFormatPOIs = trip.getPoints();
			en = oldFormatPOIs.elements();
			while (en.hasMoreElements()) {
				PointOfInterest poi = (PointOfInterest) en.nextElement();
				poi.setId(-1);
				poi.setServerId(-1);
				poi.setDirtyFlags(Integer.MAX_VALUE);
				Media media = poi.getMedia();
				if (media != null) {
					media.setServerId(-1);
					media.setDirtyFlags(Integer.MAX_VALUE);
				}
			}
			
			sqlTM.insertTrip(trip);
		}
    }
    
    
 /**
  * Fields are read in a fixed order, each guarded by nextFieldPresent, so the order must match how
  * the records were written. Any Exception is swallowed: the caller gets null if type check 1
  * fails, else a trip filled up to the failing field. OutOfMemoryError is not an Exception and
  * propagates.
  */
 private static Trip deserializeVersion3XTrip(byte[] dataToDeserialize, boolean fromLocal, boolean metadataOnly) throws IOException, OutOfMemoryError {
	    PositionalInputStream pis = new PositionalInputStream(dataToDeserialize);	    
	    ObjectInputStream ois = new ObjectInputStream(pis);
	    Trip trip = null;
	    try {
	        Serialization.verifyType(ois, 1);
	        trip = new Trip();
	        ois.startReadingObject();
	        if (ois.nextFieldPresent()) {
	            trip.setFlags(ois.readInt());
	        }
	        if (ois.nextFieldPresent()) {
	        	trip.setServerId(ois.readInt());
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setTimeStamp(Serialization.deserializeTime(ois.readInt()));
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setName(ois.readUTF());
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setSummary(ois.readUTF());
	        }
	        // 26 is used when the record has no activity field.
	        int activityId = 26;
	        if (ois.nextFieldPresent()) {
	            activityId = ois.readInt();
	        }
	        trip.setActivity(ActivityManager.getActivityById(activityId));
	        if (ois.nextFieldPresent()) {
	            trip.setTotalDistance(Serialization.deserializeDistance(ois.readInt()));
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setMaxSpeed(Serialization.deserializeSpeed(ois.readInt()));
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setTotalTime(ois.readInt());
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setRestingTime(ois.readInt());
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setUnaccountedTime(ois.readInt());
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setElevationGain((int)Serialization.deserializeDistance(ois.readInt()));
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setElevationLoss((int)Serialization.deserializeDistance(ois.readInt()));
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setCalories(ois.readInt());
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setTrailHead(ois.readUTF());
	        }
	        if (ois.nextFieldPresent()) {
	            // Read and thrown away so that the following fields stay in step.
	            ois.readInt();
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setDescription(ois.readUTF());
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setTrailHeadLatitude(Serialization.deserializeCoordinate(ois.readInt()));
	        }
	        if (ois.nextFieldPresent()) {
	            trip.setTrailHeadLongitude(Serialization.deserializeCoordinate(ois.readInt()));
	        }

	        // Local records carry five more fields after the common ones.
	        if (fromLocal) {
	            if (ois.nextFieldPresent()) {
	                trip.setActiveDistance(Serialization.deserializeDistance(ois.readInt()));
	            }
		        if (ois.nextFieldPresent()) {
		            trip.setFlag(5, ois.readBoolean());
		        }
		        if (ois.nextFieldPresent()) {
		            trip.setFlag(4, ois.readBoolean());
		        }
		        if (ois.nextFieldPresent()) {
		            trip.setFlag(6, ois.readBoolean());
		        }
		        if (ois.nextFieldPresent()) {
		            trip.setFlag(7, ois.readBoolean());
		        }
	        }
	        ois.doneReadingObject();

		if (!metadataOnly) {
			boolean doneReading = false;
			// Type 2 starts a track and type 4 a point of interest, and both are consumed here.
			// Unknown types are skipped. Any other known type ends the loop without being
			// consumed, which is also how the nested readers hand control back.
			while (!doneReading) {
				int objectType = ois.peek();
				if (objectType == 2) {
					// discard the type we peeked at, this is the track
					ois.read();
					Track track = deserializeVersion3XTrack(ois, fromLocal);
					trip.addTrack(track);
					// Set on every track, so the last track read becomes the current one.
					trip.setCurrentTrack(track);

				} else if (objectType == 4) {
					// discard the type we peeked at, this is the POI
					ois.read();
					PointOfInterest poi = deserializeVersion3XPoi(ois, fromLocal);
					trip.getPoints().addElement(poi);
				} else if (!Serialization.isKnownType(objectType)) {
					ois.skipObject();
				} else {
					doneReading = true;
				}
				Util.checkForLowMemory();
			}

			// clean up the tracks
			Track.postDeserialization();
			
			// calculate stats
			trip.calculateRelativeStats();
			trip.calculateCalories();
		}

	        // No computed date available, derive from track info.
	        if (!fromLocal) {
	        	trip.deriveActiveDistanceAndTimeFromTracks();
	        }

	        trip.calculateActiveTime();
	        trip.setMetadataOnly(metadataOnly);

	    } catch (Exception e) {
	    }

	    return trip;
	}


    /**
     * Type 3 objects are GPS positions. Each gap between two positions is added to the active,
     * resting or unaccounted totals by the later position's type (1, 2 or 4); any other type adds
     * nothing. These sums are added to any values already read from the header.
     */
    private static Track deserializeVersion3XTrack(ObjectInputStream ois, boolean fromLocal) throws IOException, OutOfMemoryError {
        Track track = new Track();
        ois.startReadingObject();
        if (ois.nextFieldPresent()) {
            track.setName(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            track.setDescription(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            track.setDistance(Serialization.deserializeDistance(ois.readInt()));
        }
        if (ois.nextFieldPresent()) {
            track.setTotalTime(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            track.setCalories(ois.readInt());
        }
        if (fromLocal) {
            if (ois.nextFieldPresent()) {
                track.setRestingTime(ois.readInt());
            }
            if (ois.nextFieldPresent()) {
                track.setUnaccountedTime(ois.readInt());
            }
            if (ois.nextFieldPresent()) {
                track.setActiveDistance(Serialization.deserializeDistance(ois.readInt()));
            }
            if (ois.nextFieldPresent()) {
                track.setPointReductionApplied(ois.readBoolean());
            }
        }
        ois.doneReadingObject();
        
        boolean doneReading = false;
        GpsPosition previousDeserializedGpsPosition = null;
        while (!doneReading) {
            int objectType = ois.peek();
            if (objectType == 3) {
                // discard the type we peeked at, this is the gps position
                ois.read();                
                GpsPosition deserializedGpsPosition = GpsPosition.deserialize(ois, fromLocal);

                track.addPosition(deserializedGpsPosition, true, false);

                // Update the statistics
                if (deserializedGpsPosition != null && previousDeserializedGpsPosition != null) {
                    // System timestamps are in milliseconds and are divided to whole seconds. From
                    // 10000 to 25500 the gap is 15 seconds, since the half second is dropped.
                    long timeDifference = (deserializedGpsPosition.getGpsFixData().getSystemTimestamp() - previousDeserializedGpsPosition.getGpsFixData().getSystemTimestamp()) / 1000L;
                    
                    switch (deserializedGpsPosition.getType()) {
                    case 1:
                        track.setActiveDistance(track.getActiveDistance()
                        		+ GeodeticUtil.getAccurateDistance(previousDeserializedGpsPosition.getGpsFixData(), deserializedGpsPosition.getGpsFixData()));
                        track.setActiveTime(track.getActiveTime() + (int) timeDifference);
                        break;
                    case 2:
                        track.setRestingTime(track.getRestingTime() + (int) timeDifference);
                        break;
                    case 4:
                        track.setUnaccountedTime(track.getUnaccountedTime() + (int) timeDifference);
                        break;
                    }
                }
                
                previousDeserializedGpsPosition = deserializedGpsPosition;
            } else if (!Serialization.isKnownType(objectType)) {
                ois.skipObject();
            } else {
                doneReading = true;
            }
            
            if (20 <= 0) {
                Util.checkForLowMemory();
            }
        }

        track.calculateCalories(false);

        track.calculateActiveTime();
        
        return track;
    }


/**
 * Reads the point's fields, then any number of following type 5 media objects. Each media object
 * replaces the one before, so the last one is kept.
 */
private static PointOfInterest deserializeVersion3XPoi(ObjectInputStream ois, boolean fromLocal) throws IOException {
	PointOfInterest poi = new PointOfInterest();
    ois.startReadingObject();
    if (ois.nextFieldPresent()) {
        poi.setServerId(ois.readInt());
    }
    if (ois.nextFieldPresent()) {
        poi.setTimestamp(Serialization.deserializeTime(ois.readInt()));
    }
    if (ois.nextFieldPresent()) {
        poi.setLatitude(Serialization.deserializeCoordinate(ois.readInt()));
    }
    if (ois.nextFieldPresent()) {
        poi.setLongitude(Serialization.deserializeCoordinate(ois.readInt()));
    }
    if (ois.nextFieldPresent()) {
        poi.setAltitude((int)Serialization.deserializeDistance(ois.readInt()));
    }
    if (ois.nextFieldPresent()) {
        poi.setOrderInTrip(ois.readInt());;
    }
    if (ois.nextFieldPresent()) {
        poi.setName(ois.readUTF());
    }
    if (ois.nextFieldPresent()) {
        poi.setDescription(ois.readUTF());
    }
    // Only logged; whether media is attached depends on the object types that follow.
    boolean hasmedia = false;
    if (ois.nextFieldPresent()) {
        hasmedia = ois.readBoolean();
    }
    Log.i("AUM::deserializeVersion3XPoi", "hasMedia= " + hasmedia);
    ois.doneReadingObject();
    
    boolean doneReading = false;
    while (!doneReading) {
        int objectType = ois.peek();
        Log.i("AUM::deserializeVersion3XPoi", "POI:des() objectType= " + objectType);
        if (objectType == 5) {
            // discard the type we peeked at, this is the media
            ois.read();
            Media media = deserializeVersion3XMedia(ois, fromLocal);
            poi.setMedia(media);
            Log.i("AUM::deserializeVersion3XPoi", "media.fileName=" + media.getFilename() + "media.type=" + media.getType());
        } else if (!Serialization.isKnownType(objectType)) {
            ois.skipObject();
        } else {
            doneReading = true;
        }
    
        Util.checkForLowMemory();
    }

    return poi;
}

/**
 * After the media fields, unknown objects are skipped up to the next known type. That type is
 * peeked but not consumed, so the point-of-interest loop can read it.
 */
private static Media deserializeVersion3XMedia(ObjectInputStream ois, boolean fromLocal) throws IOException {

    Media media = new Media();

    ois.startReadingObject();
            
    if (ois.nextFieldPresent()) {
        media.setServerId(ois.readInt());
    }

    if (ois.nextFieldPresent()) {
        media.setAuthor(ois.readUTF());
    }

    if (ois.nextFieldPresent()) {
        media.setType(ois.readUTF());
    }

    if (ois.nextFieldPresent()) {
        media.setContentType(ois.readUTF());
    }    

    if (ois.nextFieldPresent()) {
        media.setCopyright(ois.readUTF());
    }

    if (ois.nextFieldPresent()) {
        media.setTimestamp(Serialization.deserializeTime(ois.readInt()));
    }
    
    if (ois.nextFieldPresent()) {
        media.setFilename(ois.readUTF());
    }
    
    if (ois.nextFieldPresent()) {
        media.setSize(ois.readInt());
    }
            
    if (ois.nextFieldPresent()) {
        media.setYouTubeMediaID(ois.readUTF());
    } 

    ois.doneReadingObject();

    // skip unknown objects until the next known type
    boolean doneReading = false;
    while (!doneReading) {
        int objectType = ois.peek();
        if (!Serialization.isKnownType(objectType)) {
            ois.skipObject();
        } else {
            doneReading = true;
        }
    }
    
    Util.checkForLowMemory();
    
    return media;
}
}
