package com.welvavex.mobile.file;

/**
 * A named store of records, each an array of bytes under an integer record ID. Stores are opened,
 * listed and deleted through the PlatformProvider.
 */
public interface RecordStore {


    /**
     * Adds a record holding numBytes bytes of data from offset on.
     * 
     * @return the ID of the new record.
     */
    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreNotOpenException, RecordStoreException,
            RecordStoreFullException;

    /**
     * Closes the store.
     */
    public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException;

    /**
     * Removes the record with the given ID.
     */
    public void deleteRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException,
            RecordStoreException;

    /**
     * @param keepUpdated
     *            Whether the enumeration follows later changes to the store.
     * @return an enumeration over all records in ID order.
     */
    public RecordEnumeration enumerateRecords(boolean keepUpdated) throws RecordStoreNotOpenException;

    /**
     * @return the number of records in the store.
     */
    public int getNumRecords() throws RecordStoreNotOpenException;

    /**
     * @return a copy of the data of the record with the given ID.
     */
    public byte[] getRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException,
            RecordStoreException;

    /**
     * @return the number of bytes the store's records take.
     */
    public int getSize() throws RecordStoreNotOpenException;



    /**
     * Replaces the data of the record with the given ID by numBytes bytes of data from offset on.
     */
    public void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreNotOpenException,
            InvalidRecordIDException, RecordStoreException, RecordStoreFullException;

    /**
     * @return the ID the next added record will get.
     */
    public int getNextRecordID() throws RecordStoreNotOpenException, RecordStoreException;
}
