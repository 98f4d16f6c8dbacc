/*
 * Builds a Messaging.DeleteSentMessage request for one message ID, with an auth token and no
 * encryption. The ID goes in as a decimal string parameter, no body is sent, and processData drops
 * any reply data.
 */
package com.welvavex.mobile.network.restapi;

import java.io.InputStream;
import java.util.Hashtable;

public class DeleteSentMessage extends RestAPIMethod {
	private int messageID;
	
	public DeleteSentMessage(RestAPISuccessFailureListener listener, int messageID) {
		super(listener);
		this.messageID = messageID;	
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected String getMethodName() {
		return "Messaging.DeleteSentMessage";
	}

	@SuppressWarnings("unchecked")
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		params.put("messageID", String.valueOf(messageID));
		return params;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected InputStream getInputStream() {
		return null;
	}

	/**
	 * The body is empty, so the reply bytes have no effect on this object.
	 */
	protected void processData(byte[] data) throws Exception {
		
	}

}
