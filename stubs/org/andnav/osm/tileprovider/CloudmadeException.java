/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.tileprovider;

/**
 * Thrown when a tile URL needing a Cloudmade token can't be built.
 */
public class CloudmadeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloudmadeException(final String message) {
		super(message);
	}
}
