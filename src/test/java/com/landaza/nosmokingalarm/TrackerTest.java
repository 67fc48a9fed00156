/*
 * Exercises the tracker: KeepaliveAlarm starting BatteryService, and the notification that the
 * service posts together with its buttons. The helper shown() inflates the notification's expanded
 * RemoteViews as it is posted now, and click() presses a view in it and then idles the main looper
 * so that the resulting broadcasts and posts run. Timer behaviour is checked by moving the main
 * looper's clock forward with minutesPass. Several tests register BatteryService as running in the
 * shadow ActivityManager before opening home, so the screen sees a live tracker.
 */
package com.landaza.nosmokingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landaza.nosmokingalarm.activity.StatusActivity;
import com.landaza.nosmokingalarm.services.BatteryService;
import com.landaza.nosmokingalarm.util.NotificationUtil;
import com.landaza.nosmokingalarm.util.SmokeStatisticsDB;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The keepalive alarm starts the tracker; the tracker notification and its buttons. */
public class TrackerTest extends AppTestBase {

    @Test
    public void keepaliveAlarmStartsTheTracker() {
        // Schedules the repeating alarm whose 15-minute interval is checked next.
        new KeepaliveAlarm().set(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        // Firing delivers the alarm's PendingIntent. Idling then runs whatever it triggers, and
        // that ends in a service start.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationShowsCountAndItsButtonsWork() {
        prefs().addSmokeCount(app);
        // startCommand(0, 1) passes flags 0 and start id 1.
        BatteryService service = Robolectric.buildService(BatteryService.class).create().startCommand(0, 1).get();
        // The smoke recorded before the service started already appears in the title.
        assertEquals("You have smoked 1 cigarettes today.", text(R.id.tv_title));

        click(R.id.iv_plus);
        assertEquals(2, prefs().getSmokeCount());
        // The plus button updates both the preferences count and today's row in the stats table.
        assertEquals(2, SmokeStatisticsDB.getInstance(app).getData(app).get(0).getCount());
        click(R.id.iv_minus);
        assertEquals(1, SmokeStatisticsDB.getInstance(app).getData(app).get(0).getCount());
        assertEquals("You have smoked 1 cigarettes today.", text(R.id.tv_title));

        // Moves the timer start 10 minutes back. With the 30-minute interval that the shuffle
        // shows below, refresh then reports 30 − 10 = 20 minutes left.
        prefs().setTimerStartTime(prefs().getTimerStartTime() - 10 * 60_000);
        click(R.id.iv_refresh);
        assertEquals("20 minutes left", text(R.id.running_time));
        // Shuffle restarts the countdown at the full 30 minutes.
        click(R.id.iv_shuffle);
        assertEquals("30 minutes left", service.getTimeLeft());

        click(R.id.iv_stats);
        assertEquals(StatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(R.id.iv_close);
        // Close stops the service and also removes its notification.
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notifications().getNotification(NotificationUtil.BATTERY_NOTIFICATION));
    }

    @Test
    public void aKeepaliveRestartLeavesTheNextBreakItsFullInterval() {
        prefs().saveCreateAccount(new HashMap<>(Map.of("TARGET_SMOKE", "4", "TIME_INTERVAL_MINS_BETWEEN_SMOKE", "45")), true);
        ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        minutesPass(15);
        // A second start 15 minutes in plays out a keepalive restart of a service that is already
        // running.
        service.startCommand(0, 2);
        minutesPass(5);
        // The plus at minute 20 starts a fresh 45-minute break.
        click(R.id.iv_plus);
        minutesPass(26);
        // 26 minutes after the plus the display still counts down, so the restart did not shorten
        // the break.
        assertEquals("20 minutes left", text(R.id.running_time));
        minutesPass(20);
        // At 46 minutes after the plus the 45-minute break is over.
        assertEquals("Goal reached!", text(R.id.running_time));
    }

    @Test
    public void notificationButtonsWorkOnceHomeIsGone() {
        prefs().saveCreateAccount(new HashMap<>(Map.of("TARGET_SMOKE", "4", "TIME_INTERVAL_MINS_BETWEEN_SMOKE", "45")), true);
        Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        // Robolectric does not report built services as running, so BatteryService is listed with
        // ActivityManager by hand.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BatteryService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));

        ActivityController<StatusActivity> left = Robolectric.buildActivity(StatusActivity.class).setup();
        left.get().onBackPressed();
        // Home is backed out of and destroyed, so the buttons below must work through the service
        // alone.
        left.pause().stop().destroy();
        click(R.id.iv_plus);
        assertEquals(1, prefs().getSmokeCount());
        assertEquals(1, SmokeStatisticsDB.getInstance(app).getData(app).get(0).getCount());
        assertEquals("You have smoked 1 cigarettes today.", text(R.id.tv_title));

        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        BottomNavigationView navigation = status.findViewById(R.id.navigation);
        // The account tab replaces the home content, and the notification's minus must still
        // update the stats table and the title.
        navigation.setSelectedItemId(R.id.navigation_account);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.iv_minus);
        assertEquals(0, SmokeStatisticsDB.getInstance(app).getData(app).get(0).getCount());
        assertEquals("Great! You have not smoked today.", text(R.id.tv_title));

        navigation.setSelectedItemId(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.iv_plus);
        // The counter on the home tab follows a plus pressed in the notification.
        assertEquals("1", status.<TextView>findViewById(R.id.text_view_two_text_view).getText().toString());

        navigation.setSelectedItemId(R.id.navigation_home); // Home again, in place of Home
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.iv_plus);
        assertEquals("2", status.<TextView>findViewById(R.id.text_view_two_text_view).getText().toString());
    }

    @Test
    public void homeFollowsTheTrackerTheSystemRecreated() {
        prefs().saveCreateAccount(new HashMap<>(Map.of("TARGET_SMOKE", "4", "TIME_INTERVAL_MINS_BETWEEN_SMOKE", "45")), true);
        // The first instance is created and destroyed and then a second one is started, which
        // plays out the system recreating the service. Home must follow the live instance.
        Robolectric.buildService(BatteryService.class).create().startCommand(0, 1).destroy();
        Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BatteryService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));

        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        click(R.id.iv_plus);
        assertEquals("1", status.<TextView>findViewById(R.id.text_view_two_text_view).getText().toString());
    }

    @Test
    public void anUpdateBeforeAnyNotificationWasBuiltIsShown() {
        // The update comes before any notification exists, and it must still post one that shows
        // its text.
        NotificationUtil.updateBatteryNotification(app, new Intent(), "in 5 minutes", 90, "5 minutes left", "10:00 AM");
        assertEquals("5 minutes left", text(R.id.running_time));
    }

    private static void minutesPass(int minutes) {
        // Advances the main looper's clock and runs every post that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** The tracker notification's expanded view as shown now. */
    private View shown() {
        // Each call inflates fresh views into a throwaway FrameLayout parent from the notification
        // as posted now. A view kept across a click would show stale text.
        return notifications().getNotification(NotificationUtil.BATTERY_NOTIFICATION).bigContentView.apply(app, new FrameLayout(app));
    }

    private String text(int id) {
        return shown().<TextView>findViewById(id).getText().toString();
    }

    private void click(int id) {
        // The click runs the handler the RemoteViews set on the view, and idling lets what it
        // started finish before anything is read.
        shown().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
