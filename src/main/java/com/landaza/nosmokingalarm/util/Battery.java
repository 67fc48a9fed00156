/*
 * Logs the current battery level from the sticky ACTION_BATTERY_CHANGED broadcast; nothing is
 * stored or returned.
 */
package com.landaza.nosmokingalarm.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class Battery {

    private static final String TAG = Battery.class.getSimpleName();

    /**
     * Reads the sticky battery broadcast once; no receiver stays registered.
     */
    public static void init(Context context) {
        // Registering a null receiver returns the last sticky intent without keeping any
        // registration.
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // -1 is logged both when no intent came back and when the level extra is absent.
        Log.d(TAG, "battery level " + (status == null ? -1 : status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)));
    }
}
