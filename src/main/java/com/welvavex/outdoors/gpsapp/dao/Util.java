package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.config.ConfigurationManager;

/**
 * Helpers for the data objects.
 */
public class Util {

	/** free memory, in bytes, below which memory is reclaimed */
	private static final long LOW_MEMORY = 200000;

	private Util() {
	}

	/**
	 * On devices with the low memory workaround, asks for a garbage collection when free memory
	 * runs low while large objects are read.
	 */
	public static void checkForLowMemory() {
		if (ConfigurationManager.Bugs.lowMemory.get()
				&& Runtime.getRuntime().freeMemory() <= LOW_MEMORY) {
			System.gc();
		}
	}
}
