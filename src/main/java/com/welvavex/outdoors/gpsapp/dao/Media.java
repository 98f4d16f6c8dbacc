package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This POJO is replicated with a server DAO
 */
public class Media implements Serializable {

	/**
	 * This constant value describes an uninitialized state of a field.
	 */
	public static final int UNINITIALIZED = -1;
	private static final int FLAG_DIRTY_AUTHOR = 0;
	private static final int FLAG_DIRTY_TYPE = 1;
	private static final int FLAG_DIRTY_CONTENT_TYPE = 2;
	private static final int FLAG_DIRTY_COPYRIGHT = 3;
	private static final int FLAG_DIRTY_TIMESTAMP = 4;
	private static final int FLAG_DIRTY_FILENAME = 5;
	private static final int FLAG_DIRTY_SIZE = 6;
	public static final String TOUT_MEDIA_STORE = "TOUT_MEDIA_STORE";

	/**
	 * These are resource strings. getMediaContent compares against TYPE_PHOTO with equals, so
	 * stored type values must match what ResourceManager returns.
	 */
	public static final String TYPE_PHOTO = ResourceManager.getString("photo");
	public static final String TYPE_VIDEO = ResourceManager.getString("video");
	public static final String TYPE_AUDIO = ResourceManager.getString("audio");

	// Sizes
	public static final String IMAGE_SIZE_640x480 = "Size640x480";
	public static final String IMAGE_SIZE_265x180 = "Size265x180";
	public static final String IMAGE_SIZE_120x120 = "Size120x120";
	public static final String IMAGE_SIZE_100x80 = "Size100x80";
	public static final String IMAGE_SIZE_97x97 = "Size97x97";
	public static final String IMAGE_SIZE_69x54 = "Size69x54";
	public static final String IMAGE_SIZE_48x48 = "Size48x48";
	public static final String IMAGE_SIZE_32x32 = "Size32x32";
	
	public static final String FROM_TRIP_MANAGER = "tmanager";

	private String type;

	private String author;

	private String contentType;

	private String copyright;

	private long timestamp;

	private int serverId = -1;

	private String filename;
	
	private int size;
	
	private int poi_id = -1;
	public String youTubeMediaID;
	
	private boolean toDelete;

	// Dirty flags
	private Flags dirty_flags;

	public Media() {
		dirty_flags = new Flags();
	}

	public Media(String type) {
		this.type = type;
		dirty_flags = new Flags();
	}

	public Media(String filename, String type) {
		this.type = type;
		this.filename = filename;
		// Every flag is set, so media created from a file is written in full by the next serialize
		// call.
		dirty_flags = new Flags(Integer.MAX_VALUE);
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
	}
	
	/**
	 * Get Media id from server as appropriate
	 * 
	 * @return The Media id from server
	 */
	public int getServerId() {
		return this.serverId;
	}
    
	public void setServerId(int server_id) {
		this.serverId = server_id;
	}

	public String getAuthor() {
		return this.author;
	}

	/**
	 * @param name
	 *            The author name
	 */
	public void setAuthor(String name) {
		this.author = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCopyright() {
		return copyright;
	}

	/**
	 * @param copyright
	 *            the copyright to set
	 */
	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setPoiId(int poi_id) {
		this.poi_id = poi_id;
	}
	
	public byte[] getMediaContent() {
		if (filename != null) {
			try {
				// A filename containing this marker means the content comes from TripManager,
				// looked up by poi_id and not by name.
				if (filename.indexOf(FROM_TRIP_MANAGER) != -1) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					InputStream is = TripManager.getInstance().getMedia(poi_id);
					try {
						int len;
						while ((len = is.read(buf, 0, buf.length)) != -1) {
							bos.write(buf, 0, len);
						}
					} finally {
						is.close();
					}
					return bos.toByteArray();
				} else if (ConfigurationManager.isAndroid.get()) {
					return Application.getPlatformProvider().getFile(filename);
				} else if (ConfigurationManager.isBlackberry.get() && type.equals(TYPE_PHOTO)) {
					// Custom blackberry file protocol (bb only) to access/display photo.
					return Application.getPlatformProvider().getFile("file://" + filename);
				} else {
					// The filename holds the record id in the media record store
					RecordStore rs = Application.getPlatformProvider().openRecordStore(TOUT_MEDIA_STORE, false);
					try {
						// In this branch the filename is a record id. A non-numeric name ends in the
						// NumberFormatException catch and returns null.
						int recId = Integer.parseInt(filename);
						return rs.getRecord(recId);
					} finally {
						rs.closeRecordStore();
					}
				}
			} catch (IOException e) {
			} catch (RecordStoreException e) {
			} catch (NumberFormatException nm) {
			}
		}
		// Null covers a null filename and every read failure.
		return null;
	}

	
	public InputStream getInputStream() {
		if (filename != null) {
			try {
				if (filename.indexOf(FROM_TRIP_MANAGER) != -1) {
					return TripManager.getInstance().getMedia(poi_id);
				} else {
					return Application.getPlatformProvider().getFileAsInputStream(filename);
				}
			} catch (IOException e) {
			}
		}		
		return null;
	}
	
