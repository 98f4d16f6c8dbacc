/*
 * Stores purchases and pending server registrations in a local SQLite database, and answers
 * whether a SKU is owned and when it expires. registerPurchase first writes a purchase row with
 * expiration -1 plus a registration row holding the signed receipt, then sends the receipt to the
 * server through DrmInAppPurchase. On success it writes the server's expiration into the purchase
 * row and deletes the registration row. Statements are compiled on first use and cached per
 * instance. Every operation except close needs the database opened by the constructor and not yet
 * closed.
 */
package com.welvavex.mobile.android.inapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.restapi.DrmInAppPurchase;

/**
 * Database class for creating, updating, removing, inserting purchase table in database
 */
public class SQLitePurchaseManager {


    public static final String PURCHASE_DB_PURCHASE_TABLE = "PURCHASE_DB_PURCHASE_TABLE";
    public static final String PURCHASE_DB_REGISTER_TABLE = "PURCHASE_DB_REGISTER_TABLE";
    public static final String PURCHASE_DB = "PURCHASE_DB";
    public static final int PURCHASE_DB_VERSION = 1;

    // Database fields

    public static final String ID = "_id";
    public static final String USER = "user";
    public static final String TIMESTAMP = "timestamp";
    public static final String EXPIRATION = "expiration";
    public static final String WELVAVEX_SKU = "sku";
    public static final String SIGNED_RECEIPT = "signed_receipt";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String GOOGLE_PURCHASE_ID = "purchase_id";
    public static final String SIGNATURE = "signature";

    /**
     * Null after close. Every method other than close dereferences it, so none of them may be
     * called after close.
     */
    private SQLiteDatabase db;

    /**
     * Each statement is compiled on first use and then reused. Bindings are cleared after each run
     * so that values from one call do not linger on the shared statement.
     */
    private SQLiteStatement insertRegistrationInfo;
    private SQLiteStatement insertPurchase;
    private SQLiteStatement updatePurchase;
    private SQLiteStatement fetchExpiration;
    private SQLiteStatement fetchPurchased;

    public SQLitePurchaseManager(Context context) {
        openDataBase(context);
    }

