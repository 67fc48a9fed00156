package com.landaza.nosmokingalarm.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.landaza.nosmokingalarm.util.SmokeStatisticsDB;

/**
 * Opens the database that holds SmokeStatisticsDB's Statistics table. An upgrade drops the table
 * and creates it again, so stored days are lost.
 */
public class AppDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "SmokeStatistics.db";
    private static final int DATABASE_VERSION = 1;

    public AppDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SmokeStatisticsDB.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SmokeStatisticsDB.SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
