package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

/**
 * Thrown when the server rejects the user name or password, or a login leaves no credentials set.
 */
public class InvalidCredentialsException extends WelvavexException {

	public InvalidCredentialsException() {
		super("Invalid credentials");
	}

	public InvalidCredentialsException(String message) {
		super(message);
	}
}
