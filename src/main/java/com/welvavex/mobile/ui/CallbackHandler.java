package com.welvavex.mobile.ui;

/**
 * Receives the result of an asynchronous operation.
 */
public interface CallbackHandler {

	/**
	 * @param data the result, or null when there is none
	 * @param label a message or label that goes with the result, for instance an error text
	 * @return true if the callback was handled
	 */
	boolean callbackAction(Object data, String label);
}
