package com.welvavex.mobile.network;

/**
 * Receives the end of a network request, whether it succeeded, failed or was cancelled.
 */
public interface NetworkIOListener {

	/**
	 * Called once the request is over; its status, output and exception tell how it ended.
	 * 
	 * @param caller the request that completed
	 */
	void OnComplete(NetworkRequest caller);
}