	/**
	 * Return the status of a dirty flag
	 * 
	 * @param flagID
	 * @return The state of the flag
	 */
	public boolean getDirtyFlag(int flagID) {
		return dirty_flags.getFlag(flagID);
	}

	/**
	 * Set the status of a dirty flag
	 * 
	 * @param flagID
	 * @param state
	 *            The state of the flag
	 */
	public void setDirtyFlag(int flagID, boolean state) {
		dirty_flags.setFlag(flagID, state);
	}

	/**
	 * 
	 * Bulk set all dirty flags
	 * 
	 * @param flags
	 */
	public void setDirtyFlags(int flags) {
		// This replaces the whole flag set with the given bits. Passing 0 marks every field clean.
		dirty_flags = new Flags(flags);
	}

	/**
	 * 
	 * @return the integer value of dirty flags
	 */
	public int getDirtyFlags() {
		return dirty_flags.getIntegerValue();
	}

	/**
	 * This method is meant to be called by who ever handles synchronisation, to
	 * perform any necessary clean up after upload. In this case it resets the
	 * dirtyflags and the delete mark of the media.
	 */
	public void onUploadComplete() {
		// Reset dirty flags
		setDirtyFlags(0);
		// Clears the pending delete, so the next serialize skips this object unless flags are set
		// again or saveAll is used.
		toDelete = false;
	}

	/**
	 * This method is meant to be called after the media has been downloaded
	 * from the server. It resets the dirty flags of the media.
	 */
	public void onDownloadComplete() {
		// Reset dirty flags
		setDirtyFlags(0);
	}

	/**
	 * This method is used to merge a local version of the media that has
	 * unsynchronized changes with the version that has been downloaded from
	 * the server. If there was a change on the server
	 * and another on the device, decide what to keep. The unsynchronized
	 * information on the device takes priority.
	 * Warning: This function does not preserve the dirty flags of the objects. You need
	 * to preserve and restore any saved dirty flags separately.
	 */
	public void merge(Media fromServer) {
		// Device version has priority, so we keep that one (most fields).
		// But any fields that weren't modified on the device, can be updated
		// with the server version.
		Debug.debugWrite("Media:: merging local version with server version sid " + serverId);
		try {
			Media local = this;
			Media remote = fromServer;
			if (!local.dirty_flags.getNextFlag()) {local.setAuthor(remote.getAuthor());}
			// Type and content type are not merged
			local.dirty_flags.getNextFlag();
			local.dirty_flags.getNextFlag();
			if (!local.dirty_flags.getNextFlag()) {local.setCopyright(remote.getCopyright());}
			if (!local.dirty_flags.getNextFlag()) {local.setTimestamp(remote.getTimestamp());}
			// Filename is not merged
			local.dirty_flags.getNextFlag();
		} finally {
			// Reset the dirty flag iterator so it is ready for the next invocation
			dirty_flags.resetFlagIndex();
		}
	}

