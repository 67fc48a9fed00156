package com.landaza.nosmokingalarm.util;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.landaza.nosmokingalarm.KeepaliveAlarm;

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
public class QuitSmoking extends Application {

    public static KeepaliveAlarm alarm;
    public static boolean mBound;
    /**
     * Null until onCreate runs. Volatile lets other threads see the assigned context.
     */
    public static volatile Context contextOfApplication;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("QuitSmoking", "in application ");
        contextOfApplication = this.getApplicationContext();
    }

}
