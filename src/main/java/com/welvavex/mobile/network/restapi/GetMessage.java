/*
 * Requests one private message from Messaging.GetMessage and turns the reply into a
 * PrivateMessage. The constructor fixes the ID and two flags, and getParameters sends them as
 * strings. Given the reply bytes, processData checks the leading type tag and deserializes the
 * message into a field that getPrivateMessage then returns. getPrivateMessage gives null until
 * processData has parsed a reply.
 */
package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class GetMessage extends RestAPIMethod {
	private PrivateMessage privateMessage;
	private int messageID;
	private boolean autoMarkAsRead;
	private boolean filterHtml;

	public GetMessage(RestAPISuccessFailureListener listener,
			int messageID, boolean autoMarkAsRead, boolean filterHtml) {
		super(listener);
		this.messageID = messageID;
		this.autoMarkAsRead = autoMarkAsRead;
		this.filterHtml = filterHtml;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected String getMethodName() {
		return "Messaging.GetMessage";
	}

	@SuppressWarnings("unchecked")
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		params.put("messageID", String.valueOf(messageID));
		
		// Both flags are always sent, as the text "true" or "false", and are never left out.
		if (autoMarkAsRead) {
			params.put("autoMarkAsRead", "true");
		} else {
			params.put("autoMarkAsRead", "false");
		}
		
		if (filterHtml) {
			params.put("filterHtml", "true");
		} else {
			params.put("filterHtml", "false");
		}
		
		return params;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected InputStream getInputStream() {
		return null;
	}

	/**
	 * Null data leaves privateMessage unchanged. On an IOException the field is reset to null
	 * before the exception is rethrown, so callers never see a half-filled message.
	 */
	protected void processData(byte[] data) throws Exception {
		if (data != null) {
			PositionalInputStream pis = null;
			ObjectInputStream ois = null;
			
			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				
				// 7 is the serialized private message type
				Serialization.verifyType(ois, 7);
				privateMessage = new PrivateMessage();
				privateMessage.deserialize(ois);
			} catch (IOException e) {
				// I/O errors are logged here and then passed on to the caller.
				Debug.debugWrite("GM:: IO exception deserializing private message: " + e);
				privateMessage = null;
				throw e;
			} finally {
				// These closes run even on failure. If a stream constructor threw, ois or pis is
				// still null, and the resulting exception is swallowed by the empty catch.
				try {
					ois.close();
				} catch (Exception e) {}
				
				try {
					pis.close();
				} catch (Exception e) {}
			}
		}
	}
	
	public PrivateMessage getPrivateMessage() {
		return privateMessage;
	}
}
