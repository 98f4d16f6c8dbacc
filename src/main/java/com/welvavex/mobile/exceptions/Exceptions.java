package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

/**
 * Maps the exception type that the server sends (the simple name of the exception class, such
 * as "ExpiredAuthTokenException") to the exception the application handles.
 */
public class Exceptions {

	/**
	 * Creates the exception for a type sent by the server
	 * 
	 * @param type the exception type sent by the server
	 * @param message the message sent by the server
	 * @return the matching exception, or a WelvavexException for any other type
	 */
	public static WelvavexException getExceptionType(String type, String message) {
		if ("ExpiredAuthTokenException".equals(type)) {
			return new ExpiredAuthTokenException(message);
		} else if ("InvalidAuthTokenException".equals(type)) {
			return new InvalidAuthTokenException(message);
		} else if ("InvalidCredentialsException".equals(type)) {
			return new InvalidCredentialsException(message);
		}
		return new WelvavexException(message);
	}
}
