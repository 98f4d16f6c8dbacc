package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

/**
 * Thrown when the server does not accept an auth token; a new token is requested.
 */
public class InvalidAuthTokenException extends WelvavexException {

	public InvalidAuthTokenException(String message) {
		super(message);
	}
}
