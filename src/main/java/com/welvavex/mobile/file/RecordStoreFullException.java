package com.welvavex.mobile.file;

/**
 * Thrown when the store has no room left for the data.
 */
public class RecordStoreFullException extends RecordStoreException {

    /**
     * @param cause
     *            The exception that made the operation fail.
     */
    public RecordStoreFullException(Throwable cause) {
        super(cause);
    }
}
