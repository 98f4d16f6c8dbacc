/*
 * Base for REST calls that send no input stream and no post body, need an auth token, skip
 * encryption and do nothing with the response bytes. The class is abstract, so each subclass adds
 * what the call itself needs, such as its method name.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;

/**
 * Social Networking.
 */
public abstract class SocialNetworking extends RestAPIMethod{

    /**
     * Constructor.
     * @param listener
     */
    public SocialNetworking(final RestAPISuccessFailureListener listener) {
        super(listener);
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#getInputStream()
     */
    protected InputStream getInputStream() {
        return null;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#getPostData()
     */
    protected byte[] getPostData() {
       return null;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#isAuthTokenRequired()
     */
    protected boolean isAuthTokenRequired() {
        // Every subclass call is sent with the auth token.
        return true;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#isEncryptionRequired()
     */
    protected boolean isEncryptionRequired() {
        return false;
    }

    /**
     * @see com.welvavex.mobile.network.restapi.RestAPIMethod#processData(byte[])
     */
    protected void processData(final byte[] data) throws Exception {

    }
}
