/*
 * Emulates a record store API on one shared SQLite database: named stores are rows in recordStore,
 * each record is a row in rsRecord tied to its store, and a record's bytes are held as one or more
 * blob chunks in rsData. openDB must run first, because it opens the static database handle and
 * creates the tables and the name-to-instance cache that openRecordStore, deleteRecordStore and
 * the instance methods rely on. Writes split payloads larger than MAX_RECORD_SIZE into consecutive
 * chunks, and reads join them back in ascending chunk id order. Each instance holds only a store
 * name, its id and the cursor of its last enumeration.
 */
package com.welvavex.mobile.android.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.mobile.android.utilities.TLog;
import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.file.RecordStoreNotOpenException;

import java.util.HashMap;
import java.util.Vector;

public class SQLiteRecordStore implements RecordStore {

	/**
	 * Used only as the initial capacity of the open-store map and the id vector; nothing in the
	 * shown code limits the number of stores to it.
	 */
	private static final int MAX_RECORD_STORES = 300;
	public static final String DB_NAME = "rmsImitatorDb";
	/**
	 * Holds the cursor from the most recent enumerateRecords call so that closeRecordStore can
	 * close it.
	 */
	private Cursor cursor = null;
	private String rsName;
	/**
	 * Primary key of this store's recordStore row; every rsRecord row of the store carries this
	 * value in rs_id_fk.
	 */
	private Integer rsID;
	/**
	 * Shared by every instance. openDB sets it and closeDB resets it to null, so every other
	 * method needs openDB to have run first.
	 */
	private static SQLiteDatabase dbInstance = null;
	/**
	 * Caches one instance per store name, so repeated opens of the same name return the same
	 * object.
	 */
	private static HashMap<String, SQLiteRecordStore> openedRecordStores;
	private static Context context;
	private static int cntDropped = 0;
	private static int numBytesAtOpen = 0;
	
	private static final String RECORD_STORE_TABLE = "recordStore";
	private static final String RS_ID = "_id";
	private static final String RECORD_TABLE_CREATE = "create table IF NOT EXISTS rsRecord (_id integer primary key autoincrement, rs_id_fk integer not null REFERENCES recordStore (_id) );";
	
	private static final String RECORD_STORE_TABLE_CREATE = "create table IF NOT EXISTS " + RECORD_STORE_TABLE + " (_id integer primary key autoincrement, rsname String not null);";
	private static final String RECORD_TABLE = "rsRecord";
	public static final String RS_ID_FK = "rs_id_fk";
	private static final String RECORD_ID_FK = "record_id_fk";
	private static final String RSDATA_ID = "_id";
	/**
	 * Each rsData row is one chunk of a record's bytes. The size column repeats the blob length,
	 * so getSize can sum it without reading any blobs.
	 */
	private static final String RSDATA_TABLE_CREATE = "create table IF NOT EXISTS rsData (_id integer primary key autoincrement, record_id_fk integer not null REFERENCES rsRecord (_id) , data blob not null, size integer not null);";
	private static final String RSDATA_TABLE = "rsData";
	private static final String DATA = "data";
	private static final String SIZE = "size";
	private static Vector<Integer> lastIDs;
	
	/**
	 * Largest blob written in a single rsData row; saveData splits longer payloads into chunks of
	 * at most this length.
	 */
	public static final int MAX_RECORD_SIZE = 548000;
	public static final String RECORD_ID = "_id";
	private static final String RS_NAME = "rsname";
	
	private SQLiteRecordStore(String recordStoreName, int rsID){
		this.rsName = recordStoreName;
		this.rsID = rsID;
	}
	
