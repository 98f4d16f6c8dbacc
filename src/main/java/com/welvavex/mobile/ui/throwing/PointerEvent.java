package com.welvavex.mobile.ui.throwing;

/**
 * A pointer position and the time it was recorded, kept by the {@link Thrower} to measure the
 * speed of a drag.
 */
public class PointerEvent {

	public int x;
	public int y;
	private long timestamp;

	public PointerEvent(int x, int y, long timestamp) {
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
	}

	/**
	 * @return the time in milliseconds when the event happened
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
