package com.welvavex.mobile.file;

/**
 * Thrown when the named record store does not exist.
 */
public class RecordStoreNotFoundException extends RecordStoreException {

    /**
     * @param cause
     *            The exception that made the operation fail.
     */
    public RecordStoreNotFoundException(Throwable cause) {
        super(cause);
    }
}
