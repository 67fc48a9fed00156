/*
 * Keeps one row per day of smoke counts in an SQLite table named Statistics and answers seven-day
 * summaries from it. A singleton built on first use holds an AppDBHelper made from the first
 * Context passed in. addDataToDB is the write path SharedPreferecesUtil uses: it finds a row by
 * date and updates it, or inserts one. The read methods take the seven rows with the latest dates
 * and combine them with the price per cigarette or the target count read from
 * SharedPreferecesUtil.
 */
package com.landaza.nosmokingalarm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.landaza.nosmokingalarm.helper.AppDBHelper;
import com.landaza.nosmokingalarm.model.Stats;

import java.util.ArrayList;
import java.util.HashMap;

public class SmokeStatisticsDB {
    public final static String TAG = SmokeStatisticsDB.class.getSimpleName();
    private static SmokeStatisticsDB instance ;
    /**
     * Static and set only by the first getInstance call, so every other method needs getInstance
     * to have run first.
     */
    private static AppDBHelper mAppDBHelper;

    private static final String COMMA_SEP = ",";
    private static final String TABLE_NAME = "Statistics";
    private static final String COL_ID = "_ID";

    private static final String COL_DATE = "date";
    private static final String COL_COUNT = "count";
    private static final String DATETIME = " DATETIME";
    private static final String INT_TYPE = " INT";
    private static final String TEXT_TYPE = " TEXT";

    /**
     * The date is stored in "yyyy-MM-dd" form, so ORDER BY date as text is also chronological
     * order. The count column is an integer, so it compares with the target as a number.
     */
    public static final  String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + COL_ID +
                    " integer primary key autoincrement " +
                    COMMA_SEP + COL_DATE +
                    DATETIME + COMMA_SEP + COL_COUNT +INT_TYPE + ");";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static  SmokeStatisticsDB getInstance(Context context){
        if(instance == null){
            instance = new SmokeStatisticsDB();
            mAppDBHelper = new AppDBHelper(context);
        }
        return instance;
    }

    /**
     * Drops and recreates the table, deleting all daily rows; the drop must come first, since
     * CREATE TABLE fails on an existing table.
     */
    public void dropDB() {
        SQLiteDatabase db = mAppDBHelper.getWritableDatabase();
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    // updates the row of the same date if one exists, otherwise inserts a new one
    public void addDataToDB(Stats smokeStatistics) {
        SQLiteDatabase db = mAppDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(COL_COUNT, smokeStatistics.getCount());
        values.put(COL_DATE, smokeStatistics.getDate());

        // Matches the exact date string, so one day maps to one row only while every caller uses
        // the same "yyyy-MM-dd" form.
        String selectQry = "select * from Statistics where date = ?";
        Cursor cursor = db.rawQuery(selectQry, new String[]{String.valueOf(smokeStatistics.getDate())});

        // Only the first matching row is used; its id, column 0, picks the row that updateRow
        // overwrites with the new count.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            smokeStatistics.setId(cursor.getInt(0));
            smokeStatistics.setDate(cursor.getString(1));
            smokeStatistics.setCount(smokeStatistics.getCount());
            cursor.close();
            updateRow(smokeStatistics);
        } else {
            Log.d(TAG, "value inserted " + smokeStatistics.toString());
            cursor.close();
            db.insert(TABLE_NAME, null, values);
        }
    }

    private void updateRow(Stats smokeStatistics) {
        Log.d(TAG, "value updated " + smokeStatistics.toString());
        SQLiteDatabase db = mAppDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(COL_COUNT, smokeStatistics.getCount());
        values.put(COL_DATE, smokeStatistics.getDate());

        // Matches on the primary key, so at most one row changes; both count and date are
        // rewritten.
        String selection = COL_ID + " = " + smokeStatistics.getId();
        db.update(TABLE_NAME, values, selection,null);
    }


    /**
     * Returns up to seven rows, newest date first, each priced as count times the stored price per
     * cigarette, e.g. count 5 at price 10 gives 50. Column indexes 0, 1 and 2 follow the column
     * order in SQL_CREATE_ENTRIES. An empty table gives an empty list.
     */
    public ArrayList<Stats> getData(Context context) {
        int finalPrice = SharedPreferecesUtil.getInstance(context).getSmokePrice();
        Log.d(TAG, "smoke price " + finalPrice);
        ArrayList<Stats> arrayListSmokeStats = new ArrayList<>();
        SQLiteDatabase db = mAppDBHelper.getReadableDatabase();
        String selectQry = "select * from Statistics ORDER BY date DESC LIMIT 7;";

        Cursor cursor = db.rawQuery(selectQry,null);

        if (cursor.moveToFirst()) {
            do {
                Stats smokeStatistics = new Stats();
                smokeStatistics.setId(cursor.getInt(0));
                smokeStatistics.setDate(cursor.getString(1));
                smokeStatistics.setCount(cursor.getInt(2));
                smokeStatistics.setSmokePrice(smokeStatistics.getCount()*finalPrice);
                arrayListSmokeStats.add(smokeStatistics);
            }while(cursor.moveToNext());
            Log.d(TAG, "array list is " + arrayListSmokeStats.toString());
        } else {
            Log.d(TAG, "array list is empty " + arrayListSmokeStats.toString());
        }
        cursor.close();
        return arrayListSmokeStats;
    }

    /**
     * Returns a map with keys "totalCount" and "totalPrice", the price being the summed count
     * times the price per cigarette, e.g. 12 smokes at 10 gives 120.
     */
    public HashMap<String, Integer> getTotalCountPriceLast7Days(Context context) {
        HashMap<String, Integer> totalCountPrice = new HashMap<>();
        int totalSmokeCount = 0;
        int finalPrice = SharedPreferecesUtil.getInstance(context).getSmokePrice();
        Log.d(TAG, "smoke price " + finalPrice);
        SQLiteDatabase db = mAppDBHelper.getReadableDatabase();
        // The sum runs over the seven latest dates, the same rows getData returns.
        String selectQry = "select  SUM(count) FROM (select count FROM Statistics ORDER BY date DESC LIMIT 7);";

        Cursor cursor = db.rawQuery(selectQry,null);

        // An aggregate without GROUP BY yields one row even on an empty table, with a NULL sum, so
        // this branch is taken in that case too.
        if (cursor.moveToFirst()) {
            totalSmokeCount = cursor.getInt(0);
            finalPrice= finalPrice*totalSmokeCount;
        } else {
            Log.d(TAG, "data does not exist ");
            finalPrice=0;
        }
        cursor.close();
        totalCountPrice.put("totalCount", totalSmokeCount);
        totalCountPrice.put("totalPrice", finalPrice);
        return  totalCountPrice;
    }
    public int getThresholdCountLast7Days(Context context) {
        // The target is read from preferences on each call, so a changed target also applies to
        // rows stored earlier.
        int targetSmokeCount = SharedPreferecesUtil.getInstance(context).getTargetSmokeCount();
        SQLiteDatabase db = mAppDBHelper.getReadableDatabase();
        // Counts the days at or over the target among the seven latest dates, so at most 7.
        String selectQry = "select  *  FROM (select * FROM Statistics ORDER BY date DESC LIMIT 7) WHERE count >= ?;";

        Cursor cursor = db.rawQuery(selectQry, new String[]{String.valueOf(targetSmokeCount)});
        int count = cursor.getCount();
        cursor.close();

        return count;
    }
}
