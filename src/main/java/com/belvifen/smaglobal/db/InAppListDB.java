/*
 * Keeps a local SQLite log of in-app purchases keyed by order id, with three independent 0/1 flags
 * per row. insert records a purchase with every flag at 0. The update* methods set flags by order
 * id, and the two select methods return rows whose IS_PROCESSED or IS_PROCESSED_FOR_GOOGLE flag is
 * still 0. Each method opens a handle through the shared helper and closes it before returning, so
 * no connection is held between calls. Failures are printed and reported as false, -1 or null
 * rather than thrown.
 */
package com.belvifen.smaglobal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class InAppListDB {
    private static final String DB_NAME = "InAppList.db";
    /**
     * Raising this version makes the helper drop and recreate InAppList, which loses every logged
     * purchase.
     */
    private static final int CURRENT_VERSION = 1;
    private static final String TABLE_NAME = "InAppList";

    private static final String COL_ORDER_ID = "ORDER_ID";
    private static final String COL_USER_CODE = "USER_CODE";
    private static final String COL_SKU = "SKU";
    private static final String COL_TOKEN = "TOKEN";
    private static final String COL_IS_PROCESSED = "IS_PROCESSED";
    private static final String COL_IS_FAKE = "IS_FAKE";
    private static final String COL_IS_PROCESSED_FOR_GOOGLE = "IS_PROCESSED_FOR_GOOGLE";
    private static final String COL_CREATE_DATE = "CREATE_DATE";

    /**
     * Because ORDER_ID is the primary key, a second insert with the same order id fails. The flag
     * columns are nullable, but insert always writes 0 into them.
     */
    private static final String SQL_CREATE = "CREATE TABLE InAppList (" +
            "ORDER_ID TEXT PRIMARY KEY, " +
            "USER_CODE TEXT NOT NULL, " +
            "SKU TEXT NOT NULL, " +
            "TOKEN TEXT NOT NULL, " +
            "IS_PROCESSED INTEGER, " +
            "IS_FAKE INTEGER, " +
            "IS_PROCESSED_FOR_GOOGLE INTEGER, " +
            "CREATE_DATE TEXT );";

    private static final String SQL_DELETE = "DROP TABLE IF EXISTS InAppList";

    /**
     * Created once per instance. The helper only opens the database file when a readable or
     * writable handle is requested.
     */
    private BaseSQLiteOpenHelper mDbHelper = null;

    public InAppListDB(Context context) {
        mDbHelper = new BaseSQLiteOpenHelper(context, DB_NAME, CURRENT_VERSION, SQL_CREATE, SQL_DELETE);
    }

    /**
     * Returns true only when a new row was written. A null or empty orderId, sku or token is
     * rejected before the database is touched, but userCode is not checked here. A null userCode,
     * or a duplicate order id, makes db.insert return -1, so the result is false.
     */
    public boolean insert(String userCode, String orderId, String sku, String token) {
        SQLiteDatabase db = null;

        if (mDbHelper == null || orderId == null || "".equals(orderId) || sku == null || "".equals(sku) || token == null || "".equals(token)) {
            return false;
        }

        try {
            db = mDbHelper.getWritableDatabase();
            Date date = new Date();
            // The timestamp is formatted in UTC. For example, a purchase at 18:30 local time in
            // UTC+9 is stored as 09:30 on the same day.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strCreateDate = dateFormat.format(date);

            ContentValues values = new ContentValues();
            values.put(COL_ORDER_ID, orderId);
            values.put(COL_USER_CODE, userCode);
            values.put(COL_SKU, sku);
            values.put(COL_TOKEN, token);
            // All three flags start at 0, so a new row appears in both selectForServer and
            // selectForGoogle until it is marked.
            values.put(COL_IS_PROCESSED, 0);
            values.put(COL_IS_FAKE, 0);
            values.put(COL_IS_PROCESSED_FOR_GOOGLE, 0);
            values.put(COL_CREATE_DATE, strCreateDate);

            long result = db.insert(TABLE_NAME, null, values);
            if (result == -1) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // This line is reached only after an exception was caught, and by then the finally block
        // has already closed the handle.
        return false;
    }

    /**
     * Returns the number of rows changed: 1 when the order id exists and 0 when it does not.
     * Returns -1 for empty input or on an exception. Setting IS_PROCESSED removes the row from
     * selectForServer results.
     */
    public int updateIsProcessed(String orderId) {
        SQLiteDatabase db = null;

        if (mDbHelper == null || orderId == null || "".equals(orderId)) {
            return -1;
        }

        try {
            db = mDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_IS_PROCESSED, 1);
            return db.update(TABLE_NAME, values, "ORDER_ID = ?", new String[] { orderId });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return -1;
    }

    /**
     * Sets fake and processed together, so a fake purchase is also excluded from selectForServer.
     * IS_PROCESSED_FOR_GOOGLE is left as it was, so the row can still appear in selectForGoogle.
     */
    public int updateIsFake(String orderId) {
        SQLiteDatabase db = null;

        if (mDbHelper == null || orderId == null || "".equals(orderId)) {
            return -1;
        }

        try {
            db = mDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_IS_PROCESSED, 1);
            values.put(COL_IS_FAKE, 1);
            return db.update(TABLE_NAME, values, "ORDER_ID = ?", new String[] { orderId });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return -1;
    }

    /**
     * Touches only IS_PROCESSED_FOR_GOOGLE, so this flag advances independently of IS_PROCESSED.
     * Return codes are the same as for updateIsProcessed.
     */
    public int updateIsProcessedForGoogle(String orderId) {
        SQLiteDatabase db = null;

        if (mDbHelper == null || orderId == null || "".equals(orderId)) {
            return -1;
        }

        try {
            db = mDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_IS_PROCESSED_FOR_GOOGLE, 1);
            return db.update(TABLE_NAME, values, "ORDER_ID = ?", new String[] { orderId });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return -1;
    }

    /**
     * Returns one user's rows whose IS_PROCESSED flag is 0. The result is an empty list when
     * nothing matches, and null for an empty userCode or on an exception, so callers must tell
     * null apart from empty.
     */
    public ArrayList<InAppDbInfo> selectForServer(String userCode) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] projection = { COL_ORDER_ID, COL_USER_CODE, COL_SKU, COL_TOKEN, COL_CREATE_DATE };
        // userCode is bound through the ? argument rather than concatenated into the clause.
        String selection = COL_IS_PROCESSED + " = 0 AND USER_CODE = ?";
        String[] selectionArg = null;
        ArrayList<InAppDbInfo> list = null;

        if (mDbHelper == null || userCode == null || "".equals(userCode)) {
            return null;
        }

        try {
            db = mDbHelper.getReadableDatabase();
            selectionArg = new String[] { userCode };
            list = new ArrayList<>();
            cursor = db.query(TABLE_NAME, projection, selection, selectionArg, null, null, null);
            // moveToFirst returns false for an empty result, so the do-while is skipped and the
            // list stays empty instead of reading a cursor that has no row.
            if (cursor.moveToFirst()) {
                String orderId = "";
                String userCodeTemp = "";
                String sku = "";
                String token = "";
                String createDate = "";
                InAppDbInfo inAppDbInfo = null;

                do {
                    orderId = cursor.getString(cursor.getColumnIndex(COL_ORDER_ID));
                    userCodeTemp = cursor.getString(cursor.getColumnIndex(COL_USER_CODE));
                    sku = cursor.getString(cursor.getColumnIndex(COL_SKU));
                    token = cursor.getString(cursor.getColumnIndex(COL_TOKEN));
                    createDate = cursor.getString(cursor.getColumnIndex(COL_CREATE_DATE));
                    // The arguments follow InAppDbInfo's parameter order, with userCode first, not
                    // the column order of the projection.
                    inAppDbInfo = new InAppDbInfo(userCodeTemp, orderId, sku, token, createDate);
                    list.add(inAppDbInfo);
                } while (cursor.moveToNext());
            }
            // Every row has been read into InAppDbInfo objects before the finally block closes the
            // cursor and the database.
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Works like selectForServer, but across all users and filtered only on
     * IS_PROCESSED_FOR_GOOGLE = 0. Rows that are already processed or marked fake are still
     * returned until updateIsProcessedForGoogle runs. Returns null only when the helper is missing
     * or on an exception.
     */
    public ArrayList<InAppDbInfo> selectForGoogle() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String[] projection = { COL_ORDER_ID, COL_USER_CODE, COL_SKU, COL_TOKEN, COL_CREATE_DATE };
        String selection = COL_IS_PROCESSED_FOR_GOOGLE + " = 0";
        ArrayList<InAppDbInfo> list = null;

        if (mDbHelper == null) {
            return null;
        }

        try {
            db = mDbHelper.getReadableDatabase();
            list = new ArrayList<>();
            cursor = db.query(TABLE_NAME, projection, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                String orderId = "";
                String userCode = "";
                String sku = "";
                String token = "";
                String createDate = "";
                InAppDbInfo inAppDbInfo = null;

                do {
                    orderId = cursor.getString(cursor.getColumnIndex(COL_ORDER_ID));
                    userCode = cursor.getString(cursor.getColumnIndex(COL_USER_CODE));
                    sku = cursor.getString(cursor.getColumnIndex(COL_SKU));
                    token = cursor.getString(cursor.getColumnIndex(COL_TOKEN));
                    createDate = cursor.getString(cursor.getColumnIndex(COL_CREATE_DATE));
                    inAppDbInfo = new InAppDbInfo(userCode, orderId, sku, token, createDate);
                    list.add(inAppDbInfo);
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }
}
