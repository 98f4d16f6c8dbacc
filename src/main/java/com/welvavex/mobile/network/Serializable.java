package com.welvavex.mobile.network;

import java.io.IOException;

/**
 * An object that can be written as bytes in the format ObjectOutputStream produces.
 */
public interface Serializable {

	/**
	 * Writes this object (and the objects that follow it, such as its children) to bytes
	 * 
	 * @param flag the meaning is up to the implementation (for instance whether the bytes are
	 * for local storage or for the server)
	 * 
	 * @return the serialized bytes
	 * 
	 * @throws IOException if writing fails
	 */
	byte[] serialize(boolean flag) throws IOException;
}