	/**
	 * Serialize the Media object. Check if the object needs to be serialized at
	 * all - if not, skip the entire object.
	 */
	@Override
	public byte[] serialize(boolean saveAll) throws IOException {
		// Check if the object needs to be included at all
		Debug.debugWrite("Media sid" + serverId + ".serialize > dirtyflags = " + getDirtyFlags());
		// An empty array tells the caller to leave this object out entirely. That happens when
		// nothing is dirty, saveAll is off and no delete is pending.
		boolean includeObject = ((getDirtyFlags() != 0) || saveAll || toDelete); 
		if (!includeObject) {
			// Don't serialize this object.
			return new byte[0];
		}

		// Serialize
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);
		try {
			// Write the byte to signify start of object
			oos.startObject((byte) 5);

			// Now write the values to the DataOutputStream
            
			// Id (value will be UNINITIALIZED if not set)
			if (serverId > 0) {
				int idToWrite = serverId;
				if (toDelete && !saveAll) {
					// A negative id on the wire marks a deletion. Only the written value is
					// negated; the field itself keeps the positive id.
					idToWrite = -serverId;
				}
				Debug.debugWrite("Media.serialize > serverId=" + idToWrite);
				oos.addField();
				dos.writeInt(idToWrite);
			} else {
				oos.addField(false); // Not present
			}

			// Each block below must call getNextFlag exactly once and in field order. With saveAll
			// the call is short-circuited, but every field is written anyway. For a deletion, all
			// fields except the id are written as absent.
			if (saveAll || (dirty_flags.getNextFlag() && !toDelete)) {
				if (author != null) {
					Debug.debugWrite("Media.serialize > author=" + author);
					oos.addField();
					dos.writeUTF(author);
				} else {
					oos.addField(false); // Not present
				}
			} else {
				oos.addField(false); // Not present
			}
			
			//save the type flag 
			if (saveAll || (dirty_flags.getNextFlag() && !toDelete)) {
				Debug.debugWrite("Media.serialize > type=" + type);
				oos.addField();
				// Type has no null check, so it must be set whenever this field is written.
				dos.writeUTF(type);
			} else {
				oos.addField(false); // Not present
			}
			
			if (saveAll || (dirty_flags.getNextFlag() && !toDelete)) {
				if (contentType != null) {
					Debug.debugWrite("Media.serialize > contentType=" + contentType);
					oos.addField();
					dos.writeUTF(contentType);
				} else {
					oos.addField(false); // Not present
				}
			} else {
				oos.addField(false); // Not present
			}
			
			if (saveAll || (dirty_flags.getNextFlag() && !toDelete)) {
				if (copyright != null) {
					Debug.debugWrite("Media.serialize > copyright=" + copyright);
					oos.addField();
					dos.writeUTF(copyright);
				} else {
					oos.addField(false); // Not present
				}
			} else {
				oos.addField(false); // Not present
			}
			
			if (saveAll || (dirty_flags.getNextFlag() && !toDelete)) {
				Debug.debugWrite("Media.serialize > timestamp=" + timestamp);
				oos.addField();
				// The timestamp is sent as the int from Serialization.serializeTime and not as the
				// raw long.
				dos.writeInt(Serialization.serializeTime(timestamp));
			} else {
				oos.addField(false); // Not present
			}
			if (saveAll || (dirty_flags.getNextFlag() && !toDelete)) {
				if (filename != null) {
					Debug.debugWrite("Media.serialize > filename=" + filename);
					oos.addField();
					dos.writeUTF(filename);
				} else {
					oos.addField(false); // Not present
				}
			} else {
				oos.addField(false); // Not present
			}
			
			if (saveAll || (dirty_flags.getNextFlag() && !toDelete)) {
				Debug.debugWrite("Media.serialize > size=" + size);
				oos.addField();
				dos.writeInt(size);
			} else {
				oos.addField(false); // Not present
			}
			// The YouTube id and its presence marker are written only in saveAll mode. Otherwise
			// the object ends after the size field.
			if (saveAll) {
				oos.addField(youTubeMediaID != null);
				if (youTubeMediaID != null) {
					dos.writeUTF(youTubeMediaID);
				}
			}

			// Now write the byte to signify end of object
			oos.endObject();

		} finally {
			// Reset the dirty flag iterator so it is ready for the next invocation
			dirty_flags.resetFlagIndex();
			// Runs even if writing fails, so the flag iterator is reset for the next call.
			dos.close();
			oos.close();
		}

		return oos.toByteArray();
	}

	/**
	 * Deserialize a Media object
	 */
	public static Media deserialize(ObjectInputStream ois, boolean includeObject) throws IOException {
		Media media = new Media();

		boolean doneReading = false;
		
		// Now begin reading data from DataInputStream
		// Check object level fields

		ois.startReadingObject();

		// Id 
		if (ois.nextFieldPresent()) {
			int id = ois.readInt();
			media.setServerId(id);
		}

		// Author
		if (ois.nextFieldPresent()) {
			media.setAuthor(ois.readUTF());
		}

		// Type 
		if (ois.nextFieldPresent()) {
			// Assigned directly, matching the other fields, because deserialize does not track
			// dirty flags.
			media.type = ois.readUTF();
		}

		// Content type 
		if (ois.nextFieldPresent()) {
			media.setContentType(ois.readUTF());
		}

		// Copyright
		if (ois.nextFieldPresent()) {
			media.setCopyright(ois.readUTF());
		}

		// Timestamp
		if (ois.nextFieldPresent()) {
			media.setTimestamp(Serialization.deserializeTime(ois.readInt()));
		}

		// Filename
		if (ois.nextFieldPresent()) {
			// On Android the filename is kept only when includeObject is true.
			String fileName = ois.readUTF();
			if (includeObject || !ConfigurationManager.isAndroid.get()) {
				media.setFilename(fileName);
			}
		}
		
		// Size
		if (ois.nextFieldPresent()) {
			media.setSize(ois.readInt());
		}
		
		// Read in the same position serialize writes the YouTube id in saveAll mode.
		if (ois.nextFieldPresent()) {
			media.setYouTubeMediaID(ois.readUTF());
		}

		ois.doneReadingObject();

		// Move data stream to next object
		while (!doneReading) {
			// This reads the next type byte without consuming it. Unknown objects are skipped
			// until a known type is found, which leaves the stream positioned at that object.
			int potentialObject = ois.peek();

			// Try and deserialise the object we have retrieved
			if (Serialization.isKnownType(potentialObject)) {
				// The system knows about this object, so enter
				// normal mode to read it. Will exit when no more supported
				// media objects present
				doneReading = true;
			} else {
				// The system does not know about the object, so attempt
				// to read past its header and subobjects to the next object
				ois.skipObject();
			}
		}

		Util.checkForLowMemory();
		
		return media;
	}

	public String getYouTubeMediaID() {
		return youTubeMediaID;
	}

	public void setYouTubeMediaID(String ytubeMediaID) {
		this.youTubeMediaID = ytubeMediaID;
	}	
}
