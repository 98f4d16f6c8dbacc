/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.tileprovider;

/**
 * Thrown when a tile bitmap can't be decoded for lack of memory.
 */
public class BitmapOutOfMemoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public BitmapOutOfMemoryException() {
		super();
	}
}
