/*
 * Stores one user profile row, that user's workout programs and each program's ordered triggers in
 * a local SQLite database. The constructor opens a writable database at once, and every query
 * method uses that handle until close() sets it to null. Users are looked up by the server id read
 * from ConfigurationManager.userId, and programs by the local row id of the user. The three insert
 * statements are compiled on first use, reused, and cleared after each insert. Inserting a new
 * user seeds four predefined programs, and saving a program writes its triggers in the same
 * transaction. The new row ids are written back into the program and trigger objects.
 */
package com.welvavex.mobile.android.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.ProgramTrigger;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.tracking.ProgramWorkout;

import java.util.Vector;

public class SQLiteUserProfileManager extends UserProfileManager {

	/**
	 * Opening here means the instance is usable directly after construction.
	 */
	public SQLiteUserProfileManager(Context context) {
		openDataBase(context);
	}

	/**
	 * Each insert binds null for this column and takes the new row id from executeInsert.
	 */
	public static final String ID = "_id";

	
	/**
	 * Name and version are handed to the open helper, which decides whether to create or upgrade
	 * the database.
	 */
	public static final String USER_PROFILE_DB = "USER_PROFILE_DB4";
	public static final int USER_DB_VERSION = 5;
	
	public static final String USER_PROFILE_DB_USER_PROFILE_TABLE = USER_PROFILE_DB + "_USER_PROFILE_TABLE";
	public static final String USERNAME = "username";
	public static final String SYNCHRONIZED_DATE = "synced_date";
	public static final String SERVER_ID = "server_id";
	
	public static final String USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE = "USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE";
	public static final String TRIGGER_ORDER = "trigger_order";
	public static final String TRIGGER_TYPE = "trigger_type";
	public static final String TRIGGER_VALUE = "trigger_value";
	
	public static final String USER_PROFILE_DB_PROGRAM_TABLE = "USER_PROFILE_DB_PROGRAM_TABLE";
	public static final String USER_ID = "user_id";
	public static final String PROGRAM_NAME = "name";
	public static final String PROGRAM_ID = "program_id";


	/**
	 * Compiled lazily against db; they belong to that database handle.
	 */
	private SQLiteStatement insertUserRecord;
	private SQLiteStatement insertProgram;
	private SQLiteStatement insertTrigger;
	
	private SQLiteDatabase db;

	/**
	 * Existence is checked by the configured server id, not by userName; the update path writes
	 * only the synced date, so the name is used only when the row is first inserted.
	 */
	public void saveUserInfo(String userName, int wasSynchronized) {
		if (!exists(ConfigurationManager.userId.get())) {
			insertUserInfo(userName, wasSynchronized);
		} else {
			updateUserInfo(userName, wasSynchronized);
		}
	}
	
	/**
	 * The row gets -1 as its synced date, the same value getSyncedDate returns when no row exists.
	 */
	public void ensureUser(String userName) {
		if (!exists(ConfigurationManager.userId.get())) {
			insertUserInfo(userName, -1);
		}
	}

