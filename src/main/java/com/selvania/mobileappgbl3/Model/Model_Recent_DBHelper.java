/*
 * Defines the SQLite file, table and column names for the device history and builds its table.
 * SQLiteOpenHelper calls onCreate the first time the file is opened and onUpgrade when
 * DEF_DATABASE_VERSION is higher than the version stored in the file.
 */
package com.selvania.mobileappgbl3.Model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class Model_Recent_DBHelper extends SQLiteOpenHelper {
	   protected String ACTIVITY_TAG = this.getClass().getSimpleName();

    // If you change the database schema, you must increment the database version.
    public static final int DEF_DATABASE_VERSION = 1;
    /**
     * Name of the file in the app's databases directory; changing it starts with a new, empty
     * history.
     */
    public static final String DEF_DATABASE_NAME = "Model_Recent_SQLite.db";
    public static final String DEF_DB_TABLE_NAME = "db_recent_history";
    public static final String DEF_DB_FIELD_TYPE = "DeviceType";
    public static final String DEF_DB_FIELD_FRIENDLYNAME = "FriendlyName";
    public static final String DEF_DB_FIELD_IP = "IP";
    public static final String DEF_DB_FIELD_STATUS = "Status";
    public static final String DEF_DB_FIELD_PDFPRINT = "PDFPrint";
    public static final String DEF_DB_FIELD_COLORPRINT = "ColorPrint";
    public static final String DEF_DB_FIELD_DUPLEXPRINT = "DuplexPrint";
    public static final String DEF_DB_FIELD_PDFSCAN = "PDFScan";
    public static final String DEF_DB_FIELD_COLORSCAN = "ColorScan";
    public static final String DEF_DB_FIELD_DUPLEXSCAN = "DuplexScan";

    public Model_Recent_DBHelper(Context context) {
        super(context, DEF_DATABASE_NAME, null, DEF_DATABASE_VERSION);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "Model_Recent_DBHelper() Name : " + DEF_DATABASE_NAME + ", Ver : " + String.valueOf(DEF_DATABASE_VERSION), Model_GlobalVariable.INFO);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _ID comes first, which Model_Recent relies on when it reads column 0 of an all-columns
        // query; AUTOINCREMENT keeps ids rising and never reuses deleted ones, so a larger _ID
        // means a later insert.
        db.execSQL("CREATE TABLE " + DEF_DB_TABLE_NAME + " (" +
        		BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		DEF_DB_FIELD_TYPE + " INTEGER NOT NULL, " +
        		DEF_DB_FIELD_FRIENDLYNAME + " TEXT, " +
                DEF_DB_FIELD_IP + " TEXT, " +
                DEF_DB_FIELD_STATUS + " TEXT, " + 
                DEF_DB_FIELD_PDFPRINT + " INTEGER NOT NULL, " + 
                DEF_DB_FIELD_COLORPRINT + " INTEGER NOT NULL, " +
                DEF_DB_FIELD_DUPLEXPRINT + " INTEGER NOT NULL, " +
                DEF_DB_FIELD_PDFSCAN + " INTEGER NOT NULL, " +
                DEF_DB_FIELD_COLORSCAN + " INTEGER NOT NULL, " +
                DEF_DB_FIELD_DUPLEXSCAN + " INTEGER NOT NULL)");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the old table and start over
        db.execSQL("DROP TABLE IF EXISTS " + DEF_DB_TABLE_NAME);
        // Every upgrade loses all stored history, because the table is dropped before onCreate
        // builds an empty one.
        onCreate(db);
    }
}
