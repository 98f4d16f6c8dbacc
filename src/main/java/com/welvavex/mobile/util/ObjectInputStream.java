package com.welvavex.mobile.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * 
 * ObjectInputStream
 * Description: This class reads the objects that ObjectOutputStream writes. Each object is a type
 * byte, a 4 byte size (counting the flags and the payload), 4 bytes of flags telling which fields
 * are present, then the present fields in DataOutputStream encoding. The caller consumes the type
 * byte, calls startReadingObject, asks nextFieldPresent before each field and reads the present
 * ones, then calls doneReadingObject to move to the next object.
 * 
 */
public class ObjectInputStream extends DataInputStream {

	/**
	 * the stream the bytes come from; its position is moved when an object is done or skipped
	 */
	private PositionalInputStream source;

	/**
	 * the position right after the end of the object being read
	 */
	private int objectEnd;

	/**
	 * the presence flags of the object being read
	 */
	private Flags flags = new Flags();

	/**
	 * Creates a reader of the objects held in the given stream
	 * 
	 * @param source the stream to read from
	 */
	public ObjectInputStream(PositionalInputStream source) {
		super(source);
		this.source = source;
	}

	/**
	 * Returns the next byte without consuming it
	 * 
	 * @return the next byte (0-255), or -1 at the end of the stream
	 * 
	 * @throws IOException if the stream cannot be read
	 */
	public int peek() throws IOException {
		int position = source.getPosition();
		int next = source.read();
		source.setPosition(position);
		return next;
	}

	/**
	 * Starts reading an object whose type byte has already been read: reads its size and its
	 * flags.
	 * 
	 * @throws IOException if the stream ends before the object header
	 */
	public void startReadingObject() throws IOException {
		int size = readInt();
		// the size is counted from the first flag byte
		objectEnd = source.getPosition() + size;
		flags = new Flags(readInt());
	}

	/**
	 * Tells whether the next field of the object being read is present
	 * 
	 * @see Flags#getNextFlag()
	 * 
	 * @return true if the next field is present and must be read, false if it is absent
	 */
	public boolean nextFieldPresent() {
		return flags.getNextFlag();
	}

	/**
	 * Ends reading the current object: moves to its end, past any field that was not read.
	 */
	public void doneReadingObject() {
		source.setPosition(objectEnd);
	}

	/**
	 * Skips a whole object: its type byte, its header and its fields.
	 * 
	 * @throws IOException if the stream ends before the object header
	 */
	public void skipObject() throws IOException {
		if (read() == -1) {
			throw new EOFException();
		}
		int size = readInt();
		source.setPosition(source.getPosition() + size);
	}
}