	/**
	 * Only the first call does any work; later calls return the existing handle and ignore the new
	 * context. Errors are printed rather than thrown, so a RecordStoreException results only when
	 * the handle is still null; if only a table creation fails, the handle is still returned.
	 */
	public static SQLiteDatabase openDB(Context appContext) throws RecordStoreException{
		if (dbInstance == null){
			context = appContext;

			try
			{
				dbInstance = context.openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
				openedRecordStores = new HashMap<String, SQLiteRecordStore>(MAX_RECORD_STORES);
				lastIDs = new Vector<Integer>(MAX_RECORD_STORES);
				// CREATE TABLE IF NOT EXISTS lets these statements run against a database that
				// already has the tables without error.
				SQLiteStatement s = dbInstance.compileStatement(RECORD_STORE_TABLE_CREATE);
		        s.execute();
		        s.close();
		        s = dbInstance.compileStatement(RECORD_TABLE_CREATE);
		        s.execute();
		        s.close();
		        s = dbInstance.compileStatement(RSDATA_TABLE_CREATE);
		        s.execute();
		        s.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(dbInstance == null){
			throw new RecordStoreException(new Exception());
		}
		return dbInstance;
	}
	
	/**
	 * Logs the row count of each table, plus rsRecord rows whose store row is gone and rsData rows
	 * whose parent record is gone.
	 */
	private static void getDBStats(boolean debugLog){
		String s = "select count(*) from recordStore";
		SQLiteStatement s1 = dbInstance.compileStatement(s);
        TLog.log("cnt RS: " + Long.toString(s1.simpleQueryForLong()));
        
		s = "select count(*) from rsRecord";
		s1 = dbInstance.compileStatement(s);
        TLog.log("cnt parent recs: " + Long.toString(s1.simpleQueryForLong()));
        
		s = "select count(*) from rsData";
		s1 = dbInstance.compileStatement(s);
        TLog.log("cnt data recs: " + Long.toString(s1.simpleQueryForLong()));
        
		s = "select count(*) from rsRecord WHERE rsRecord." + RS_ID_FK + " NOT IN (SELECT " + RS_ID + " FROM recordStore)";
		s1 = dbInstance.compileStatement(s);
        TLog.log("cnt orphan parent recs: " + Long.toString(s1.simpleQueryForLong()));
        
		s = "select count(*) from rsData WHERE rsData." + RECORD_ID_FK + " NOT IN (SELECT " + RSDATA_ID + " FROM rsRecord)";
		s1 = dbInstance.compileStatement(s);
        TLog.log("cnt orphan data recs: " + Long.toString(s1.simpleQueryForLong()));
        
	}
	
	/**
	 * Closes the enumeration cursor of each cached store, stopping at the first exception, then
	 * closes the database and nulls the handle. The next openDB therefore reopens the database and
	 * builds a new cache.
	 */
	public static void closeDB(){
		if(openedRecordStores != null){
			Object[] stores = openedRecordStores.values().toArray();
			int len = stores.length;
			for(int i = 0; i < len; i++){
				try{
					SQLiteRecordStore rs = (SQLiteRecordStore) stores[i];
					if(rs != null)
						rs.closeRecordStore();
				}catch(Exception e){
					TLog.log("closeDB Exception " + e.toString());
					break;
				}
			}
			
		}
		if(dbInstance != null){
			dbInstance.close();
			dbInstance = null;
		}
		
	}

	/**
	 * Opens each listed store without creating it and adds up its records and bytes. A store that
	 * throws is skipped silently. With no stores, or no open database, all three values stay zero.
	 */
	public static int[] getStats() {
		String[] stores = listRecordStores();
		int[] stats = new int[3];        /* stats: numStores, numRecords, size */
		stats[0] = stores == null ? 0 : stores.length;        /* Number of stores */
		
		for (int i = 0; i < stats[0]; i++)
		{
			try
		    {
		   	    RecordStore rs = openRecordStore(stores[i], false);
		        stats[1] += rs.getNumRecords();
		        stats[2] += rs.getSize();
		        rs.closeRecordStore();
		    }
		    catch (Exception e) {}
		}
		return stats;
	}
	/**
	 * Uses the cached instance, or else opens the store without creating it, so a store that does
	 * not exist is reported as RecordStoreNotFoundException. All records and then the store row
	 * are deleted in one transaction, so a failure rolls back everything and is rethrown as
	 * RecordStoreException. The finally block drops the name from the cache even when the delete
	 * failed.
	 */
	public static void deleteRecordStore(String recordStoreName)
			throws RecordStoreNotFoundException, RecordStoreException {
		SQLiteRecordStore rs = openedRecordStores.get(recordStoreName);
		if(rs == null){
		    try{
				rs = (SQLiteRecordStore)openRecordStore(recordStoreName, false);
		   }catch (RecordStoreNotFoundException e) {
					throw new RecordStoreNotFoundException(new Exception()); 
		   }
		}
		if (rs != null){
			SQLiteRecordEnumeration re = null;
			try {
				re = (SQLiteRecordEnumeration) rs.enumerateRecords(false);

				/* delete all Records */
				Vector<Integer> recordIDs = new Vector<Integer>(rs.getNumRecords());
				// Record ids are gathered before anything is deleted, so the enumeration cursor is
				// never read while its rows are being removed.
				while (re.hasNextElement())
					recordIDs.add(re.nextRecordId());
				
				int cnt = recordIDs.size();
				dbInstance.beginTransaction();
				
				for (int i = 0; i < cnt; i++)
					try {
						// deleteRecord opens a nested transaction. If that inner transaction ends
						// without success, Android also marks this outer transaction as failed.
						rs.deleteRecord(recordIDs.get(i));
					} catch (InvalidRecordIDException e) {
						TLog.log("Can't delete RS, invalid id for deleting record id " + String.valueOf(recordIDs.get(i)));
						throw new InvalidRecordIDException(new Exception());
					}
				// The store row is deleted only after its records, so no rsRecord row is left
				// pointing at a missing store.
				dbInstance.execSQL("DELETE FROM " + RECORD_STORE_TABLE + " WHERE " + RS_ID
						+ " = " + rs.rsID);
				dbInstance.setTransactionSuccessful();

			} catch (Exception e) {
				TLog.log("deleteRS ex: " + e.toString());
				throw new RecordStoreException(e);
			} finally {
				dbInstance.endTransaction();
				if (re != null)
   					re.destroy();
				rs.closeRecordStore();
				openedRecordStores.remove(recordStoreName);
			}
		}
	}

	/**
	 * Returns store names sorted by name. It returns null, never an empty array, when the database
	 * is not open, when there are no stores, or when the query fails.
	 */
	public static String[] listRecordStores() {
		String[] ss = null;
		try {
			if (dbInstance == null)
				return ss;
			Cursor c = dbInstance.rawQuery(
					"SELECT " + RS_ID + ", " + RS_NAME + " FROM " + RECORD_STORE_TABLE + " ORDER BY " + RS_NAME,
					null);
			int cntStores = c.getCount();
			if (cntStores == 0) {
				c.close();
				return ss;
			}
			ss = new String[cntStores];
			int cnt = 0;
			while (c.moveToNext()) {
				String rsName = c.getString(1);
				ss[cnt++] = rsName;
			}
			c.close();
		} catch (Exception e) {
		}
		return ss;
	}

	private static void deleteAllDatabases() throws RecordStoreException{
		context.databaseList();
	    String[] dbList = context.databaseList();
	    for (int i = 0; i < dbList.length; i++) {
	    	context.deleteDatabase(dbList[i]);
	    	TLog.log("deleting db for this context: " + dbList[i] );
	    }

		
	}

	/**
	 * Debug dump that logs, for each store, its record count and the size of each record, plus the
	 * bytes as text when a record is under 1000 bytes. The second pass repeats this through
	 * nextRecord, so the enumeration's own read path is exercised too. Each store is opened
	 * without being created, which adds it to the cache.
	 */
	public static void dumpRMS(){
		Cursor c = null;

		try {
			c = dbInstance.rawQuery("SELECT " + RS_ID + ", " + RS_NAME + " FROM " + RECORD_STORE_TABLE + " ORDER BY " + RS_NAME, null);
			TLog.log("recordStore has " + Integer.toString(c.getCount()) + 
					" records. col count: " + Integer.toString(c.getColumnCount()));
			while(c.moveToNext()) {
	            String rsName = c.getString(1);
	            TLog.log("id " + Integer.toString(c.getInt(0)) + " rsname: " + rsName);
				SQLiteRecordStore rs = (SQLiteRecordStore)openRecordStore(rsName, false);
				if(rs != null){
					 {	
				        RecordEnumeration re = null;
						 try{
					        re = rs.enumerateRecords(false);
							int cnt = 1;
							TLog.log(rsName + " numRecords: " + Integer.toString(rs.getNumRecords()));
							while (re.hasNextElement())
							{
								int recordId = re.nextRecordId();
								byte[] data = rs.getRecord(recordId);
								TLog.log(rsName + " cnt: " + Integer.toString(cnt++) + " size in bytes: " + Integer.toString(data.length ));
								if(data.length < 1000)
									TLog.log("ID: " + Integer.toString(recordId) + " " +new String(data,0, data.length));
							}
						 }catch(Exception e){
							 TLog.log("enumerateRecords exception: " + e.toString());
						 }finally{
							 if(re != null)
								 re.destroy();
						 }
					 }
					 // test record enumeration
					 {	
				        RecordEnumeration re = null;
						 try{
					        re = rs.enumerateRecords(false);
							int cnt = 1;
							TLog.log(rsName + " numRecords: " + Integer.toString(rs.getNumRecords()));
							while (re.hasNextElement())
							{
								byte[] data = re.nextRecord();
								TLog.log(rsName + " item #: " + Integer.toString(cnt++) + " size in bytes: " + Integer.toString(data.length ));
								if(data.length < 1000)
									TLog.log(new String(data,0, data.length));
							}
						 }catch(Exception e){
							 TLog.log("enumerateRecords exception: " + e.toString());
						 }finally{
							 if(re != null)
								 re.destroy();
						 }
					 }
				}
			}
			c.close();
			TLog.log("size of openedRecordStores: " + openedRecordStores.size());
		} catch(Exception e) {
			TLog.log("dumpRMS: " + e.toString());
		} finally {
			if(c != null)
				c.close();
		}
		
	}

	/**
	 * Returns the cached instance when there is one. Otherwise it looks the name up in
	 * recordStore. If the name is absent and createIfNecessary is true, a new row is inserted and
	 * its autoincrement id becomes the store id. If the name is absent and createIfNecessary is
	 * false, RecordStoreNotFoundException is thrown.
	 */
	public static RecordStore openRecordStore(String recordStoreName,
			boolean createIfNecessary) throws RecordStoreNotFoundException, RecordStoreException {

		Cursor c = null;
		RecordStore rs = openedRecordStores.get(recordStoreName);
		if(rs != null)
			return rs;
		String [] cols = {RS_ID};
		try {
			c = dbInstance.query(RECORD_STORE_TABLE, cols, RS_NAME + " = ?", new String[]{recordStoreName}, null, null, null);
			if (c.moveToFirst()) {
				return createRecordStoreInstance(recordStoreName, c.getInt(0));	
			} else {
				// The lookup cursor is closed before the insert; the finally block closes it only
				// if it is still open.
				c.close();
				int id;
				if (!createIfNecessary) {
					throw new RecordStoreNotFoundException(new Exception());
				}
				ContentValues content = new ContentValues();
				content.put(RS_NAME, recordStoreName);
				try{
				    id = (int) dbInstance.insertOrThrow(RECORD_STORE_TABLE, "", content);
				} catch(SQLException se){
					TLog.log("error createRS " + recordStoreName);
					throw new RecordStoreException(se);
				}
				// insertOrThrow signals failure by throwing, so this -1 check is a second guard
				// before an id is handed to a new instance.
				if (id == -1){
					TLog.log("ERROR openRecordStore can't insert row " + RS_NAME + ": " + recordStoreName);
					throw new RecordStoreException(new Exception());
				}

				return createRecordStoreInstance(recordStoreName, id);
			}
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException(e);

		} finally {
			if (c != null && !c.isClosed())
   				c.close();
		}

	}
	/**
	 * Builds an instance and caches it by name. Any exception is logged and null is returned in
	 * place of the instance.
	 */
	private static RecordStore createRecordStoreInstance(String recordStoreName, int id){


		SQLiteRecordStore rs = null;
		try{
		rs = new SQLiteRecordStore(recordStoreName, id);
		openedRecordStores.put(recordStoreName, rs);
		}catch(Exception e){
			TLog.log("createRecordStoreInstance ex " + e.toString() + " for RS: " + recordStoreName);
		}
		return rs;
	}


	public String getName() throws RecordStoreNotOpenException {
		try{
			return rsName;
		}catch(Exception e){
			throw new RecordStoreNotOpenException(e);
		}
	}


	/**
	 * Inserts a parent rsRecord row, whose autoincrement id becomes the record id, then stores the
	 * bytes as chunks. Both steps run in one transaction, so a failed chunk insert leaves no
	 * parent row behind. Every failure surfaces as RecordStoreFullException. Example: 1,200,000
	 * bytes gives one parent row plus chunks of 548000, 548000 and 104000 bytes.
	 */
	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreFullException {
		int parentId = -1;
		try{
			ContentValues content = new ContentValues(2);
			// A null _id lets SQLite assign the autoincrement value.
			content.putNull(RECORD_ID);
			content.put(RS_ID_FK, rsID);

			dbInstance.beginTransaction();
			
			try{
				parentId = (int) dbInstance.insertOrThrow(RECORD_TABLE, "", content);
				if(!saveData(parentId, data,  offset, numBytes))
					throw new RecordStoreFullException(new Exception());
				dbInstance.setTransactionSuccessful();
			}catch(SQLException se){
				throw new RecordStoreFullException(se);	
			}finally{
				dbInstance.endTransaction();
			}

		}catch(SQLException rse){
			throw new RecordStoreFullException(rse);			
		}catch (Exception e) {
			throw new RecordStoreFullException(e);
		}

		return parentId;
	}
	/**
	 * Copies data[beg, beg+numBytes) into a new array so that only that slice is stored. Bounds
	 * outside data make arraycopy throw IndexOutOfBoundsException.
	 */
	private void putPartialData(int beg, int numBytes, byte[] data, ContentValues content){
	        byte[] partialData = new byte[numBytes];                       
	        System.arraycopy(data, beg, partialData, 0, numBytes);        
			content.put(DATA, partialData);		

	}


	/**
	 * Closes only the cursor from the last enumeration; the instance stays in the cache and the
	 * database stays open.
	 */
	public void closeRecordStore() throws RecordStoreNotOpenException,
			RecordStoreException {
		try {
			if (cursor == null || cursor.isClosed())
				return;
			cursor.close();
		} catch (NullPointerException e) {

		}


	}


	/**
	 * Deletes the record's chunks first and then its parent row, in one transaction. A record with
	 * no chunks throws InvalidRecordIDException and nothing is committed. If the chunks are
	 * deleted but no parent row matches, the transaction ends without success, so the chunk
	 * deletes roll back, yet the method still returns normally.
	 */
	public void deleteRecord(int parentRecordId) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		dbInstance.beginTransaction();
		try {
			int rows = deleteDataRecords(parentRecordId);
			if(rows > 0){
				int rowParent = dbInstance.delete(RECORD_TABLE, RECORD_ID + "=?",
					new String[]{Integer.toString(parentRecordId)});
				if (rowParent != 0)
					dbInstance.setTransactionSuccessful();
				return;
			}
			throw new InvalidRecordIDException(new Exception());
		} finally {
			dbInstance.endTransaction();
		}


	}


	/**
	 * Opens a cursor over this store's record ids in ascending order and passes it to the
	 * enumeration. The same cursor is also kept in the field for closeRecordStore.
	 */
	public RecordEnumeration enumerateRecords(boolean keepUpdated)
			throws RecordStoreNotOpenException {

		cursor = dbInstance.rawQuery("SELECT " + RECORD_ID + " FROM " + RECORD_TABLE + 
				" WHERE " + RS_ID_FK + " = ? ORDER BY " + RECORD_ID, new String[]{Integer.toString(rsID)});
		
		return new SQLiteRecordEnumeration(cursor, this);
	}

	/**
	 * Counts parent rows, so a record counts once no matter how many chunks it has.
	 */
	public int getNumRecords() throws RecordStoreNotOpenException {
		String s = "select count(*) from " + RECORD_TABLE + " WHERE " + RS_ID_FK + " = " + rsID; 
		SQLiteStatement s1 = dbInstance.compileStatement(s);
		int numRecords = (int)s1.simpleQueryForLong();
		s1.close();
		return  numRecords;
	}
	private static int getNumRecords(int rsid) throws RecordStoreNotOpenException {
		String s = "select count(*) from " + RECORD_TABLE + " WHERE " + RS_ID_FK + " = " + rsid; 
		SQLiteStatement s1 = dbInstance.compileStatement(s);
		int numRecords = (int)s1.simpleQueryForLong();
		s1.close();
		return  numRecords;
	}
	/**
	 * Number of chunks stored for one record. Callers treat zero as an unknown record id.
	 */
	public int getNumDataRecords(int parentRecordId) throws RecordStoreNotOpenException{
        SQLiteStatement c;
   	    c = dbInstance.compileStatement("select count(*) from " + RSDATA_TABLE + " WHERE " + RECORD_ID_FK + " = " + parentRecordId);
        int numRecords = (int)c.simpleQueryForLong();
        c.close();
        return numRecords;
        
      }

	/**
	 * With one chunk, its blob is returned directly. With several chunks, the chunk ids are read
	 * in ascending order, each chunk is copied into a buffer of MAX_RECORD_SIZE times the chunk
	 * count, and the result is trimmed to the bytes actually copied. Example: chunks of 548000,
	 * 548000 and 104000 bytes give a 1,644,000-byte buffer, beg ends at 1,200,000, and that is the
	 * length returned. An exception in the multi-chunk path is logged and null is returned.
	 */
	public byte[] getRecord(int parentRecordId) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		int cnt = getNumDataRecords(parentRecordId);
		if(cnt == 0)
			throw new InvalidRecordIDException(new Exception());
		byte [] blob = null;
		if(cnt == 1) {
			String sql = "SELECT " + DATA + " FROM " + RSDATA_TABLE + " WHERE " + RECORD_ID_FK + " = ? ORDER BY " + RSDATA_TABLE + "." + RSDATA_ID;
			Cursor c = dbInstance.rawQuery(sql, 
					new String[]{Integer.toString(parentRecordId)});
			if(c.moveToNext()) {
				blob = c.getBlob(0);
				c.close();
			}else{
				throw new InvalidRecordIDException(new Exception());
			}
		}else{
		    try
		    {
			    int[] ids = new int[cnt];
			    getDataRecordIds(parentRecordId, ids);
			    // No chunk exceeds MAX_RECORD_SIZE bytes, so this buffer can hold every chunk.
			    byte[] temp = new byte[MAX_RECORD_SIZE * cnt];    
			      
			    int beg = 0;
			    for (int i = 0; i < cnt; i++)
			    {
			      int id = ids[i];
			      byte[] partialData = this.getPartialData(id);
			      System.arraycopy(partialData, 0, temp, beg, partialData.length);
			      
			      beg += partialData.length;
			    }
			      
			    byte[] data = new byte[beg];
			    System.arraycopy(temp, 0, data, 0, beg);
			    return data;
		    }
		    catch (Exception e) 
		    {
		      TLog.log("getRecord exception: " + e.toString());

		    }
		}
		return blob;
	}


