/*
 * Enumerates record ids over a database cursor and loads each record's bytes through the owning
 * SQLiteRecordStore. Each nextRecordId call advances the cursor one row, and nextRecord then
 * fetches that id from the store.
 */
package com.welvavex.mobile.android.file;

import android.database.Cursor;

import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreNotOpenException;

public class SQLiteRecordEnumeration implements RecordEnumeration {

    private Cursor cursor;
    private SQLiteRecordStore rs;

    public SQLiteRecordEnumeration(Cursor cursor, SQLiteRecordStore rs) {
        this.cursor = cursor;
        this.rs = rs;               
    }
    
    public void destroy() {
		if (cursor != null)
			cursor.close();
	}

    /**
     * An empty cursor has no elements; otherwise another row remains until the cursor sits on its
     * last row.
     */
    public boolean hasNextElement() {
        if (cursor.getCount() == 0)
            return false;
        return !cursor.isLast();
    }

    public byte[] nextRecord() throws InvalidRecordIDException,
            RecordStoreNotOpenException, RecordStoreException {
        return rs.getRecord(nextRecordId());
    }

    public int nextRecordId() throws InvalidRecordIDException {
        // Reads the id from column 0; moving past the end throws.
        if (!cursor.moveToNext())
            throw new InvalidRecordIDException(new Exception()); 
        return cursor.getInt(0);
    }

    public void reset() {
        cursor.requery();
    }
}
