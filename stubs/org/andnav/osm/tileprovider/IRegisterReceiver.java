/*
 * Stand-in for the old andnav map library (org.andnav.osm), which can't be had: only the
 * members this project calls, written from its callers.
 */
package org.andnav.osm.tileprovider;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers broadcast receivers for the tile providers, usually through a Context.
 */
public interface IRegisterReceiver {

	Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter);

	void unregisterReceiver(BroadcastReceiver receiver);
}
