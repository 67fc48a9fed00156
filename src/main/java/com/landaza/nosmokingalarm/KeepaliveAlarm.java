package com.landaza.nosmokingalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.landaza.nosmokingalarm.services.BatteryService;

/**
 * Keeps the tracker running: set arms a repeating alarm that comes back here, and each alarm
 * starts BatteryService, which posts its foreground notification.
 */
public class KeepaliveAlarm extends BroadcastReceiver {

    private static final String TAG = KeepaliveAlarm.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "alarm received, starting the service");
        ContextCompat.startForegroundService(context, new Intent(context, BatteryService.class));
    }

    /**
     * Fires at once and then every fifteen minutes. Setting it again replaces the earlier alarm,
     * since the PendingIntent is the same.
     */
    public void set(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, KeepaliveAlarm.class), 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }
}
