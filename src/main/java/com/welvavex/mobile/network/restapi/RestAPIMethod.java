package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.Exceptions;
import com.welvavex.mobile.exceptions.ExpiredAuthTokenException;
import com.welvavex.mobile.exceptions.InvalidAuthTokenException;
import com.welvavex.mobile.network.HttpNetworkRequest;
import com.welvavex.mobile.network.NetworkIOListener;
import com.welvavex.mobile.network.NetworkRequest;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.security.MD5;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.URLEncoder;
import com.welvavex.org.bouncycastle.crypto.CryptoException;
import com.welvavex.org.bouncycastle.util.encoders.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A class that encapsulates accessing a REST API method. This includes creating and executing a request,
 * authorization token checking, session key checking and re-authentication, and processing of returned exceptions and error codes.
 *
 */
public abstract class RestAPIMethod implements NetworkIOListener {
	// the currently executing network request
    private HttpNetworkRequest networkRequest;
    
    // whether or not this REST API Request has been canceled 
    private boolean canceled = false;
    
    // the RestAPISuccessFailureListener to inform of the results
    private RestAPISuccessFailureListener listener;

    /**
     * The listener may be null. Every report below checks for null first, so a method without a
     * listener runs silently.
     */
    public RestAPIMethod(RestAPISuccessFailureListener listener) {
    	this.listener = listener;
    }

	/**
	 * Query the rest API method name
	 * @return
	 */
    protected abstract String getMethodName();

    /**
	 * Query whether the query string is to be encrypted (subclasses to decide)
	 * 
	 * @return
	 */
    protected abstract boolean isEncryptionRequired();
	
    /**
     * Query the required request parameters
     * @return
     */
    protected abstract Hashtable getParameters();
    
    /**
     * Query whether an auth token is required
     * @return
     */
    protected abstract boolean isAuthTokenRequired();
    
    
    /**
     * Query the request body byte array. Note that this only should be used for POST requests.
     * If this method and getInputStream() both return null, a GET request is made.
     * @return
     */
    protected abstract byte[] getPostData();

    /**
     * Query the request body InputStream. Note: this is only required for streamed post requests
     * If this method returns anything but null a POST request will be made.
     * @return
     */
    protected abstract InputStream getInputStream();
    
    /**
     * Processes the data returned by the server for a successful request.
     * 
     * @param result
     */
    protected abstract void processData( byte[] result ) throws Exception;
    
    /**
     * Builds the request (creating it if needed), adds the method name, auth token and parameters
     * to the query string, encrypts it if required and starts the request.
     *
     */
    public void execute() {
    	// The request is built only once per instance. OnComplete sets networkRequest to null
    	// before re-executing, so a retry gets a fresh request instead of the finished one.
    	if ( networkRequest == null ) {
	        try {
	        	
	        	// A non-null stream takes precedence over getPostData(). getInputStream() is
	        	// called again below, so it should return the same result on each call.
	        	if (getInputStream() != null)
	        		networkRequest =  (HttpNetworkRequest)Application.getPlatformProvider()
	                .createNetworkRequest( ConfigurationManager.serverUrl.get(), getInputStream(),
	                        this, null);
	        	else
	        		networkRequest =  (HttpNetworkRequest)Application.getPlatformProvider()
	                .createNetworkRequest( ConfigurationManager.serverUrl.get(), getPostData(),
	                        this, null);
	        } catch (WelvavexNetworkException ex) {
	        	// A failed creation is reported to the listener and nothing is sent. No exception
	        	// escapes execute().
	        	if (listener != null) 
	        		listener.onRestAPIMethodCallFailure(this, ex);
	            return;
	        }
    	}
        // if there is no request body, this is a GET request
        try {
        	// GET is set only when both body sources are null. Otherwise the method chosen at
        	// creation is kept.
        	if ( getInputStream() == null && getPostData() == null ) {
        		networkRequest.setRequestMethod( "GET" );
        	} 
        } catch (IOException ex) {
        	if (listener != null) 
        		listener.onRestAPIMethodCallFailure(this, ex);
            return;
        }
        String relativePath = "/WebServices/Api/Rest/";

        // The method name is appended without URL encoding, so it should contain only characters
        // that are valid in a query string.
        String queryString = "method=" + getMethodName();
        if ( isAuthTokenRequired() ) {
        	try {
        		// The auth token follows the method name. If reading or encoding it throws, the
        		// failure is reported and no request is started.
        		queryString = queryString + "&authToken=" + URLEncoder.encode( Application.getInstance().getAuthToken() );
        	} catch (Exception ex) {
	        	if (listener != null) 
	        		listener.onRestAPIMethodCallFailure(this, ex);
	            return;
	        }
        }

        // Hashtable key order is unspecified, so parameter order in the query can vary. Keys and
        // values must be Strings, or the cast throws out of execute().
        Hashtable params = getParameters();
        if (params != null) {
            Enumeration enu = params.keys();
            while ( enu.hasMoreElements() ) {
                String key   = (String)enu.nextElement();
                String value = (String)params.get( key );

                queryString = queryString + "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode( value );
            }
        }
        // When encryption is required, the whole query built so far, including the auth token, is
        // replaced by a single encryptedData parameter.
        if ( isEncryptionRequired() ) {
        	try {
        		queryString = encryptQueryString( queryString );
        	} catch (CryptoException ex) {
	        	if (listener != null) 
	        		listener.onRestAPIMethodCallFailure(this, ex);
	            return;
	        }
        }

        // format=binary is added after any encryption, so it always stays readable. Example:
        // "/WebServices/Api/Rest/?method=getX&authToken=t&k=v&format=binary".
        relativePath = relativePath + "?" + queryString + "&format=binary";

        networkRequest.setRelativePath(relativePath);
        networkRequest.start();
    }
    
