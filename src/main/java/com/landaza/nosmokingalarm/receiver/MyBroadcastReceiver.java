/*
 * Handles intents by their action string. Add and delete change a stored smoke count, then send a
 * follow-up update broadcast. Shuffle and update only send a follow-up broadcast. View stats opens
 * StatusActivity, and close stops BatteryService and cancels its notification. Nothing is kept
 * between calls: each intent is handled on its own, and an action that matches none of the strings
 * is ignored.
 */
package com.landaza.nosmokingalarm.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landaza.nosmokingalarm.activity.StatusActivity;
import com.landaza.nosmokingalarm.services.BatteryService;
import com.landaza.nosmokingalarm.util.NotificationUtil;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

public class MyBroadcastReceiver extends BroadcastReceiver {

   private final String TAG = MyBroadcastReceiver.class.getSimpleName();

   /**
    * Actions are matched with equals, so an intent must carry one of these strings exactly to be
    * handled.
    */
   private static final String MY_ACTION_UPDATE =
           "com.ominous.batterynotification.MY_ACTION_UPDATE";
   private static final String MY_ACTION_VIEW_STATS =
           "com.ominous.batterynotification.MY_ACTION_VIEW_STATS";
   private static final String MY_ACTION_CLOSE =
           "com.ominous.batterynotification.MY_ACTION_CLOSE";

   private static final String MY_ACTION_ADD =
           "com.ominous.batterynotification.MY_ACTION_ADD";
   private static final String MY_ACTION_SHUFFLE =
           "com.ominous.batterynotification.MY_ACTION_SHUFFLE";
   private static final String MY_ACTION_DELETE =
           "com.ominous.batterynotification.MY_ACTION_DELETE";

   @Override
   public void onReceive(Context mContext, Intent intent) {


      // With a null action no branch could match, so the intent is dropped before any comparison.
      if (intent.getAction() != null) {

         Log.d(TAG, " action " + intent.getAction());

         // Add, delete, shuffle and update each send their own numbered update action, so a
         // receiver can tell the cause only by that number.
         if (intent.getAction().equals(MY_ACTION_ADD)) {
            Log.d(TAG, "in my action add ");
            SharedPreferecesUtil.getInstance(mContext).addSmokeCount(mContext);
            mContext.sendBroadcast(new Intent("com.ominous.batterynotification.UPDATE_ACTION_1"));
         } else if (intent.getAction().equals(MY_ACTION_DELETE)) {
            Log.d(TAG, "in my action subtract");
            SharedPreferecesUtil.getInstance(mContext).subtractSmokeCount(mContext);
            mContext.sendBroadcast(new Intent("com.ominous.batterynotification.UPDATE_ACTION_2"));
         } else if (intent.getAction().equals(MY_ACTION_SHUFFLE)) {
            Log.d(TAG, "in my action shuffle");
            mContext.sendBroadcast(new Intent("com.ominous.batterynotification.UPDATE_ACTION_4"));

         } else if (intent.getAction().equals(MY_ACTION_VIEW_STATS)) {
            Log.d(TAG, "in my action view status");

            // Reuses the incoming intent, keeping its action and extras, and points it at
            // StatusActivity. NEW_TASK is needed to start an activity from a receiver's context.
            // CLEAR_TOP removes any activities above an existing instance.
            intent.setClass(mContext, StatusActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);

         } else if (intent.getAction().equals(MY_ACTION_CLOSE)) {
            Log.d(TAG, "in my action close");
            // Stops the service first, then cancels the notification by the id it was posted with.
            mContext.stopService(new Intent(mContext, BatteryService.class));

            ((NotificationManager) mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE)).cancel(NotificationUtil.BATTERY_NOTIFICATION);

         } else if (intent.getAction().equals(MY_ACTION_UPDATE)) {
            Log.d(TAG, "in my action update");
            mContext.sendBroadcast(new Intent("com.ominous.batterynotification.UPDATE_ACTION_3"));
         }
      }
   }
}