	/**
	 * Writes numBytes starting at offset as consecutive chunks. Autoincrement ids rise in
	 * insertion order, so ascending rsData ids reproduce the byte order. It returns false at the
	 * first failed insert and leaves the earlier chunks for the caller's transaction to roll back.
	 * Example: numBytes 1,100,000 at offset 10 gives chunks at offsets 10, 548010 and 1096010,
	 * with lengths 548000, 548000 and 4000.
	 */
	private boolean saveData(int parentRecordId, byte[] data, int offset, int numBytes){
		int len = numBytes;
		if (len > MAX_RECORD_SIZE) 
	    {
	      // split into chunks of at most MAX_RECORD_SIZE bytes
	      int remainingLen = len;
	      int beg = offset;

	      while (remainingLen > 0)
	      {
	        int chunkLen = Math.min(MAX_RECORD_SIZE, remainingLen);
	        if (!this.saveDataRecord(parentRecordId, data, beg, chunkLen))
	          return false;
	        remainingLen -= chunkLen;
	        beg += chunkLen;
	      }
	      return true;
	    }
		else
			return saveDataRecord(parentRecordId, data, offset, numBytes);
	}

	/**
	 * Stores the whole array when the range covers all of it, otherwise a copy of the slice; size
	 * holds the stored length. insert returns -1 on failure instead of throwing, and that becomes
	 * false.
	 */
	private boolean saveDataRecord(int parentRecordId, byte[] data, int offset, int numBytes){
		ContentValues content = new ContentValues(4); // id, record ref id, blob, size
		content.putNull(RSDATA_ID);
		content.put(RECORD_ID_FK, parentRecordId);
		if(offset == 0 && numBytes == data.length){
			content.put(DATA, data); // blob: the whole data chunk
			content.put(SIZE, data.length);

		}
		else{
		      byte[] partialData = new byte[numBytes];
		      System.arraycopy(data, offset, partialData, 0, numBytes);
			content.put(DATA, partialData);		
			content.put(SIZE, partialData.length);
		}
		int dataID = (int)dbInstance.insert(RSDATA_TABLE, "",  content);
		return (dataID != -1);
	}

