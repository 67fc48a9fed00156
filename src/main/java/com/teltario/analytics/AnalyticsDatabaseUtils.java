/*
 * Maps a version string to a database file name and table name, then opens that database in the
 * app's database directory to count or delete the table's rows. The static block fills the map
 * once at class load, and every public call looks the version up first; an unknown version is
 * logged and yields null, 0 or no action. clearDatabase opens read-write and getRecordNumbers
 * opens read-only, and each closes its own handle, while the public getDatabase hands an open
 * read-only handle to the caller to close.
 */
package com.teltario.analytics;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemProperties;
import android.util.Log;

import java.util.HashMap;

public class AnalyticsDatabaseUtils {
    private static final String TAG = "AnalyticsDatabaseUtils";
    /**
     * Read once at class load: true only when the ro.debuggable property is 1.
     */
    private static final boolean DEBUG = (SystemProperties.getInt("ro.debuggable", 0) == 1);

    /**
     * Filled only through addVersionValue, so a version not registered in the static block is
     * never found.
     */
    private static HashMap<String, VersionValue> sVersionMap =
            new HashMap<String, VersionValue>();

    public static final String VERSION_2_0BETA5 = "2.0beta5";

    static {
        addVersionValue(VERSION_2_0BETA5, "google_analytics_v2.db", "hits2");
    }

    /**
     * A second call with the same version replaces the earlier entry.
     */
    private static void addVersionValue(
            String version, String database, String table) {
        VersionValue value = new VersionValue(database, table);
        sVersionMap.put(version, value);
    }

    public static void clearDatabase(Context context, String version) {
        SQLiteDatabase db = getDatabase(context, version, true);
        if (db != null) {
            VersionValue value = sVersionMap.get(version);
            if (value != null) {
                // A null where clause deletes every row but keeps the table itself.
                db.delete(value.table, null, null);
                if (DEBUG)
                    Log.d(TAG, "db version = " + db.getVersion() + " clean table");
                db.close();
            }
        }
    }

    /**
     * Returns null for an unknown version or a file that can't be opened; otherwise the caller
     * must close the handle.
     */
    public static SQLiteDatabase getDatabase(Context context, String version) {
        return getDatabase(context, version, false);
    }

    private static SQLiteDatabase getDatabase(Context context,
            String version, boolean writable) {
        SQLiteDatabase db = null;

        VersionValue value = sVersionMap.get(version);
        if (value == null) {
            Log.e(TAG, "No version match");
            return null;
        }

        // Resolved against this context's own database directory.
        String dbfile = context.getDatabasePath(value.database).getPath();
        // CREATE_IF_NECESSARY is not set, so a missing file fails here instead of creating an
        // empty database.
        int flags = writable ? SQLiteDatabase.OPEN_READWRITE :
                SQLiteDatabase.OPEN_READONLY;
        try {
            db = SQLiteDatabase.openDatabase(dbfile, null, flags, null);
        } catch (SQLiteCantOpenDatabaseException e) {
            Log.e(TAG, "Couldn't open " + dbfile);
        }

        return db;
    }

    /**
     * Returns 0 both for an empty table and when the database can't be opened.
     */
    public static long getRecordNumbers(Context context, String version) {
        SQLiteDatabase db = getDatabase(context, version);
        long numRows = 0;
        if (db != null) {
            VersionValue value = sVersionMap.get(version);
            if (value != null) {
                numRows = DatabaseUtils.queryNumEntries(db, value.table);
                if (DEBUG)
                    Log.d(TAG, "db version = " + db.getVersion() + " numRows = " + numRows);
                db.close();
            }
        }
        return numRows;
    }

    static final class VersionValue {
        final String database;
        final String table;

        VersionValue(String database, String table) {
            this.database = database;
            this.table = table;
        }
    }
}
