package com.landaza.nosmokingalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.landaza.nosmokingalarm.services.BatteryService;
import com.landaza.nosmokingalarm.util.NotificationUtil;
import com.landaza.nosmokingalarm.util.QuitSmoking;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;
import com.landaza.nosmokingalarm.util.SmokeStatisticsDB;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app against the backend stand-in on this machine. The app keeps its singletons in
 * statics, which outlive Robolectric's fresh application per test, so they are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer backend;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        if (backend == null) {
            backend = new BackendServer(0);
            System.setProperty("nosmoking.server.url", "http://127.0.0.1:" + backend.port() + "/");
        }
        app = RuntimeEnvironment.getApplication();
        drop(SharedPreferecesUtil.class, "instance");
        drop(SmokeStatisticsDB.class, "instance");
        drop(NotificationUtil.class, "notificationManager");
        drop(QuitSmoking.class, "requestQueue");
        BatteryService.sharedInstance = null;
        QuitSmoking.alarm = null;
    }

    /**
     * A request still in flight would call the app on a Volley thread during the next test, after
     * its statics were dropped, and mix the two tests' preferences: each test lets its own finish.
     */
    @After
    public void finishRequests() throws Exception {
        Field queue = QuitSmoking.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        if (queue.get(null) == null) return;
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(queue.get(null));
        waitFor(() -> {
            synchronized (requests) {
                return requests.isEmpty();
            }
        });
    }

    private static void drop(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static SharedPreferecesUtil prefs() {
        return SharedPreferecesUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, where Volley delivers, until the condition holds (at most 10 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
