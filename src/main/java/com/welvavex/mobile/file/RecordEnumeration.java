package com.welvavex.mobile.file;

/**
 * Walks the record IDs of a record store in order, handing out the IDs or the records behind them.
 */
public interface RecordEnumeration {

    /**
     * Frees the resources held by the enumeration. It must not be used afterwards.
     */
    public void destroy();

    /**
     * @return true while another record remains.
     */
    public boolean hasNextElement();

    /**
     * @return a copy of the next record's data.
     */
    public byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException;

    /**
     * @return the ID of the next record.
     */
    public int nextRecordId() throws InvalidRecordIDException;

}
