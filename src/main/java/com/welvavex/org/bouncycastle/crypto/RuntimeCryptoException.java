package com.welvavex.org.bouncycastle.crypto;

/**
 * the foundation version of the runtime exception for this package.
 */
public class RuntimeCryptoException
    extends RuntimeException
{
    /**
     * base constructor.
     */
    public RuntimeCryptoException()
    {
    }

    /**
     * create a RuntimeCryptoException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public RuntimeCryptoException(String message)
    {
        super(message);
    }
}
