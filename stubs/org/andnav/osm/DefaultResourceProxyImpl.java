/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm;

import android.content.Context;

/**
 * Resource proxy over an application context.
 */
public class DefaultResourceProxyImpl implements ResourceProxy {

	private final Context context;

	public DefaultResourceProxyImpl(final Context context) {
		this.context = context;
	}
}
