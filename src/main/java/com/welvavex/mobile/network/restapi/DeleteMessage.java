/*
 * Builds a request for the remote method Messaging.DeleteMessage for one message ID, with an auth
 * token and no encryption. The ID is the only parameter, no body or input stream is supplied, and
 * processData discards any reply bytes.
 */
package com.welvavex.mobile.network.restapi;

import java.io.InputStream;
import java.util.Hashtable;

public class DeleteMessage extends RestAPIMethod {
	private int messageID;

	public DeleteMessage(RestAPISuccessFailureListener listener,
			int messageID) {
		super(listener);
		this.messageID = messageID;
	}
	
	public int getMessageID() {
		return messageID;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected String getMethodName() {
		return "Messaging.DeleteMessage";
	}

	@SuppressWarnings("unchecked")
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		// The int ID is sent as its decimal text, so ID 42 goes out as "42".
		params.put("messageID", String.valueOf(messageID));
		return params;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected InputStream getInputStream() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {
		
	}

}
