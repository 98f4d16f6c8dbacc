package com.welvavex.mobile.network;

/**
 * Thrown when a network request cannot open, send, receive or times out.
 */
public class NetworkFailureException extends Exception {

	public NetworkFailureException(String message) {
		super(message);
	}
}
