/*
 * Opens and manages the local SQLite database that holds one finder table, whose columns are all
 * TEXT apart from the integer _id. onCreate builds the version 2 schema directly, while onUpgrade
 * brings a version 1 file up by adding reconnect_alarm. Each data helper first fetches the
 * writable database into the shared db field, and close releases whichever handle was stored last.
 */
package com.prirator.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.prirator.tools.ML;

public class FinderDBHelper extends SQLiteOpenHelper {

    private static final String TAG = FinderDBHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "prirator.db";
    private static final int VERSION = 2;
    public static final String TABLE_NAME = "finder";
    public static final String KEY_ID = BaseColumns._ID;
    public static final String NAME = "name";
    public static final String ADDRESS = "address";
    public static final String IMAGE = "image";
    public static final String PHONE_ALARM = "phone_alarm";
    public static final String TINY_ALARM = "tiny_alarm";
    public static final String DISTANCE = "distance";
    public static final String EMAIL_SEND = "email_send";
    public static final String LOST_TIME = "lost_time";
    public static final String LOST_LAT = "lost_lat";
    public static final String LOST_LNG = "lost_lng";
    public static final String RECONNECT_ALARM = "reconnect_alarm";
    private SQLiteDatabase db;

    public FinderDBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "create table " + TABLE_NAME +
                " (" + KEY_ID + " INTEGER PRIMARY KEY," +
                NAME + " TEXT," +
                ADDRESS + " TEXT," +
                IMAGE + " TEXT," +
                PHONE_ALARM + " TEXT," +
                TINY_ALARM + " TEXT," +
                DISTANCE + " TEXT," +
                EMAIL_SEND + " TEXT," +
                LOST_TIME + " TEXT," +
                LOST_LAT + " TEXT," +
                LOST_LNG + " TEXT," +
                RECONNECT_ALARM + " TEXT" +
                ");";
        // A failure here is caught and only its message is passed to ML.e. SQLiteOpenHelper still
        // records the file as created, so onCreate does not run again for it.
        try {
            db.execSQL(CREATE_TABLE);
        } catch (SQLiteException ex) {
            ML.e(TAG, "SQLiteException! " + ex.getMessage());
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade 1 to 2: Add RECONNECT_ALARM column
        if (oldVersion == 1) {
            // Rows that existed before the upgrade get 'off' from the column default. Tables built
            // by onCreate have no default, so new rows get whatever value insert passes.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + RECONNECT_ALARM + " TEXT DEFAULT 'off'");
        }
    }

    /**
     * Does nothing until a data method has run, because only those methods set db.
     */
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    public Cursor query() {
        db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        return cursor;
    }

    /**
     * The key is joined into the SQL as a column name and only the value is bound, so key must be
     * one of the column constants and where must hold exactly one element.
     */
    public Cursor select(String key, String[] where) {
        db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, null, key + "=?", where, null, null, null);
        return cursor;
    }

    /**
     * Returns the new row's _id, or -1 when SQLite rejects the row or the insert throws; the
     * exception is printed, not rethrown.
     */
    public long insert(ContentValues insertValues) {
        db = this.getWritableDatabase();
        long flag = -1;
        try {
            flag = db.insert(TABLE_NAME, null, insertValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public int delete(String key, String[] where) {
        db = this.getWritableDatabase();
        int flag = db.delete(TABLE_NAME, key + "=?", where);
        return flag;
    }

    public int deleteAll() {
        db = this.getWritableDatabase();
        return db.delete(TABLE_NAME, null, null);
    }

    /**
     * Writes only the columns present in updateValues, on rows whose key equals the single bound
     * value, and returns the number of rows changed.
     */
    public int update(ContentValues updateValues, String key, String[] where) {
        db = this.getWritableDatabase();
        return db.update(TABLE_NAME, updateValues, key + "=?", where);
    }
}