	/**
	 * Sums chunk sizes over all records of this store by joining each chunk to its parent row and
	 * filtering on this store's id.
	 */
	public int getSize() throws RecordStoreNotOpenException {
		String s = "select sum(size) from " + RSDATA_TABLE + " JOIN " + RECORD_TABLE + " ON " + RECORD_TABLE + "." + RECORD_ID + 
		" = " + RSDATA_TABLE + "." + RECORD_ID_FK + 
		" AND " + RECORD_TABLE + "." + RS_ID_FK + " = " + rsID; 
		SQLiteStatement s1 = dbInstance.compileStatement(s);
		int size = -1;
		try{
			size = (int)s1.simpleQueryForLong();
		}finally{
			s1.close();
		}
		return  size;
	}


	public int getSizeAvailable() throws RecordStoreNotOpenException {
		return 0;
	}


	public int getTotalSize() throws RecordStoreNotOpenException {
		return 0;
	}

	/**
	 * Returns the number of chunk rows removed; callers treat 0 as an unknown record id.
	 */
	private int deleteDataRecords(int parentRecordId){
		return dbInstance.delete(RSDATA_TABLE, RECORD_ID_FK + " =?",
				new String[]{Integer.toString(parentRecordId)});
	}
	/**
	 * A record stored as exactly one chunk is updated in place when the new data fits in one
	 * chunk. A record with no chunks is an invalid ID, and any other case goes through
	 * setLargeRecord.
	 */
	public void setRecord(int parentRecordId, byte[] data, int offset, int numBytes)
			throws InvalidRecordIDException, RecordStoreException,
			RecordStoreFullException {
		try{
			int recordsNum = getNumDataRecords(parentRecordId);
			// An in-place update is possible only when exactly one chunk exists and the new bytes
			// still fit in a single chunk.
			if(recordsNum == 1 && numBytes <= MAX_RECORD_SIZE){
				ContentValues content = new ContentValues(3);
				try{
					if(offset == 0 && numBytes == data.length){
						content.put(DATA, data); // the  data chunk
						content.put(SIZE, data.length);		
					} else{
						putPartialData(offset, numBytes,  data, content);	
						content.put(SIZE, numBytes);			
					}
				}catch(IndexOutOfBoundsException ioe){
					throw new RecordStoreException(ioe);
				}
				// Matching on record_id_fk updates exactly one row here, because recordsNum was
				// just found to be 1.
				int rows = dbInstance.update(RSDATA_TABLE, content, RECORD_ID_FK + "=?",
						new String[]{Integer.toString(parentRecordId) });
				if(rows == 0){
					throw new InvalidRecordIDException(new Exception());
				}
			}else if(recordsNum == 0){
				throw new InvalidRecordIDException(new Exception());
			}else{
				// Reached for records with several chunks, and for single-chunk records given more
				// than MAX_RECORD_SIZE bytes; in both cases the chunks are replaced wholesale.
				setLargeRecord(parentRecordId, data, offset, numBytes);
			}
		}catch(InvalidRecordIDException rsie){
			// Wrapping the exception keeps the cause while rethrowing the same type. Other
			// exceptions apart from SQLException are logged and rethrown as RecordStoreException.
			throw new InvalidRecordIDException(rsie);
		}catch(SQLException rse){
			// SQLite failures are reported as RecordStoreFullException.
			throw new RecordStoreFullException(rse);
		}catch(Exception e){
			TLog.log("setRecord ex " + e.toString());
			throw new RecordStoreException(e);
		}
	}

