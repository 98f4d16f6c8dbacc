package com.welvavex.org.bouncycastle.crypto;

/**
 * this exception is thrown whenever invalid cipher text is encountered
 */
public class InvalidCipherTextException extends CryptoException
{
    /**
     * base constructor.
     */
    public InvalidCipherTextException()
    {
    }

    /**
     * create an InvalidCipherTextException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public InvalidCipherTextException(String message)
    {
        super(message);
    }
}
