/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.tileprovider;

/**
 * Callback giving a Cloudmade token; the project only names the type.
 */
public interface IOpenStreetMapTileProviderCloudmadeTokenCallback {
}
