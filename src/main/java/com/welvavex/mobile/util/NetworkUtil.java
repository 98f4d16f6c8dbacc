package com.welvavex.mobile.util;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.Exceptions;
import com.welvavex.mobile.exceptions.ExpiredAuthTokenException;
import com.welvavex.mobile.exceptions.InvalidAuthTokenException;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.network.HttpNetworkRequest;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.security.MD5;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.org.bouncycastle.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Used for executing remote methods.  Used to regulate the flow
 * of a network activity
 * Can be used for canceling a network activity.
 */
public class NetworkUtil  {

	private HttpNetworkRequest nr;

	private String serverResponse;
	
	/**
	 * Allows one automatic rerun per call. It is cleared before the rerun and set back to true
	 * afterwards.
	 */
	private boolean allowConnectionRestart = true;

	/**
	 * Create a new instance of a NetworkUtil
	 * @return NetworkUtil
	 */
	public static NetworkUtil create() {
		return new NetworkUtil();
	}

	/**
	 * Executes a remote method as an unencrypted GET request
	 *
	 * @param connectionString	query string of the remote method
	 *
	 * @return	the response data
	 * @throws CryptoException 
	 */
	public byte[] executeRemoteMethod(String connectionString) throws IOException, CryptoException, WelvavexException {
		return executeRemoteMethod( connectionString, null, null, false, null, null);
	}

	/**
	 * Executes a remote method as a GET request
	 *
	 * @param connectionString	query string of the remote method
	 * @param encrypt	whether the query string is encrypted
	 *
	 * @return	the response data
	 * @throws CryptoException 
	 */
	public byte[] executeRemoteMethod(String connectionString, boolean encrypt) throws Exception {
		return executeRemoteMethod( connectionString, null, null, encrypt, null, null);
	}

	/**
	 * Executes a remote method, posting the given data
	 *
	 * @param connectionString	query string of the remote method
	 * @param mediaData	data to post, or null for a GET request
	 * @param encrypt	whether the query string is encrypted
	 *
	 * @return	the response data
	 * @throws CryptoException 
	 */
	public byte[] executeRemoteMethod(String connectionString, byte[] mediaData, boolean encrypt) throws Exception {
		return executeRemoteMethod( connectionString, mediaData, null, encrypt, null, null);
	}

	/**
	 * Executes a remote method
	 *
	 * @param connectionString	query string of the remote method
	 * @param mediaData	data to post, used when postData is null
	 * @param postData	stream to post, or null
	 * @param encrypt	whether the query string is encrypted
	 * @param headers	if not null, receives the response headers
	 * @param params	extra parameters for the request
	 *
	 * @return	the response data
	 * @throws CryptoException 
	 */
	public byte[] executeRemoteMethod(String connectionString, byte[] mediaData, InputStream postData, boolean encrypt, Hashtable headers, Hashtable params) throws IOException, CryptoException, WelvavexException {
		// Kept because connectionString is rewritten below. A rerun must start from the plain
		// original so it is not prefixed or encrypted twice.
		String origConnectionString = connectionString;
		
		if(postData != null) {
			// A postData stream takes precedence over mediaData when both are given.
			setNetworkRequest((HttpNetworkRequest) Application.getPlatformProvider().createNetworkRequest(ConfigurationManager.serverUrl.get(), postData, null, params));
		} else {
			setNetworkRequest((HttpNetworkRequest) Application.getPlatformProvider().createNetworkRequest(ConfigurationManager.serverUrl.get(), mediaData, null, params));
		}

		// The method is forced to GET only when there is no body. Otherwise the request keeps its
		// own default.
		if(mediaData == null && postData == null){
			nr.setRequestMethod("GET");
		}
		String serverFile = "/WebServices/Api/Rest/";
		if (connectionString != null) {
			String strEnc = connectionString;
			if (encrypt) {
				strEnc = encryptQueryString(connectionString);
			}
			// For example, "a=1" becomes "/WebServices/Api/Rest/?a=1&format=binary". When
			// encrypted, the query is "encryptedData=..." instead.
			connectionString = serverFile+'?' + strEnc +"&format=binary";
		} else {
			connectionString = serverFile;
		}

		nr.setRelativePath(connectionString);
		nr.start();

		try{
			// The request runs on its own thread and is waited for here. An interrupt ends the
			// wait early, and processing continues with whatever state the request has.
			nr.join();
		} catch(InterruptedException ie){
		}
		
		// If the request was cancelled for a restart, run it once more with the original arguments
		
		if( nr.isCancelled() && nr.restartConnection() && allowConnectionRestart)
			{
				try
				{
					// Cleared before recursing so the nested call cannot restart a second time.
					allowConnectionRestart = false;
					
					// The nested call installs a new request in nr through setNetworkRequest.
					return executeRemoteMethod( origConnectionString, mediaData, postData, encrypt, headers, params);
					
				}
				catch( Throwable tr)
				{
					Debug.debugWrite("NU::ERM error setting restarted request: "+tr.toString());
					
					try{
						Debug.debugWrite("NU::ERM wait for new request to finish");
						// If the rerun threw, this waits on the current nr, which may be the new
						// request, before the error is rethrown.
						nr.join();
						Debug.debugWrite("NU::ERM new request finished");

					} catch(InterruptedException ie){
					}
					allowConnectionRestart = true;
					if (tr instanceof IOException) throw (IOException) tr;
					if (tr instanceof CryptoException) throw (CryptoException) tr;
					if (tr instanceof WelvavexException) throw (WelvavexException) tr;
					if (tr instanceof RuntimeException) throw (RuntimeException) tr;
					if (tr instanceof Error) throw (Error) tr;
				}
				
			}
			allowConnectionRestart = true;
			// For this status, the request's exception message is used when one is present.
			// Otherwise the default text is thrown.
			if (nr.getStatus() == 5) {
				String err = "No Network Available!";
				String details = null;
				Exception ex = nr.getException();
				if (ex != null) {
					err = ex.getMessage();
					details = ex.toString();
				}
				Debug.debugWrite("Network error: "+details);
				throw new WelvavexNetworkException(err, details);
			}

			byte[] output = nr.getOutput();
			if (headers != null) {
				Hashtable newHeaders = nr.getHeaders();
				Enumeration keys = newHeaders.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					Object value = nr.getHeaders().get(key);
					headers.put(key, value);
				}
			}

