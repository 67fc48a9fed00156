/*
 * Builds and posts the app's ongoing notification, which has small and large custom layouts. Both
 * layouts show today's smoke count and the caller's text, and the large one adds a progress bar, a
 * running time and a last-updated line. Every button sends a broadcast to MyBroadcastReceiver, and
 * each button is told apart by its action string. The first build lazily sets up the static
 * notification manager, preferences and channel. updateBatteryNotification builds the notification
 * and posts it under a fixed id.
 */
package com.landaza.nosmokingalarm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.activity.StatsActivity1;
import com.landaza.nosmokingalarm.receiver.MyBroadcastReceiver;

public class NotificationUtil {

    private static final String TAG = NotificationUtil.class.getSimpleName();
    /**
     * Overwritten with the intent passed to every build, so it always holds the latest intent.
     */
    public static Intent savedIntent = null;
    private static NotificationManager notificationManager;
    private static SharedPreferences sharedPreferences;
    /**
     * Posting again under this same id replaces the shown notification instead of adding a second
     * one.
     */
    public static final int BATTERY_NOTIFICATION = 12345;
    private static PendingIntent batterySummaryPendingIntent;
    /**
     * The same id is used to create the channel and to build the notification; on Android 8.0 and
     * later these must match for the notification to appear.
     */
    private static String channelId = "Hello";
    private static String channelName = "My Background Service";


    /**
     * The actions make the six broadcast intents differ, because PendingIntent matching compares
     * actions even when request codes and flags are equal.
     */
    private static final String MY_ACTION_ADD = "com.ominous.batterynotification.MY_ACTION_ADD";
    private static final String MY_ACTION_DELETE = "com.ominous.batterynotification.MY_ACTION_DELETE";
    private static final String MY_ACTION_SHUFFLE = "com.ominous.batterynotification.MY_ACTION_SHUFFLE";
    private static final String MY_ACTION_CLOSE = "com.ominous.batterynotification.MY_ACTION_CLOSE";
    private static final String MY_ACTION_UPDATE = "com.ominous.batterynotification.MY_ACTION_UPDATE";
    private static final String MY_ACTION_VIEW_STATS = "com.ominous.batterynotification.MY_ACTION_VIEW_STATS";

    public static Notification makeBatteryNotification(
            Context context, Intent intent, String text,
            int progress, String timeDiff, String date
    ) {
        // notificationManager is null only before the first init, so setup runs once per process.
        if (notificationManager == null) init(context);

        savedIntent = intent;

        Intent addBroadcast = new Intent(context, MyBroadcastReceiver.class);
        addBroadcast.setAction(MY_ACTION_ADD);
        // Every PendingIntent uses request code 0 and flags 0; only the action keeps them apart.
        PendingIntent addIntent = PendingIntent.getBroadcast(context, 0, addBroadcast, 0);

        Intent deleteBroadcast = new Intent(context, MyBroadcastReceiver.class);
        deleteBroadcast.setAction(MY_ACTION_DELETE);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, deleteBroadcast, 0);

        Intent viewStatsBroadcast = new Intent(context, MyBroadcastReceiver.class);
        viewStatsBroadcast.setAction(MY_ACTION_VIEW_STATS);
        PendingIntent viewStatsIntent = PendingIntent.getBroadcast(context, 0, viewStatsBroadcast, 0);

        Intent shuffleBroadcast = new Intent(context, MyBroadcastReceiver.class);
        shuffleBroadcast.setAction(MY_ACTION_SHUFFLE);
        PendingIntent shuffleIntent = PendingIntent.getBroadcast(context, 0, shuffleBroadcast, 0);

        Intent closeBroadcast = new Intent(context, MyBroadcastReceiver.class);
        closeBroadcast.setAction(MY_ACTION_CLOSE);
        PendingIntent closeIntent = PendingIntent.getBroadcast(context, 0, closeBroadcast, 0);

        Intent updateBroadcast = new Intent(context, MyBroadcastReceiver.class);
        updateBroadcast.setAction(MY_ACTION_UPDATE);
        PendingIntent updateIntent = PendingIntent.getBroadcast(context, 0, updateBroadcast, 0);

