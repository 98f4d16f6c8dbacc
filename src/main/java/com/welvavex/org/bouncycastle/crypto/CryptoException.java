package com.welvavex.org.bouncycastle.crypto;

/**
 * the foundation version of the CryptoException.
 */
public class CryptoException extends Exception {
    /**
     * base constructor.
     */
    public CryptoException() {
    }

    /**
     * create a CryptoException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public CryptoException(String message) {
        super(message);
    }
}
