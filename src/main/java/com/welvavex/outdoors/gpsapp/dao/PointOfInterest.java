/*
 * Models a point of interest as a geodetic coordinate with a type and subtype, a local and a
 * server id, delete state, an optional Media, and one dirty bit per field. The setters that take a
 * dirty argument mark local edits; the plain setters are used by merge and deserialize so that
 * server values stay clean. serialize and merge walk the dirty bits in index order through
 * getNextFlag and rewind with resetFlagIndex in a finally block, so the order of their calls must
 * match the FLAG_DIRTY_ indices. deserialize reads fields in the order serialize writes them, then
 * attaches any media object that follows in the stream.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * PointOfInterest covers waypoints, BloodTrail points and TrailHeads.
 * Type - waypoint/poi, BloodTrail(2)
 * Subtype - waypoint, (BloodTrail types, TrailHead Type)
 */
public class PointOfInterest extends GeodeticCoordinate implements Serializable {

	/**
	 * Marks the id, serverId, orderInTrip and subType fields as unset; setToDelete compares
	 * serverId against the same value -1.
	 */
	public static final int UNINITIALIZED = -1;

	public static final int TYPE_WAYPOINT = 1;
	public static final int TYPE_BLOODTRAIL = 2;

	public static final int BLOODTRAIL_SHOT = 1;
	public static final int BLOODTRAIL_HIT = 2;
	public static final int BLOODTRAIL_KILL = 3;
	public static final int BLOODTRAIL_TRACE = 4;
	public static final int BLOODTRAIL_MOD = 5;
	public static final int BLOODTRAIL_HEAVY = 6;

	public static final int TRAIL_HEAD_SUBTYPE = 7;

	/**
	 * Indexed by subtype: 0 is the unknown fallback, 1 to 6 match the BLOODTRAIL_ constants and 7
	 * matches TRAIL_HEAD_SUBTYPE. These strings are what serialize writes and what setSubTypeEnum
	 * parses back.
	 */
	public static final String[] poiTypes = {
		"Unknown",			//<- unknown sub type
		"BloodTrailShot",
		"BloodTrailHit",
		"BloodTrailKill",
		"BloodTrailTrace",
		"BloodTrailModerate",
		"BloodTrailHeavy",
		"TrailHead",		// type 1, sub-type 'trailhead'
	};

	/**
	 * Bit indices into dirty_flags, in the same order serialize and merge consume them; inserting
	 * or reordering one breaks both walks.
	 */
	public static final int FLAG_DIRTY_TIMESTAMP = 0;
	public static final int FLAG_DIRTY_LAT = 1;
	public static final int FLAG_DIRTY_LONG = 2;
	public static final int FLAG_DIRTY_ALT = 3;
	public static final int FLAG_DIRTY_ORDER = 4;
	public static final int FLAG_DIRTY_NAME = 5;
	public static final int FLAG_DIRTY_DESCRIPTION = 6;
	public static final int FLAG_DIRTY_MEDIA = 7;
	public static final int FLAG_DIRTY_TYPE = 8;


	private int id = UNINITIALIZED;
	/**
	 * Only values above zero are written by serialize, so -1 and 0 both go out as an absent field.
	 */
	private int serverId = UNINITIALIZED;
	private int orderInTrip = UNINITIALIZED;
	private int type = TYPE_WAYPOINT;
	private int subType = UNINITIALIZED;

	private boolean toDelete = false;
	private boolean deletedOnWeb = false;

	/**
	 * Holds one bit per FLAG_DIRTY_ index plus the cursor used by getNextFlag; it is replaced
	 * outright by setDirtyFlags.
	 */
	private Flags dirty_flags;
	private long timestamp;
	private String name;
	private String description;

	private Media media;

	public PointOfInterest() {
		super();
		dirty_flags = new Flags();
	}

	public PointOfInterest(double lat, double lng, int alt) {
		super(lat, lng, alt);

		// a POI created from location data has all its values dirty:
		// use a bitmask which sets all flags to '1'
		dirty_flags = new Flags(Integer.MAX_VALUE);
	}

