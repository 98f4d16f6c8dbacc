package com.welvavex.mobile.file;

/**
 * Thrown when a record store operation fails. The platform's own exception is kept as the cause.
 */
public class RecordStoreException extends Exception {

    /**
     * @param cause
     *            The exception that made the operation fail.
     */
    public RecordStoreException(Throwable cause) {
        super(cause);
    }
}