	/**
	 * Deletes every chunk and rewrites the bytes as new chunks in one transaction, so a failed
	 * write keeps the old chunks. The parent row and the record id stay unchanged. If no chunks
	 * were deleted, nothing is written and the method returns normally.
	 */
	private void setLargeRecord(int parentRecordId, byte[] data, int offset, int numBytes) throws RecordStoreException{
		try {
			dbInstance.beginTransaction();
			int rows = deleteDataRecords(parentRecordId);
			if(rows > 0){
				try{
					if(saveData(parentRecordId, data,  offset, numBytes))
						dbInstance.setTransactionSuccessful();
					else
						throw new RecordStoreException(new Exception());
					}
				catch(IndexOutOfBoundsException ioe){
					TLog.log(" ex", ioe.toString());
					throw new RecordStoreException(ioe);
				}
			   }
		}finally {
			dbInstance.endTransaction();
		}
	}
	/**
	 * Returns one chunk's blob looked up by its rsData id, or null when no such row exists.
	 */
	public byte[] getPartialData(int recordId){
		byte [] data = null;
		Cursor c = dbInstance.rawQuery("SELECT " + DATA + " FROM " + RSDATA_TABLE + 
				" WHERE " + RSDATA_ID + " = ?", new String [] {Integer.toString(recordId)});
		if(c.moveToNext()) {
			data = c.getBlob(0);
            c.close();
		}else{
			c.close();
		}
        return data;
    
	}

    /**
     * Fills ids with the record's chunk ids in ascending order, which is their write order. The
     * array must have room for every chunk, so getRecord sizes it with getNumDataRecords.
     */
    public void getDataRecordIds(int parentRecordId, int[] ids) throws RecordStoreException
    {
	  String sql = "SELECT " + RECORD_ID + " FROM " + RSDATA_TABLE + " WHERE " + RECORD_ID_FK + " = ? ORDER BY " + RECORD_ID;
	  int indx = 0;
	  Cursor c = dbInstance.rawQuery(sql, new String[] { Integer.toString(parentRecordId) });
	  while (c.moveToNext()) {
        int nextIndx = indx + 1;
		ids[indx] = c.getInt(0);
        indx = nextIndx;
	  }
	  c.close();
    }

	@Override
	public int getNextRecordID() throws RecordStoreNotOpenException,
			RecordStoreException {
		return 0;
	}

}
