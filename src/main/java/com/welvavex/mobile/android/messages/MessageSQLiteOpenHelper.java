package com.welvavex.mobile.android.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the private message table used by MessageManager. The _id is the server's message id,
 * so a message fetched twice is stored once.
 */
public class MessageSQLiteOpenHelper extends SQLiteOpenHelper
{
	public MessageSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + MessageManager.MESSAGE_DB_TABLE + " ("
				+ MessageManager.ID + " INTEGER PRIMARY KEY, "
				+ MessageManager.BASE_ID + " INTEGER, "
				+ MessageManager.FROM + " TEXT, "
				+ MessageManager.DATE + " INTEGER, "
				+ MessageManager.READ + " INTEGER DEFAULT 0, "
				+ MessageManager.SUBJECT + " TEXT, "
				+ MessageManager.TEXT + " TEXT);");
	}

	/**
	 * Messages are a copy of the server's, so an older table is dropped and fetched again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + MessageManager.MESSAGE_DB_TABLE);
		onCreate(db);
	}
}
