package com.welvavex.mobile.network;

import com.welvavex.mobile.ui.resources.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A network request over HTTP. Platforms supply the connection; this class reads the server's
 * answer for an exception: the server signals one with a status other than 200 and the header
 * X-WelvavexException, its body holding the exception type and message as two UTF strings.
 */
public abstract class HttpNetworkRequest extends NetworkRequest {

	/** the response header that marks a body carrying a server exception */
	private static final String EXCEPTION_HEADER = "X-WelvavexException";

	/**
	 * Creates a request of the server that sends the given bytes
	 */
	public HttpNetworkRequest(String server, byte[] input, NetworkIOListener listener) {
		super(server, input, listener);
	}

	/**
	 * Creates a request of the server that sends what the given stream holds
	 */
	public HttpNetworkRequest(String server, InputStream stream, NetworkIOListener listener) {
		super(server, stream, listener);
	}

	/**
	 * Sets the method for the URL request, e.g. GET or POST
	 */
	public abstract void setRequestMethod(String requestMethod) throws IOException;

	/**
	 * Sets the path (with the query) that follows the server in the URL
	 */
	public abstract void setRelativePath(String relativePath);

	/**
	 * Returns the response header fields
	 */
	public abstract Hashtable getHeaders() throws IOException;

	/**
	 * Returns the value of a response header field, or null if there is none
	 */
	public abstract String getHeaderField(String headerFieldName) throws IOException;

	/**
	 * Returns the HTTP status code of the response, or -1 if there is no response
	 */
	public abstract int getResponseCode() throws IOException;

	/**
	 * Tells whether a cancelled request is to be run again. No request here is cancelled in order
	 * to be restarted, so this returns false.
	 * 
	 * @return true if the cancelled request should be restarted
	 */
	public boolean restartConnection() {
		return false;
	}

	/**
	 * Looks for an exception sent by the server. A response with status 200 carries none. A
	 * response with another status and the X-WelvavexException header carries the exception
	 * type and message; any other failed status is returned without a type.
	 * 
	 * @return null if the server sent no exception, otherwise {type, message} where type is null
	 * when the server gave none
	 */
	public String[] scanServerResponseForException() {
		try {
			int responseCode = getResponseCode();
			if (responseCode == 200) {
				return null;
			}
			if (getHeaderField(EXCEPTION_HEADER) == null) {
				return new String[] {null, ResourceManager.getString("networkUnexpectedError") + " (HTTP " + responseCode + ")"};
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(getOutput() == null ? new byte[0] : getOutput()));
			String[] except = new String[2];
			except[0] = dis.readUTF();
			except[1] = dis.readUTF();
			return except;
		} catch (IOException e) {
			return new String[] {null, ResourceManager.getString("errorUnexpected")};
		}
	}
}
