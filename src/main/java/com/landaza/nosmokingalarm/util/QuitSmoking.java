package com.landaza.nosmokingalarm.util;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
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
    private static RequestQueue requestQueue;

    /**
     * One Volley queue for the whole app, made on first use: each queue starts threads of its own
     * that run until it is stopped.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("QuitSmoking", "in application ");
        contextOfApplication = this.getApplicationContext();
    }

}