    /**
     * Cancel the request if its alive. Subclasses should override this method if they have their own special cancel/cleanup needs
     */
    public void cancel() {
    	// Only a live request is canceled and marked. Calling this before execute() or after
    	// completion leaves isCanceled() false.
    	if (networkRequest != null && networkRequest.isAlive()) {
        	canceled = true;
        	networkRequest.cancel();
    	}
    }
    
    /**
     * Query whether this REST API method was canceled
     * @return
     */
    public boolean isCanceled() {
    	return canceled;
    }
    
    /**
     * The ciphertext is Base64-encoded, then URL-encoded as UTF8, so it survives as one query
     * value.
     */
    private String encryptQueryString( String queryString ) throws CryptoException {
        Encryptor encryptor = new Encryptor();
        queryString = "encryptedData="
                + URLEncoder.encode( MD5.toBase64( encryptor.encryptString( queryString )), "UTF8" );
        return queryString;
    }

    /**
     * Expects Base64 text, the same form encryptQueryString produces before URL encoding.
     */
    protected String decryptString( String data ) throws CryptoException {
        Encryptor encryptor = new Encryptor();
        return encryptor.decryptString(Base64.decode(data));
    }

    /**
     * onComplete
     * called when the request is finished. This handles exceptions and
     * invalid data. If this rest api method call fails, it will not have output. Valid returns are
     * passed to processData(). An expired or invalid auth token clears the session key and
     * re-executes the request.
     *
     * @param request
     */
    public void OnComplete(NetworkRequest request) {
        Debug.debugWrite("RESTAPIMethod.onComplete()" + request.getName() + "status=" + request.getStatus() );
        if (request.getStatus() == 7) {
        	// canceled: this will have already been handled by the cancel() method so no processing should happen here
        } else if ( request.getStatus() == 5 ) {
            if (listener != null)
                listener.onRestAPIMethodCallFailure(this, new WelvavexNetworkException(ResourceManager.getString("networkUnexpectedError"), request.getException().toString()));
        } else {
            // A non-null result means the server answered with an exception. Element 0 holds its
            // type code and element 1 its message.
            if ( ((HttpNetworkRequest)request).scanServerResponseForException() != null ) {
                String[] except = ((HttpNetworkRequest)request).scanServerResponseForException();
                if (except[0] != null) {
                    Debug.debugWrite("RESTAPIMethod.onComplete()" + except[0] + " : " + except[1] );
                    WelvavexException te = Exceptions.getExceptionType( except[0], except[1] );
                    Debug.debugWrite("RESTAPIMethod.onComplete() te=" + te.getClass().getName() );
                    // A token rejection on a method that needs a token clears the stored session
                    // key and timestamp, then re-executes. The listener hears nothing until that
                    // next attempt completes.
                    if ((te instanceof ExpiredAuthTokenException || te instanceof InvalidAuthTokenException) && isAuthTokenRequired() ) {
                        ConfigurationManager.sessionKey.set("");
                        ConfigurationManager.sessionKeyTimeStamp.set(-1L);
                        try {
                        	networkRequest = null;
                            execute();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        	if (listener != null) 
                        		listener.onRestAPIMethodCallFailure(this, ex);
                        }
                    // handle all other exceptions gracefully
                    } else {
                        if ( listener != null ) {
                        	listener.onRestAPIMethodCallFailure(this, te);
                             
                        }
                    }
                } else {
                	// An exception with no type code is reported as a generic network exception
                	// carrying only the message.
                	if ( listener != null ) {
                		listener.onRestAPIMethodCallFailure(this, new WelvavexNetworkException(except[1]));
                    }
                }
            } else {
                boolean success = true;
                Debug.debugWrite("RAPM:OnCom");
                // Success is reported only when processData returns normally. The output is
                // cleared in both cases, and only after processData has finished with it.
                byte[] data = request.getOutput();
                try {
                    processData( data ); 
                } catch (Exception ex) {
                    success = false;
                    Debug.debugWrite( "RAPIM:: Unable to process return data: " + ex);
                    if ( listener != null ) {
                    	listener.onRestAPIMethodCallFailure(this, ex);
                    }
                } finally {
                    // clear the output since it's no longer needed
                    request.clearOutput();
                }
                if (success && listener != null) {
                	listener.onRestAPIMethodCallSuccess(this);
                }
            }
        }
    }
}
