package com.welvavex.mobile.media;

/**
 * Thrown when a clip can't be played or recorded.
 */
public class MediaException extends Exception {

	public MediaException(String message) {
		super(message);
	}
}
