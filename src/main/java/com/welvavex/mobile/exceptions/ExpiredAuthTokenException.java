package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

/**
 * Thrown when the server rejects an auth token that has expired; a new token is requested.
 */
public class ExpiredAuthTokenException extends WelvavexException {

	public ExpiredAuthTokenException(String message) {
		super(message);
	}
}
