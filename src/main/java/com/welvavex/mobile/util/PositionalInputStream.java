package com.welvavex.mobile.util;

import java.io.ByteArrayInputStream;

/**
 * 
 * PositionalInputStream
 * Description: An input stream over a byte array whose read position can be queried and set.
 * ObjectInputStream uses it to look ahead at the next object type and to jump to the end of an
 * object.
 * 
 */
public class PositionalInputStream extends ByteArrayInputStream {

	/**
	 * Creates a stream that reads the given bytes from the first one on
	 * 
	 * @param data the bytes to read
	 */
	public PositionalInputStream(byte[] data) {
		super(data);
	}

	/**
	 * Returns the index of the next byte to be read
	 * 
	 * @return the current read position
	 */
	public int getPosition() {
		return pos;
	}

	/**
	 * Moves the read position. A position past the end leaves the stream at its end.
	 * 
	 * @param position the index of the next byte to be read
	 */
	public void setPosition(int position) {
		pos = Math.max(0, Math.min(position, count));
	}
}
