package com.welvavex.mobile.file;

/**
 * Thrown when the record ID does not name a record of the store.
 */
public class InvalidRecordIDException extends RecordStoreException {

    /**
     * @param cause
     *            The exception that made the operation fail.
     */
    public InvalidRecordIDException(Throwable cause) {
        super(cause);
    }
}
