/*
 * Checks the analytics setting and the analytics hits database on Robolectric's Android. The
 * setting starts off and each set notifies a registered observer once. getRecordNumbers counts
 * rows in hits2 until clearDatabase empties the table.
 */
package com.teltario.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingTogglesAndItsObserverHearsIt() {
        // A one-element array lets the anonymous observer bump a counter that the test reads,
        // since captured locals must be effectively final.
        final int[] changes = {0};
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        };
        // With a null Handler, onChange runs during each set call, so the count is already 1 after
        // the first set and 2 after the second, with no looper to idle.
        AnalyticsSettings.registerContentObserver(context, observer);

        assertFalse(AnalyticsSettings.getEnableAsusAnalytics(context));
        assertTrue(AnalyticsSettings.setEnableAsusAnalytics(context, true));
        assertTrue(AnalyticsSettings.getEnableAsusAnalytics(context));
        assertEquals(1, changes[0]);
        AnalyticsSettings.setEnableAsusAnalytics(context, false);
        assertFalse(AnalyticsSettings.getEnableAsusAnalytics(context));
        assertEquals(2, changes[0]);
        AnalyticsSettings.unregisterContentObserver(context, observer);
    }

    @Test
    public void hitsTableIsCountedAndCleared() {
        // The test builds the table itself with two rows, so the expected count is 2 before
        // clearing and 0 after.
        SQLiteDatabase db = context.openOrCreateDatabase("google_analytics_v2.db", 0, null);
        db.execSQL("CREATE TABLE hits2 (hit_id INTEGER PRIMARY KEY, hit_string TEXT)");
        db.execSQL("INSERT INTO hits2 (hit_string) VALUES ('a'), ('b')");
        db.close();

        assertEquals(2, AnalyticsDatabaseUtils.getRecordNumbers(context, AnalyticsDatabaseUtils.VERSION_2_0BETA5));
        AnalyticsDatabaseUtils.clearDatabase(context, AnalyticsDatabaseUtils.VERSION_2_0BETA5);
        assertEquals(0, AnalyticsDatabaseUtils.getRecordNumbers(context, AnalyticsDatabaseUtils.VERSION_2_0BETA5));
    }
}
