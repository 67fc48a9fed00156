package com.landaza.nosmokingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landaza.nosmokingalarm.activity.StatusActivity;
import com.landaza.nosmokingalarm.services.BatteryService;
import com.landaza.nosmokingalarm.util.SmokeStatisticsDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 8 and 9: the keepalive alarm starts the tracker; the tracker notification and its buttons. */
public class TrackerTest extends AppTestBase {

    @Test
    public void keepaliveAlarmStartsTheTracker() {
        new KeepaliveAlarm().set(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationShowsCountAndItsButtonsWork() {
        prefs().addSmokeCount(app);
        BatteryService service = Robolectric.buildService(BatteryService.class).create().startCommand(0, 1).get();
        assertEquals("You have smoked 1 cigarettes today.", text(R.id.tv_title));

        click(R.id.iv_plus);
        assertEquals(2, prefs().getSmokeCount());
        assertEquals(2, SmokeStatisticsDB.getInstance(app).getData(app).get(0).getCount());
        click(R.id.iv_minus);
        assertEquals(1, SmokeStatisticsDB.getInstance(app).getData(app).get(0).getCount());
        assertEquals("You have smoked 1 cigarettes today.", text(R.id.tv_title));

        prefs().setTimerStartTime(prefs().getTimerStartTime() - 10 * 60_000);
        click(R.id.iv_refresh);
        assertEquals("20 minutes left", text(R.id.running_time));
        click(R.id.iv_shuffle);
        assertEquals("30 minutes left", service.getTimeLeft());

        click(R.id.iv_stats);
        assertEquals(StatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(R.id.iv_close);
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notifications().getNotification(12345));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** The tracker notification's expanded view as shown now. */
    private View shown() {
        return notifications().getNotification(12345).bigContentView.apply(app, new FrameLayout(app));
    }

    private String text(int id) {
        return shown().<TextView>findViewById(id).getText().toString();
    }

    private void click(int id) {
        shown().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
