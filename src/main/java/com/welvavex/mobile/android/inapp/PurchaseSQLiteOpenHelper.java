/*
 * Builds the two tables of the purchase database on first open, taking every table and column name
 * from SQLitePurchaseManager's constants so the schema and the manager's queries share one set of
 * names.
 */
package com.welvavex.mobile.android.inapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the purchase database used by SQLitePurchaseManager: the purchases and the receipts
 * still to be registered with the server.
 */
public class PurchaseSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Name and version pass straight to SQLiteOpenHelper, which uses them to pick the database
     * file and to decide whether onCreate or onUpgrade runs.
     */
    public PurchaseSQLiteOpenHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The timestamp, expiration and sku are stored as integers.
        db.execSQL("CREATE TABLE " + SQLitePurchaseManager.PURCHASE_DB_PURCHASE_TABLE + " ("
                + SQLitePurchaseManager.ID + " INTEGER PRIMARY KEY, "
                + SQLitePurchaseManager.USER + " TEXT, "
                + SQLitePurchaseManager.TIMESTAMP + " INTEGER, "
                + SQLitePurchaseManager.EXPIRATION + " INTEGER, "
                + SQLitePurchaseManager.WELVAVEX_SKU + " INTEGER);");
        // The signed receipt and its signature are kept as text beside the user and sku.
        db.execSQL("CREATE TABLE " + SQLitePurchaseManager.PURCHASE_DB_REGISTER_TABLE + " ("
                + SQLitePurchaseManager.ID + " INTEGER PRIMARY KEY, "
                + SQLitePurchaseManager.USER + " TEXT, "
                + SQLitePurchaseManager.WELVAVEX_SKU + " INTEGER, "
                + SQLitePurchaseManager.SIGNED_RECEIPT + " TEXT, "
                + SQLitePurchaseManager.SIGNATURE + " TEXT);");
    }

    /**
     * Version 1 is the only version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