        // The count is read fresh on every build, so each update shows the current stored value.
        int smokeCount = SharedPreferecesUtil.getInstance(context).getSmokeCount();
        Log.d(TAG, " smoke count " + smokeCount);
        final RemoteViews remoteViewSmall = new RemoteViews(context.getPackageName(), R.layout.notification_small_view);
        remoteViewSmall.setOnClickPendingIntent(R.id.iv_stats, viewStatsIntent);
        remoteViewSmall.setOnClickPendingIntent(R.id.iv_plus, addIntent);
        remoteViewSmall.setOnClickPendingIntent(R.id.iv_minus, deleteIntent);
        remoteViewSmall.setOnClickPendingIntent(R.id.iv_shuffle, shuffleIntent);
        remoteViewSmall.setOnClickPendingIntent(R.id.iv_close, closeIntent);

        // A negative count matches neither branch, so the layout's own title and text stay in
        // place.
        if(smokeCount > 0) {
            // For example, a count of 3 shows "You have smoked 3 cigarettes today."
            remoteViewSmall.setTextViewText(R.id.tv_title, "You have smoked " + smokeCount + " cigarettes today.");
            remoteViewSmall.setTextViewText(R.id.tv_text, "" + text);
        }
        if(smokeCount == 0) {
            remoteViewSmall.setTextViewText(R.id.tv_title, "Great! You have not smoked today.");
            remoteViewSmall.setTextViewText(R.id.tv_text, "" + text);
        }

        final RemoteViews remoteViewBig = new RemoteViews(context.getPackageName(), R.layout.notification_big_view);
        // The bar's maximum is 100, so progress is read as a percentage of a full bar.
        remoteViewBig.setProgressBar(R.id.progress_bar, 100, progress, false);
        remoteViewBig.setTextViewText(R.id.txt_hours_left, text);
        remoteViewBig.setOnClickPendingIntent(R.id.iv_stats, viewStatsIntent);
        remoteViewBig.setOnClickPendingIntent(R.id.iv_plus, addIntent);
        remoteViewBig.setOnClickPendingIntent(R.id.iv_minus, deleteIntent);
        remoteViewBig.setOnClickPendingIntent(R.id.iv_shuffle, shuffleIntent);
        remoteViewBig.setOnClickPendingIntent(R.id.iv_close, closeIntent);
        // The refresh button exists only in the large layout.
        remoteViewBig.setOnClickPendingIntent(R.id.iv_refresh, updateIntent);

        if(smokeCount > 0) {
            remoteViewBig.setTextViewText(R.id.tv_title, "You have smoked " + smokeCount + " cigarettes today.");
            remoteViewBig.setTextViewText(R.id.tv_text, "" + text);
        }
        if(smokeCount == 0) {
            remoteViewBig.setTextViewText(R.id.tv_title, "Great! You have not smoked today.");
            remoteViewBig.setTextViewText(R.id.tv_text, "" + text);
        }
        remoteViewBig.setTextViewText(R.id.running_time, "" + timeDiff);
        // The label is prefixed, so a value X shows as "Last updated at X".
        date = "Last updated at " + date;
        remoteViewBig.setTextViewText(R.id.textTime, "" + date);

        final NotificationCompat.Action appOpen = new NotificationCompat.Action.Builder(android.R.drawable.ic_input_add, "", null).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // Ongoing keeps the notification from being swiped away. High priority applies before
        // Android 8.0; later, the channel's importance decides.
        builder
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setSmallIcon(R.drawable.cigarette)
                .setCustomContentView(remoteViewSmall)
                .setCustomBigContentView(remoteViewBig);

        return builder.build();
    }

    public static void updateBatteryNotification(Context context, Intent intent, String text, int progress, String timeDiff, String date) {
        // intent must be non-null because it is dereferenced here, while makeBatteryNotification
        // only stores it.
        Log.d(TAG, " in update notification "+ intent.getData());
        // Built first: the first build sets notificationManager, which the call below is made on.
        Notification notification = makeBatteryNotification(context, intent, text, progress, timeDiff, date);
        notificationManager.notify(BATTERY_NOTIFICATION, notification);
    }

    private static void init(Context context) {
        Battery.init(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // The preferences and this pending intent are static and are set only on this first call.
        batterySummaryPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, StatsActivity1.class), 0);
        createNotificationChannel(context);
    }

    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance or sound,
            // so these settings take effect only the first time.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(false);
            // The notification's updates play no sound on this channel.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
