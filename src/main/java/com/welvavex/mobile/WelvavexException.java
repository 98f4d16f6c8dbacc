package com.welvavex.mobile;

/**
 * Base class of the application's own exceptions. Besides the message shown to the user it can
 * carry details meant for the log, and the exception that caused it.
 */
public class WelvavexException extends Exception
{
    /**
     * Details for the log; null when none were given.
     */
    private String details;

    public WelvavexException(String message)
    {
        super(message);
    }

    /**
     * @param message
     *            The message for the user.
     * @param details
     *            Details for the log.
     */
    public WelvavexException(String message, String details)
    {
        super(message);
        this.details = details;
    }

    /**
     * @param message
     *            The message for the user.
     * @param details
     *            Details for the log.
     * @param cause
     *            The exception that caused this one.
     */
    public WelvavexException(String message, String details, Throwable cause)
    {
        super(message, cause);
        this.details = details;
    }

    /**
     * @return the details given at construction, or null.
     */
    public String getDetails()
    {
        return details;
    }
}
