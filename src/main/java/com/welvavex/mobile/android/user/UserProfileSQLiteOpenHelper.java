/*
 * Builds the SQLite schema behind the user profile store: profiles, programs linked to a profile
 * through USER_ID, and triggers linked to a program through PROGRAM_ID. SQLiteOpenHelper runs
 * onCreate for a new database and onUpgrade when the constructor's version exceeds the stored one;
 * upgrading drops all three tables, discarding their rows.
 */
package com.welvavex.mobile.android.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the user profile database used by SQLiteUserProfileManager: profiles, their workout
 * programs and each program's ordered triggers. Program and trigger columns are in the order the
 * manager reads them by index.
 */
public class UserProfileSQLiteOpenHelper extends SQLiteOpenHelper {

	public UserProfileSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes ID an alias of SQLite's rowid, so inserts without an ID get
		// one assigned.
		db.execSQL("CREATE TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_USER_PROFILE_TABLE + " ("
				+ SQLiteUserProfileManager.ID + " INTEGER PRIMARY KEY, "
				+ SQLiteUserProfileManager.USERNAME + " TEXT, "
				+ SQLiteUserProfileManager.SYNCHRONIZED_DATE + " INTEGER, "
				+ SQLiteUserProfileManager.SERVER_ID + " INTEGER);");
		db.execSQL("CREATE TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TABLE + " ("
				+ SQLiteUserProfileManager.ID + " INTEGER PRIMARY KEY, "
				+ SQLiteUserProfileManager.PROGRAM_NAME + " TEXT, "
				+ SQLiteUserProfileManager.USER_ID + " INTEGER);");
		// No foreign keys are declared, so the tables are linked only by the stored ID values.
		db.execSQL("CREATE TABLE " + SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE + " ("
				+ SQLiteUserProfileManager.ID + " INTEGER PRIMARY KEY, "
				+ SQLiteUserProfileManager.TRIGGER_ORDER + " INTEGER, "
				+ SQLiteUserProfileManager.TRIGGER_TYPE + " INTEGER, "
				+ SQLiteUserProfileManager.TRIGGER_VALUE + " INTEGER, "
				+ SQLiteUserProfileManager.PROGRAM_ID + " INTEGER);");
	}

	/**
	 * Older tables are replaced by the current ones.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets the upgrade run even when a table was never created.
		db.execSQL("DROP TABLE IF EXISTS " + SQLiteUserProfileManager.USER_PROFILE_DB_USER_PROFILE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TRIGGER_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + SQLiteUserProfileManager.USER_PROFILE_DB_PROGRAM_TABLE);
		// Reusing onCreate gives an upgraded database the same schema as a fresh one.
		onCreate(db);
	}
}
