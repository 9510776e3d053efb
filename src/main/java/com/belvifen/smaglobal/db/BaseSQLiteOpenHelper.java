/*
 * Opens a database whose schema comes from a caller-supplied create statement. On any version
 * increase, it runs the supplied delete statement and then recreates the schema, so every stored
 * row is discarded.
 */
package com.belvifen.smaglobal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseSQLiteOpenHelper extends SQLiteOpenHelper {
    String sqlCreate;
    String sqlDelete;

    public BaseSQLiteOpenHelper(Context context, String name, int version, String sqlCreate, String sqlDelete) {
        // A null cursor factory makes queries use the default cursor.
        super(context, name, null, version);
        this.sqlCreate = sqlCreate;
        this.sqlDelete = sqlDelete;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(sqlDelete);
        onCreate(db);
    }
}
