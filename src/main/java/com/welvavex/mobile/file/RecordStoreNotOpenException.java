package com.welvavex.mobile.file;

/**
 * Thrown when an operation is tried on a store that is not open.
 */
public class RecordStoreNotOpenException extends RecordStoreException {

    /**
     * @param cause
     *            The exception that made the operation fail.
     */
    public RecordStoreNotOpenException(Throwable cause) {
        super(cause);
    }
}
