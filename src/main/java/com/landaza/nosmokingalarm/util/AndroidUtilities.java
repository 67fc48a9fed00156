/*
 * Static helpers for screens: a check of the active network before a request is sent, and a long
 * snackbar for short messages.
 */
package com.landaza.nosmokingalarm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;

public class AndroidUtilities {

    /**
     * True only while the active network is connected.
     */
    public static boolean checkInternetConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, so that case returns
        // false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The context argument is not used; the snackbar attaches to the given view.
     */
    public static void makeSnackBar(Context context, View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