	/**
	 * A POI whose serverId is still -1 has nothing on the server, so deleting it counts as already
	 * deleted on the web. The delete state is passed down to the media.
	 */
	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
		if (toDelete && serverId == -1) {
			this.deletedOnWeb = true;
		}
		
		if (media != null) {
			media.setToDelete(toDelete);
		}
	}

	public boolean isToDelete() {
		return toDelete;
	}

	public boolean isDeletedOnWeb() {
		return deletedOnWeb;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Unlike the one-argument overload, this also sets or clears the name's dirty bit.
	 */
	public void setName(String name, boolean dirty) {
		this.name = name;
		dirty_flags.setFlag(FLAG_DIRTY_NAME, dirty);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDescription(String description, boolean dirty) {
		this.description = description;
		dirty_flags.setFlag(FLAG_DIRTY_DESCRIPTION, dirty);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTimestamp(long timestamp, boolean dirty) {
		setTimestamp(timestamp);
		dirty_flags.setFlag(FLAG_DIRTY_TIMESTAMP, dirty);
	}

		/**
		 * Writes the inherited field directly and records the edit in the latitude bit.
		 */
		public void setLatitude(double latitude, boolean dirty) {
			        this.latitude = latitude;
			        dirty_flags.setFlag(FLAG_DIRTY_LAT, dirty);
				}

	    public void setLongitude(double longitude, boolean dirty) {
			        this.longitude = longitude;
			        dirty_flags.setFlag(FLAG_DIRTY_LONG, dirty); 
				}

    public void setAltitude(int altitude, boolean dirty) {
		        this.altitude = altitude;
		        dirty_flags.setFlag(FLAG_DIRTY_ALT, dirty); 
				}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public boolean getDirtyFlag(final int flag) {
		return dirty_flags.getFlag(flag);
	}

	public void setDirtyFlag(final int flag, final boolean status) {
		dirty_flags.setFlag(flag, status);
	}

	/**
	 * Replaces the whole Flags object with the given bitmask; passing 0 marks every field clean.
	 */
	public void setDirtyFlags(int flags) {
		dirty_flags = new Flags(flags);
	}

	public int getDirtyFlags() {
		return dirty_flags.getIntegerValue();
	}

	public void setOrderInTrip(int poiOrderInTrip) {
		orderInTrip = poiOrderInTrip;
	}

	public void setOrderInTrip(int poiOrderInTrip, boolean dirty) {
		orderInTrip = poiOrderInTrip;
		dirty_flags.setFlag(FLAG_DIRTY_ORDER, dirty);
	}

	public int getOrderInTrip() {
		return orderInTrip;
	}

	/**
	 * After a successful upload no field is pending. A POI whose deletion was just sent becomes
	 * deletedOnWeb, and its toDelete request is cleared.
	 */
	public void onUploadComplete() {
		this.setDirtyFlags(0);
		this.deletedOnWeb = this.toDelete;
		this.toDelete = false;
		if (this.media != null) {
			this.media.onUploadComplete();
		}
	}

	/**
	 * Unlike onUploadComplete, this leaves toDelete and deletedOnWeb as they are.
	 */
	public void onDownloadComplete() {
		this.setDirtyFlags(0);
		if (this.media != null) {
			this.media.onDownloadComplete();
		}
	}

	// takes the server's values for every field that isn't dirty locally
	public void merge(PointOfInterest fromServer) {
		// Each getNextFlag call reads the bit at the next index, starting from timestamp. Example:
		// with only bit 5 (name) set, the server's timestamp, latitude, longitude, altitude and
		// description are taken and the local name is kept. The media and type bits are never read
		// here.
		Debug.debugWrite("POI:: merging local version with server version sid "+ serverId);
		try {
			if (!dirty_flags.getNextFlag()) {
				setTimestamp(fromServer.getTimestamp());
			}
			if (!dirty_flags.getNextFlag()) {
				setLatitude(fromServer.getLatitude());
			}
			if (!dirty_flags.getNextFlag()) {
				setLongitude(fromServer.getLongitude());
			}
			if (!dirty_flags.getNextFlag()) {
				setAltitude(fromServer.getAltitude());
			}
			// order in trip is not merged
			dirty_flags.getNextFlag();
			if (!dirty_flags.getNextFlag()) {
				setName(fromServer.getName());
			}
			if (!dirty_flags.getNextFlag()) {
				setDescription(fromServer.getDescription());
			}

			if (media != null && fromServer.getMedia() != null) {
				media.merge(fromServer.getMedia());
			} 
		} finally {
			// Rewinds the cursor even if a setter or media merge throws, so the next walk starts
			// at bit 0.
			dirty_flags.resetFlagIndex();
		}
	}


	/**
	 * Returns an empty array when the POI is going to the server with no dirty bit set and no
	 * pending delete. The local form always writes every available field.
	 */
	@Override
	public byte[] serialize(boolean toLocal) throws IOException {
		// don't serialize when there's nothing to save; always serialize for
		// the local case
		Debug.debugWrite("POI" + id + "-"+ serverId+".serialize > dirtyflags = " + getDirtyFlags());
		Debug.debugWrite("POI" + id + "-"+ serverId+".serialize > toDelete = " + toDelete);
		byte data[];

		boolean writeFields = (getDirtyFlags() != 0) || toLocal || toDelete;
		if (writeFields) {
			ObjectOutputStream oos = new ObjectOutputStream();
			DataOutputStream dos = new DataOutputStream(oos);

			try {
				oos.startObject((byte) 4);
				// A deleted POI is sent to the server as its negated id, for example 42 becomes
				// -42. The local form keeps the positive id.
				if (serverId > 0) {

					// a negative server id marks the POI as deleted
					int sentServerId = serverId;
					if (toDelete && !toLocal) {
						sentServerId = -serverId;
					}
					Debug.debugWrite("Poi.serialize > serverId=" + sentServerId);
					oos.addField();
					dos.writeInt(sentServerId);
				} else {
					oos.addField(false);
				}
				// In the remote form, a field is present only when its bit is set and the POI is
				// not being deleted, so a delete sends just the negated server id. Each field
				// still writes a presence marker, which keeps field positions fixed for the
				// reader.
				writeFields = toLocal
						|| (dirty_flags.getNextFlag() && !toDelete);
				if (writeFields) {
					Debug.debugWrite("Poi.serialize > timestamp=" + timestamp);
					oos.addField();
					dos.writeInt(Serialization
							.serializeTime(timestamp));
				} else {
					oos.addField(false);
				}
				writeFields = toLocal
						|| (dirty_flags.getNextFlag() && !toDelete);
				if (writeFields) {
					Debug.debugWrite("Poi.serialize > latitude=" + latitude);
					oos.addField();
					dos.writeInt(Serialization.serializeCoordinate(latitude));
				} else {
					oos.addField(false);
				}
				writeFields = toLocal
						|| (dirty_flags.getNextFlag() && !toDelete);
				if (writeFields) {
					Debug.debugWrite("Poi.serialize > longitude=" + longitude);
					oos.addField();
					dos.writeInt(Serialization.serializeCoordinate(longitude));
				} else {
					oos.addField(false);
				}

				writeFields = toLocal
						|| (dirty_flags.getNextFlag() && !toDelete);
				if (writeFields) {
					Debug.debugWrite("Poi.serialize > altitude=" + altitude);
					oos.addField();
					dos.writeInt(Serialization.serializeDistance(altitude));
				} else {
					oos.addField(false);
				}

				writeFields = toLocal
						|| (dirty_flags.getNextFlag() && !toDelete);
				if (writeFields) {
					Debug.debugWrite("Poi.serialize > orderInTrip="
							+ orderInTrip);
					oos.addField();
					dos.writeInt(orderInTrip);
				} else {
					oos.addField(false);
				}

				writeFields = toLocal
						|| (dirty_flags.getNextFlag() && !toDelete);

				// A null name is written as absent even in the local form, and its dirty bit has
				// still been consumed.
				if (writeFields && name != null) {
					Debug.debugWrite("Poi.serialize > name=" + name);
					oos.addField();
					dos.writeUTF(name);
				} else {
					oos.addField(false);
				}

				writeFields = toLocal
						|| (dirty_flags.getNextFlag() && !toDelete);
				if (writeFields && description != null) {
					Debug.debugWrite("Poi.serialize > description="
							+ description);
					oos.addField();
					dos.writeUTF(description);
				} else {
					oos.addField(false);
				}

				writeFields = toLocal
						|| (dirty_flags.getNextFlag() && !toDelete);

				// Writes only whether media exists; the media bytes follow after endObject.
				if (writeFields) {
					Debug.debugWrite("Poi.serialize > hasmedia="
							+ (media != null));
					oos.addField();
					dos.writeBoolean(media != null);
				} else {
					oos.addField(false);
				}

				// the local id is written only for a remote update of a POI that
				// is not being deleted
				if (id != UNINITIALIZED && !toDelete && !toLocal && getDirtyFlags() != 0) {
					// Writes the local id so the server-bound message carries it; no dirty bit is
					// consumed here.
					Debug.debugWrite("Poi.serialize > id=" + id);
					oos.addField();
					dos.writeInt(id);
				} else {
					oos.addField(false);
				}
                
				// This is the ninth getNextFlag call, so it reads bit 8, FLAG_DIRTY_TYPE.
				writeFields = toLocal
						|| (dirty_flags.getNextFlag() && !toDelete);

				if (writeFields) {
					Debug.debugWrite("Poi.serialize > pointOfInterestType="
							+ this.getPointOfInterestType());
					oos.addField();
                    dos.writeUTF(getPointOfInterestType());
				} else {
					oos.addField(false);
				}

				oos.endObject();

				// Media goes into the same stream right after the POI object, where deserialize
				// looks for it.
				if (media != null && !toDelete) {
					dos.write(media.serialize(toLocal));
				}
			} finally {
				// Rewinds the flag cursor for the next serialize or merge, and closes the streams
				// before the buffer is read below.
				dirty_flags.resetFlagIndex();
				dos.close();
				oos.close();
			}

			data = oos.toByteArray();

		} else {
			// no changes to serialize, return a 0 array
			data = new byte[0];
		}

		return data;
	}

	/*
	 * Reads a POI and any media objects that follow it in the stream.
	 */
	public static PointOfInterest deserialize(final ObjectInputStream ois, boolean fromLocal) throws IOException {
		// Uses only plain setters, so the dirty bits are not set from the stream.
		PointOfInterest poi = new PointOfInterest();
		ois.startReadingObject();
		
		// A negative server id from a delete message is stored unchanged.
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
			// The distance is cast back to int, dropping any fractional part.
			poi.setAltitude((int) Serialization.deserializeDistance(ois.readInt()));
		}
		
		if (ois.nextFieldPresent()) {
			poi.setOrderInTrip(ois.readInt());
		}
		if (ois.nextFieldPresent()) {
			poi.setName(ois.readUTF());
		}
		if (ois.nextFieldPresent()) {
			poi.setDescription(ois.readUTF());
		}
		
		// has-media flag, not needed here
		if (ois.nextFieldPresent()) {
			// Consumed only to keep the stream aligned with the next field.
			ois.readBoolean();
		}
		
		if (ois.nextFieldPresent()) {
			poi.setId(ois.readInt());
		}

        if(ois.nextFieldPresent()) {
	        final String subTypeString = ois.readUTF();
            // Sets both type and subtype from the stored name.
            poi.setSubTypeEnum(subTypeString);
        }

        ois.doneReadingObject();
        boolean middle_of_object = false;

        // Reads the objects that follow. Type 5 is read as Media, and a later one replaces an
        // earlier one. Types Serialization does not recognise are skipped. The first other known
        // type stops the loop and is left unread for the caller.
        while(!(middle_of_object)) {
            int objectType = ois.peek();
            Debug.debugWrite("POI:des() objectType="+objectType);
            if (objectType == 5) {
                ois.read();
                Media media = Media.deserialize(ois, fromLocal);
                poi.media = media;
                Debug.debugWrite("media.fileName="+media.getFilename()+"media.type="+media.getType());
            }
            else if(!Serialization.isKnownType(objectType)) {
                ois.skipObject();
            } else {
                middle_of_object = true;
            }
            Util.checkForLowMemory();
        }
        return poi;
	}


	@Override
	public String toString(){
		String info = "POI:";
		return (info + 
				", " + this.getName() + 
				", " + this.getDescription() +
				", " + this.getLatitude() +
				", " + this.getLongitude() +
				", " + this.getTimestamp()
		);

	}

	public void setMedia(final Media media) {
		this.media = media;
	}

	public Media getMedia() {
		return media;
	}

	/**
	 * A zero latitude or a zero longitude alone counts as having no location, so a point exactly
	 * on the equator returns false.
	 */
	public boolean hasLocation() {
		return this.getLatitude() != 0 && this.getLongitude() != 0;
	}

	/**
	 * For a waypoint this returns "TrailHead" when the subtype is 7 and "Unknown" otherwise. Any
	 * other type indexes the table by subtype, so -1 or 8 falls back to "Unknown" through the
	 * caught exception.
	 */
	public String getPointOfInterestType() {
        String poiString = poiTypes[0]; //default unknown
        if(getType() == TYPE_WAYPOINT) {
        	if(getSubType() == TRAIL_HEAD_SUBTYPE) {
        		poiString = poiTypes[TRAIL_HEAD_SUBTYPE];
        	}
        } else { //type == TYPE_BLOODTRAIL
	        try {
	            poiString = poiTypes[getSubType()];
	        } catch (IndexOutOfBoundsException e) {
	             // keep the unknown default
	        }
        }
		return poiString;
	}

	/**
	 * Sets type and sub type from one of the poiTypes names.
	 *
	 * @param pointOfInterestType
	 */
	private void setSubTypeEnum(String pointOfInterestType) {
		// "Unknown" gives a waypoint with no subtype and "TrailHead" gives a waypoint with subtype
		// 7. Any other string makes the POI a blood trail, and a string matching no entry leaves
		// the subtype as it was.
		if(poiTypes[0].equals(pointOfInterestType)) {
			setType(PointOfInterest.TYPE_WAYPOINT);
			setSubType(UNINITIALIZED);
		} else if(poiTypes[TRAIL_HEAD_SUBTYPE].equals(pointOfInterestType)) {
			setType(PointOfInterest.TYPE_WAYPOINT);
			setSubType(TRAIL_HEAD_SUBTYPE);
		} else {
			setType(PointOfInterest.TYPE_BLOODTRAIL);
			if(poiTypes[BLOODTRAIL_SHOT].equals(pointOfInterestType)) {
				setSubType(BLOODTRAIL_SHOT);
			} else if(poiTypes[BLOODTRAIL_HIT].equals(pointOfInterestType)) {
				setSubType(BLOODTRAIL_HIT);
			} else if(poiTypes[BLOODTRAIL_KILL].equals(pointOfInterestType)) {
				setSubType(BLOODTRAIL_KILL);
			} else if(poiTypes[BLOODTRAIL_TRACE].equals(pointOfInterestType)) {
				setSubType(BLOODTRAIL_TRACE);
			} else if(poiTypes[BLOODTRAIL_MOD].equals(pointOfInterestType)) {
				setSubType(BLOODTRAIL_MOD);
			} else if(poiTypes[BLOODTRAIL_HEAVY].equals(pointOfInterestType)) {
				setSubType(BLOODTRAIL_HEAVY);
			}

		}
	}
}