			Debug.debugWrite("NetworkUtil.execute()  responseCode=" + nr.getResponseCode());
			// Catch exceptions sent by the server
			if((nr.getResponseCode() != 200) && (nr.getHeaderField("X-WelvavexException") != null) ) {
				ByteArrayInputStream bis = new ByteArrayInputStream(output);
				DataInputStream dis = new DataInputStream(bis);

				String exType = "";
				// default message if the response could not be read
				String infoMsg = ResourceManager.getString("errorUnexpected");
				try{

					// If reading fails, exType stays empty and infoMsg keeps the default text.
					exType = dis.readUTF();
					infoMsg = dis.readUTF();
				} catch(IOException ioe1){
				}

				WelvavexException ex = null;

				try {
					ex = Exceptions.getExceptionType(exType, infoMsg);
					Debug.debugWrite("NetworkUtil.execute() 169 ex="+ex.getClass().getName());

					// Thrown so the catch blocks below can act according to the exception type.
					throw ex;

				} catch (ExpiredAuthTokenException eat)
				{
					Debug.debugWrite("ExpiredAuthTokenException in networkUtil");
					// The stored session key and timestamp are cleared, and getAuthToken is called
					// before rethrowing.
					ConfigurationManager.sessionKey.set("");
					ConfigurationManager.sessionKeyTimeStamp.set(-1L);
					
					Application.getInstance().getAuthToken();
					throw eat;
				}  catch (InvalidAuthTokenException iat)
				{
					Debug.debugWrite("InvalidAuthTokenException in networkUtil");
					iat.printStackTrace();
					ConfigurationManager.sessionKey.set("");
					ConfigurationManager.sessionKeyTimeStamp.set(-1L);
					
					Application.getInstance().getAuthToken();
					throw iat;
				}  catch (InvalidCredentialsException ice)
				{
					Debug.debugWrite("InvalidCredentialsException in networkUtil");
					ice.printStackTrace();
					ConfigurationManager.sessionKey.set("");
					ConfigurationManager.sessionKeyTimeStamp.set(-1L);
					// Only the session is cleared here; no new token is requested.
					throw ice;
				} catch (WelvavexException fce)
				{
					// Rethrows exceptions being thrown from the server.
					throw fce;
				} finally {
					try{
						// Runs on every path, including the rethrows above.
						dis.close();
						bis.close();
					} catch(IOException ioe2){
					}
				}
			}
		return output;
	}

	private String encryptQueryString(String queryString) throws IOException, CryptoException {
		Encryptor encr = new Encryptor();
		byte[] cipher = encr.encryptString(queryString);

		String base64Enctypted = MD5.toBase64(cipher);

		// the encrypted data is sent as the encryptedData parameter
		String encryptedQueryString = "encryptedData=" + URLEncoder.encode(base64Enctypted, "UTF8");

		return encryptedQueryString;
	}

	/**
	 * Cancels the active network request
	 */
	public void cancelNetworkRequest(){
		if(nr != null && nr.isAlive()){
			nr.cancel();
		}
	}
	
	/**
	 * Set the current network request
	 * @param req request to set
	 */
	public void setNetworkRequest( HttpNetworkRequest req) {
		nr = req;
		
	}
	
	/**
	 * Get the current network request
	 * @return request
	 */
	public HttpNetworkRequest getNetworkRequest() {
		return nr;
	}
}
