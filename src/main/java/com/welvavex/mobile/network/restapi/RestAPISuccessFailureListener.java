package com.welvavex.mobile.network.restapi;

/**
 * Receives the outcome of a REST API method call.
 */
public interface RestAPISuccessFailureListener {

	/**
	 * Called when the server answered and the method processed the answer
	 * 
	 * @param method the method that succeeded
	 */
	void onRestAPIMethodCallSuccess(RestAPIMethod method);

	/**
	 * Called when the call could not be made, the server sent an exception or the answer could
	 * not be processed
	 * 
	 * @param method the method that failed
	 * @param e the cause of the failure
	 */
	void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e);
}
