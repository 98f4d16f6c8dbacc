package com.welvavex.mobile;

/**
 * Thrown when a network operation fails.
 */
public class WelvavexNetworkException extends WelvavexException
{
    public WelvavexNetworkException(String message)
    {
        super(message);
    }
    
    /**
     * Carries a localized message alongside the plain one, both passed to WelvavexException.
     */
    public WelvavexNetworkException(String message, String localizedMessage)
    {
        super(message, localizedMessage);
    }
}
