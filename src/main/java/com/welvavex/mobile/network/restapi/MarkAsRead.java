/*
 * Builds a Messaging.MarkAsRead request for one message ID, sent as a decimal string and requiring
 * an auth token but no encryption. No body is sent, and processData ignores any reply data.
 */
package com.welvavex.mobile.network.restapi;

import java.io.InputStream;
import java.util.Hashtable;

public class MarkAsRead extends RestAPIMethod {
	private int messageID;

	public MarkAsRead(RestAPISuccessFailureListener listener,
			int messageID) {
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
		return "Messaging.MarkAsRead";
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

	protected void processData(byte[] data) throws Exception {
		
	}

}
