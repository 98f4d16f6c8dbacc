/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm;

/**
 * Gives a map library access to its strings and images. The project only passes it around.
 */
public interface ResourceProxy {
}