    /**
     * Creates database
     *
     * @param context Context
     */
    private final void openDataBase(Context context) {
        PurchaseSQLiteOpenHelper dbHelper = new PurchaseSQLiteOpenHelper(context, PURCHASE_DB, null, PURCHASE_DB_VERSION);
        // getWritableDatabase triggers the helper's onCreate or onUpgrade when the stored version
        // requires it.
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Close database
     */
    public final void close() {
        if (db != null) {
            db.close();
            // Clearing the field makes a second call to close a no-op.
            db = null;
        }
    }

    /**
     * Register user's purchase
     *
     * @param user       name
     */
    public void registerPurchase(final String user, final VerifiedTransaction purchase, final String signedData, final String signature) {
        registerPurchase(user, purchase, signedData, signature, null);
    }

    /**
     * Register user's purchase with listener
     *
     * @param user               name
     * @param onRegisterListener
     */
    public void registerPurchase(final String user, final VerifiedTransaction purchase, final String signedData, final String signature, final OnRegisterListener onRegisterListener) {
        // The local rows are written before the server call starts, regardless of how that call
        // turns out.
        final long infoId = storePurchase(user, purchase, signedData, signature);
        final RestAPISuccessFailureListener purchaseListener = new RestAPISuccessFailureListener() {
            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception exception) {
                // On failure the registration row stays in place and the purchase row keeps its -1
                // expiration.
                exception.printStackTrace();
                if (onRegisterListener != null) {
                    onRegisterListener.registrationFailed(exception.getMessage());
                }

            }

            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
                // Casts the returned method to DrmInAppPurchase, which is the type built below.
                DateTime expires = ((DrmInAppPurchase) method).getExpirationDate();
                updateExpiration(user, expires.getTime(), purchase.welvavexSKU);
                // infoId is the row ID returned by the register-table insert, captured before the
                // request started.
                clearRegistrationInfo(infoId);
                if (onRegisterListener != null) {
                    onRegisterListener.registrationSuccessful();
                }
            }
        };
        DrmInAppPurchase inAppPurchase = new DrmInAppPurchase(purchaseListener, purchase.welvavexSKU, signedData, signature);
        inAppPurchase.execute();
    }

    /**
     * Store user's purchase information for register
     *
     * @param user       name
     * @return store id
     */
    private long storePurchase(String user, VerifiedTransaction purchase, String signedData, String signature) {
        // -1 is the placeholder expiration until the server's date overwrites it on success.
        savePurchase(user, purchase.purchaseTime, -1, purchase.welvavexSKU);
        return saveRegistrationInfo(user, purchase.welvavexSKU, signedData, signature);
    }

    private void clearRegistrationInfo(long id) {
        // The long ID is concatenated into the SQL text rather than bound as a parameter.
        String query = "DELETE FROM " + PURCHASE_DB_REGISTER_TABLE + " WHERE " + ID + "=" + id;
        db.execSQL(query);
    }

    /**
     * @param welvavexSKU SKU
     * @return a flag of whether product is purchased
     */
    public boolean isPurchased(long welvavexSKU) {
        // Ownership here means only that a row exists. Expiration is not consulted, so a row with
        // -1 or a past date still counts.
        return purchaseExists(welvavexSKU);
    }

    /**
     * @param welvavexSKU SKU
     * @return a flag of whether a purchase of the SKU is stored
     */
    public boolean purchaseExists(long welvavexSKU) {
        final String sql = "SELECT COUNT(sku) FROM " + PURCHASE_DB_PURCHASE_TABLE
                + " WHERE " + WELVAVEX_SKU + "=? ;";
        // The SQL string is built on every call but compiled only the first time.
        if (fetchPurchased == null) {
            fetchPurchased = db.compileStatement(sql);
        }
        fetchPurchased.bindLong(1, welvavexSKU);
        long l = fetchPurchased.simpleQueryForLong();
        fetchPurchased.clearBindings();
        // Counts rows for this SKU belonging to any user.
        return l > 0;
    }

    /**
     * Gets expiration date for a welvavexSKU
     *
     * @param welvavexSKU SKU
     * @return expiration date
     */
    public long getExpiration(long welvavexSKU) {
        final String sql = "SELECT MAX(" + EXPIRATION + ") FROM " + PURCHASE_DB_PURCHASE_TABLE
                + " WHERE " + WELVAVEX_SKU + "=? ;";
        if (fetchExpiration == null) {
            fetchExpiration = db.compileStatement(sql);
        }
        fetchExpiration.bindLong(1, welvavexSKU);
        // Takes the maximum over all rows for this SKU, for any user. A -1 placeholder row is
        // outranked by any real date; for example, rows holding -1 and 5000 yield 5000.
        long l = fetchExpiration.simpleQueryForLong();
        fetchExpiration.clearBindings();
        return l;
    }


    /**
     * insert user info into the register table on the database
     */
    private long saveRegistrationInfo(String user, int welvavexSKU, String signedData, String signature) {
        long retval;

        db.beginTransaction();
        try {
            if (insertRegistrationInfo == null) {
                final String sql = "INSERT OR IGNORE INTO " + PURCHASE_DB_REGISTER_TABLE + " ( " + ID + "," + USER + "," + WELVAVEX_SKU + "," + SIGNED_RECEIPT + "," + SIGNATURE + ") VALUES (?, ?, ?, ?, ? );";
                insertRegistrationInfo = db.compileStatement(sql);
            }

            int index = 1;
            SQLiteStatement statement = insertRegistrationInfo;
            statement.bindNull(index++); // index is null
            statement.bindString(index++, user);
            statement.bindLong(index++, welvavexSKU);
            statement.bindString(index++, signedData);
            statement.bindString(index++, signature);

            // insert info
            retval = statement.executeInsert();
            statement.clearBindings();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return retval;
    }

    public void updateOrInsertPurchase(String user, long timestamp, long expiration, int sku) {
        // Existence is checked by SKU alone, but updateExpiration matches both user and SKU. If
        // the only row for this SKU belongs to another user, nothing is updated and no row is
        // inserted.
        if (purchaseExists(sku)) {
            updateExpiration(user, expiration, sku);
        } else {
            savePurchase(user, timestamp, expiration, sku);
        }
    }

    public void clearAllPurchases() {
        // Removes every purchase row but leaves the registration table untouched.
        db.delete(PURCHASE_DB_PURCHASE_TABLE, null, null);

    }

    /**
     * Add a new purchase
     *
     * @param user
     * @param timestamp
     * @param expiration
     * @param sku
     */
    public void savePurchase(String user, long timestamp, long expiration, int sku) {
        Debug.debugWrite("SQLitePM:: inserting user= " + user + ", timestamp=" + timestamp + ", exp=" + expiration + ", sku=" + sku);
        db.beginTransaction();
        try {
            if (insertPurchase == null) {
                final String sql = "INSERT OR IGNORE INTO " + PURCHASE_DB_PURCHASE_TABLE + " ( " + ID + "," + USER + ","
                        + TIMESTAMP + "," + EXPIRATION + "," + WELVAVEX_SKU + ") VALUES (?, ?, ?, ?,   ? );";
                insertPurchase = db.compileStatement(sql);
            }
            int c = 1;
            SQLiteStatement statement = insertPurchase;
            statement.bindNull(c++);
            statement.bindString(c++, user);
            statement.bindLong(c++, timestamp);
            statement.bindLong(c++, expiration);
            statement.bindLong(c++, sku);

            statement.executeInsert();
            statement.clearBindings();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Update purchase  expiration
     *
     * @param user
     * @param sku
     */
    public void updateExpiration(String user, long expiration, int sku) {
        Debug.debugWrite("SQLitePM:: updating user= " + user + ", exp=" + expiration + ", sku=" + sku);
        db.beginTransaction();
        try {
            if (updatePurchase == null) {
                // Updates every row for this user and SKU; for example, a -1 placeholder row
                // receives the server's date.
                final String sql = "UPDATE " + PURCHASE_DB_PURCHASE_TABLE + " SET " + EXPIRATION + "=? WHERE "
                        + USER + "=? AND " + WELVAVEX_SKU + "=? ;";
                updatePurchase = db.compileStatement(sql);
            }
            int c = 1;
            SQLiteStatement statement = updatePurchase;
            statement.bindLong(c++, expiration);
            statement.bindString(c++, user);
            statement.bindLong(c++, sku);

            statement.execute();
            statement.clearBindings();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * registrationFailed receives the exception's message, which can be null.
     */
    public interface OnRegisterListener {
        void registrationSuccessful();

        void registrationFailed(String exception);
    }
}