	/**
	 * Returns the synced date of the first matching row, or -1 when no row has this server id.
	 */
	public int getSyncedDate(long serverId) {
		int result = -1;

		Cursor c = db.rawQuery("SELECT " + SYNCHRONIZED_DATE
				+ " FROM " + USER_PROFILE_DB_USER_PROFILE_TABLE
				+ " WHERE " + SERVER_ID + " = '" + serverId + "'", null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}
	
	/**
	 * SELECT EXISTS always yields one row holding 0 or 1, so the check is only against 1.
	 */
	public boolean exists(long serverId) {
		boolean result = false;

		Cursor c = db.rawQuery("SELECT EXISTS (SELECT * FROM "
				+ USER_PROFILE_DB_USER_PROFILE_TABLE + " WHERE "
				+ SERVER_ID + " = '" + serverId + "')", null);
		if (c.moveToFirst()) {
			if (c.getInt(0) == 1) {
				result = true;
			}
		}
		c.close();
		return result;
	}
	
	/**
	 * Gives the local row id used as user_id in the program table, or -1 when the server id is
	 * unknown; the value is read through getInt.
	 */
	public long getIdForUser(long serverId) {
		long id = -1;
		Cursor c = db.rawQuery("SELECT " + ID + " FROM " + USER_PROFILE_DB_USER_PROFILE_TABLE + " WHERE " + SERVER_ID + " = " + serverId, null);
		if (c.moveToFirst()) {
			id = c.getInt(0);
		}
		c.close();
		return id;
	}
	
	private final void insertUserInfo(String userName, int wasSynchronized) {

		if (insertUserRecord == null) {
			insertUserRecord = db.compileStatement("INSERT INTO "
					+ USER_PROFILE_DB_USER_PROFILE_TABLE + " (" + ID + ","
					+ USERNAME + "," + SYNCHRONIZED_DATE
					+ "," + SERVER_ID + ") VALUES (?, ?, ?, ?);");
		}
		// SQLite bind parameters are numbered from 1, in the column order of the INSERT.
		int index = 1;

		SQLiteStatement stmt = insertUserRecord;
		stmt.bindNull(index++);
		stmt.bindString(index++, userName);
		stmt.bindLong(index++ + 0, wasSynchronized);
		stmt.bindLong(index++, ConfigurationManager.userId.get());
		long id = insertUserRecord.executeInsert();
		insertUserRecord.clearBindings();
		// Runs only after a successful insert, so every new user starts with the default programs.
		ensureDefaultPrograms(id);
	}

	/**
	 * Matches rows by the configured server id, not by a passed value.
	 */
	private final void updateUserInfo(String userName, int wasSynchronized) {
		ContentValues cv_user = new ContentValues();
		cv_user.put(SYNCHRONIZED_DATE, wasSynchronized);
		int nAffectedNum = db.update(USER_PROFILE_DB_USER_PROFILE_TABLE, cv_user, SERVER_ID
				+ " = " + ConfigurationManager.userId.get(), null);
		Debug.debugWrite("SQLUPM:: affectedNum= " + nAffectedNum);
	}
	
	/**
	 * A userID of -1, as getIdForUser returns for an unknown user, saves nothing. A program id of
	 * -1 means the program was never stored, so it is inserted; otherwise it is updated in place.
	 */
	public void saveProgramInfo(ProgramWorkout program, long userID){
		if (userID != -1) {
			if (program.getId() == -1) {
				insertProgramInfo(program, userID);
			} else {
				updateProgramInfo(program);
			}
		}
	}
	
	public void deleteProgramInfo(long id){
		db.delete(USER_PROFILE_DB_PROGRAM_TABLE, ID + " = " + id, null);
	}
	
	private final void insertProgramInfo(ProgramWorkout program, long userID){

		// If any step throws before setTransactionSuccessful, endTransaction in finally rolls back
		// the program row and any triggers already written.
		db.beginTransaction();
		try {
			if (insertProgram == null) {
				insertProgram = db.compileStatement("INSERT INTO "
						+ USER_PROFILE_DB_PROGRAM_TABLE + " (" + ID + "," + PROGRAM_NAME  +"," + USER_ID + ") VALUES (?, ?, ?);");
			}
			int index = 1;
			
			SQLiteStatement stmt = insertProgram;
			stmt.bindNull(index++);
			stmt.bindString(index++, program.getName());
			stmt.bindLong(index++, userID);
			long programID = insertProgram.executeInsert();
			// The row id is narrowed to int to fit the program's id field.
			program.setId((int) programID);
			insertProgram.clearBindings();
			Vector triggers = program.getTriggers();
			// The position in the vector becomes trigger_order, which getProgram sorts by when
			// reading the program back.
			for(int i = 0; i < triggers.size(); i++){
				ProgramTrigger trigger = (ProgramTrigger)triggers.elementAt(i);
				insertTrigger(trigger, i, programID);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Triggers with an id are rewritten in place with their current position; those still at -1
	 * are inserted under this program.
	 */
	private final void updateProgramInfo(ProgramWorkout program){
		db.beginTransaction();
		try {
			ContentValues cv_user = new ContentValues();
			cv_user.put(PROGRAM_NAME, program.getName());
			int nAffectedNum = db.update(USER_PROFILE_DB_PROGRAM_TABLE, cv_user, ID
					+ " = " + program.getId(), null);
			Debug.debugWrite("SQLUPM:: affectedNum= " + nAffectedNum);
			Vector triggers = program.getTriggers();
			for(int i = 0; i < triggers.size(); i++){
				ProgramTrigger trigger = (ProgramTrigger)triggers.elementAt(i);
				if (trigger.getId() != -1) {
					ContentValues cv_trigger = new ContentValues();
					cv_trigger.put(TRIGGER_ORDER, i);
					cv_trigger.put(TRIGGER_TYPE, trigger.getTriggerType());
					cv_trigger.put(TRIGGER_VALUE, trigger.getTriggerValue());
					db.update(USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE, cv_trigger, ID
							+ " = " + trigger.getId(), null);
				} else{
			        insertTrigger(trigger, i, program.getId());
				}
			}
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Seeds only when the user owns no program at all. The predefined programs go in as 1, 2, 4,
	 * 3, so their row ids ascend in that order. Each insert runs in its own transaction.
	 */
	public final void ensureDefaultPrograms(long userID){
		Cursor c = db.rawQuery("SELECT EXISTS (SELECT * FROM "
				+ USER_PROFILE_DB_PROGRAM_TABLE + " WHERE "
				+ USER_ID + " = " + userID + ")", null);
		boolean exists = false;
		if (c.moveToFirst()) {
			int result = c.getInt(0);
			if (result == 1) {
				exists = true;
			}
		}
		c.close();
		if(!exists){
			ProgramWorkout program = new ProgramWorkout(ProgramWorkout.getProgramName(1), ProgramWorkout.getPredefinedTriggers(1));
			insertProgramInfo(program, userID);
			program = new ProgramWorkout(ProgramWorkout.getProgramName(2), ProgramWorkout.getPredefinedTriggers(2));
			insertProgramInfo(program, userID);
			program = new ProgramWorkout(ProgramWorkout.getProgramName(4), ProgramWorkout.getPredefinedTriggers(4));
			insertProgramInfo(program, userID);
			program = new ProgramWorkout(ProgramWorkout.getProgramName(3), ProgramWorkout.getPredefinedTriggers(3));
			insertProgramInfo(program, userID);
		}
	}
	
	/**
	 * Called from inside the caller's transaction; the new row id is written back to the trigger.
	 */
	private final void insertTrigger(ProgramTrigger trigger, int triggerOrder, long programID){
		if (insertTrigger == null) {
			insertTrigger = db.compileStatement("INSERT INTO "
					+ USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE + " (" + ID + ","
					+ TRIGGER_ORDER + "," + TRIGGER_TYPE + "," + TRIGGER_VALUE +"," + PROGRAM_ID + ") VALUES (?, ?, ?, ?, ?);");
		}
		int index = 1;

		SQLiteStatement stmt = insertTrigger;
		stmt.bindNull(index++);
		stmt.bindLong(index++, triggerOrder);
		stmt.bindLong(index++, trigger.getTriggerType());
		stmt.bindLong(index++, trigger.getTriggerValue());
		stmt.bindLong(index++, programID);
		long id = insertTrigger.executeInsert();
		trigger.setId((int) id);
		insertTrigger.clearBindings();

	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getProgramList(long userID){
		return db.rawQuery("SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TABLE + " WHERE " + USER_ID + " = " + userID, null);
	}
	
	/**
	 * Returns null when no program has this id. Columns are read by position from SELECT *: the
	 * program's id is column 0 and its name column 1; a trigger's id is column 0, its type column
	 * 2 and its value column 3.
	 */
	public ProgramWorkout getProgram(long id){
		ProgramWorkout program = null;
		Cursor c = db.rawQuery("SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TABLE + " WHERE " + ID + " = " + id, null);
		if (c.moveToFirst()){
			// c.getInt(0) is the program's own id, so this selects that program's triggers in
			// stored order.
			Cursor triggers = db.rawQuery("SELECT * FROM " + USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE + " WHERE " + PROGRAM_ID + " = " + c.getInt(0) + " ORDER BY " + TRIGGER_ORDER + " ASC", null);
			Vector triggerList = new Vector(triggers.getCount());
			while(triggers.moveToNext()){
				ProgramTrigger trigger = new ProgramTrigger(triggers.getInt(2),triggers.getInt(3));
				trigger.setId(triggers.getInt(0));
				triggerList.add(trigger);
			}
			triggers.close();
			program = new ProgramWorkout(c.getString(1), triggerList);
			program.setId(c.getInt(0));
		}
		c.close();
		return program;
	}

	/**
	 * getWritableDatabase lets the helper create or upgrade the schema before db is assigned.
	 */
	private final void openDataBase(Context context) {
		UserProfileSQLiteOpenHelper helper = new UserProfileSQLiteOpenHelper(context, USER_PROFILE_DB, null, USER_DB_VERSION);
		db = helper.getWritableDatabase();
	}

	/**
	 * Setting db to null makes a second close a no-op; other methods called afterwards would find
	 * db null.
	 */
	public final void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

}
