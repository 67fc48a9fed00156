/*
 * Reads, writes and watches a single integer in the system settings table that serves as an on/off
 * switch, stored as 1 for on and 0 for off.
 */
package com.teltario.analytics;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

public class AnalyticsSettings {
    static final String SETTING_ANALYTICS = "asus_analytics";

    public static boolean getEnableAsusAnalytics(Context context) {
        int defaultValue = 0;

        // Any value other than 1, including the default 0 for a missing setting, counts as off.
        return Settings.System.getInt(
                context.getContentResolver(), SETTING_ANALYTICS, defaultValue) == 1;
    }

    public static void registerContentObserver(Context context,
            ContentObserver observer) {
        // false for notifyForDescendants: only changes to this exact setting URI reach the
        // observer.
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(SETTING_ANALYTICS), false, observer);
    }

    public static boolean setEnableAsusAnalytics(Context context, boolean newValue) {
        // Returns putInt's success flag; true is stored as 1, false as 0.
        return Settings.System.putInt(
                context.getContentResolver(), SETTING_ANALYTICS, newValue ? 1 : 0);
    }

    public static void unregisterContentObserver(Context context,
            ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
