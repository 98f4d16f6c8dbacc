package com.welvavex.mobile.network;

import java.util.TimerTask;

/**
 * Timer task that a NetworkRequest schedules at each stage. When it fires, the request decides
 * whether the stage timed out or made progress and must be watched again.
 */
public class TimeoutWatchdog extends TimerTask {

	private NetworkRequest request;
	private int requestStatus;
	private int totalBytes;
	private int millis;

	/**
	 * @param request the request to watch
	 * @param requestStatus the status the request had when the watchdog was scheduled
	 * @param totalBytes the bytes the request had moved when the watchdog was scheduled
	 * @param millis the delay the watchdog was scheduled with
	 */
	public TimeoutWatchdog(NetworkRequest request, int requestStatus, int totalBytes, int millis) {
		this.request = request;
		this.requestStatus = requestStatus;
		this.totalBytes = totalBytes;
		this.millis = millis;
	}

	public void run() {
		request.processTimeout(requestStatus, totalBytes, millis);
	}
}
