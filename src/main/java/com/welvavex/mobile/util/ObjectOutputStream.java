package com.welvavex.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * ObjectOutputStream
 * Description: This class is used for creating byte arrays representing objects
 * 
 */
public class ObjectOutputStream extends ByteArrayOutputStream {

	/**
	 * the index at which the 4 byte size of the described object is stored
	 */
	private int objectSizeIndex;
	
	/**
	 * the total size of the object described
	 */
	private int objectSize;
	
	/**
	 * the first index from which the described object payload starts;
	 * this is the same as the objectSizeIndex + the size of the objectSize (this value is stored
	 * as the first 4 bytes after the object ID in the object header).
	 */
	private int previousBufferSize;

	/**
	 * the beginning index for storing the int value of the flags for which data fields make up this object
	 */
	private int flagsIndex;
	
	/**
	 * the flag object to keep track of which fields are used/unused for the object
	 */
	private Flags flags = new Flags();
	
	/**
	 * Starts a new object value.  Each object type has an ID which is the first byte, subsequent 
	 * bytes are the data that define this object.  This writes the object ID and reserves space
	 * for the object size and the flags.
	 * 
	 * @param objectID an ID that identifies the object type being saved (data, telemetry, etc. is a type 
	 * of object)
	 * 
	 * @throws IOException if writing to the stream fails
	 */
	public void startObject(byte objectID) throws IOException {
		//write the object type ID
		write(objectID);
		flags = new Flags();
		
		//the next 4 bytes are what must be written to from the endObject operation.  They will
		//be overwritten with the size of the object after the object has been 
		//processed and its flags and data streams have been properly filled.
		objectSizeIndex = count;
		// Four zero bytes as a placeholder. endObject overwrites them with the size.
		write(new byte[4]);
		// The size counts from here, so it includes the 4 flag bytes as well as the payload.
		previousBufferSize = count;
		
		//after the 5th byte, create another 4 byte slot to add the flags for determining which data 
		//fields are present.  The flags value is stored in these next 4 bytes by endObject.
		flagsIndex = count;
		// Placeholder for the flags, filled in by endObject.
		write(new byte[4]);
	}
	
	/**
	 * Ends a new object value started earlier.  This computes the size of the object from the
	 * current buffer position and writes it into the reserved size bytes, then writes the
	 * current flags value into the reserved flag bytes.
	 */
	public void endObject() {
		//last operation, when the size of the object is known
		objectSize = count - previousBufferSize;
		// For example, 10 payload bytes give a size of 14, which is the 4 flag bytes plus the
		// payload.
		byte data[] = intToBytes(objectSize);
		for(int i = 0; i < data.length; i++){
			// Writes straight into buf, so count does not change. Only one object can be open at a
			// time, because a second startObject overwrites these saved indexes.
			buf[objectSizeIndex+i] = data[i];
		}
		
		//last operation, add all previous fields
		//call needs to be made after all fields have been added
		data = intToBytes(flags.getIntegerValue());
		for(int i = 0; i < data.length; i++){
			buf[flagsIndex+i] = data[i];
		}
	}
	
	/**
	 * Calls addField(boolean) with true as the default value
	 */
	public void addField(){
		addField(true);
	}
	
	/**
	 * Marks the next data field as present or absent by setting the next flag
	 * 
	 * @see Flags#setNextFlag()
	 * @see Flags#resetFlagIndex()
	 * 
	 * @param b true if the next data field is present, false if it is absent
	 */
	public void addField(boolean b){
		// Fields must be marked in order. Each call takes the next of the 31 flag bits, and calls
		// beyond the 31st are dropped.
		flags.setNextFlag(b);
	}
	
	/**
	 * Converts an int to a byte array
	 * 
	 * @param n the int to be converted to a byte array
	 * 
	 * @return the conveted byte[]
	 */
	private static byte[] intToBytes(int n){
        // Big-endian order, most significant byte first, which matches DataInputStream.readInt.
        // For example, 14 becomes 00 00 00 0E.
        return new byte[] {
        		(byte)((n & 0xFF000000) >>> 24),
                (byte)((n & 0x00FF0000) >>> 16),
                (byte)((n & 0x0000FF00) >>> 8), 
                (byte)(n & 0x000000FF)
          };
}
}
