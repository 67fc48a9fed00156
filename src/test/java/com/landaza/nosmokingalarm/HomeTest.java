/*
 * Drives the home screen (StatusActivity) through Robolectric and checks that the pie chart, the
 * stored count, the local stats table and the backend's tracking log stay in step as smokes are
 * added and taken back. It also checks the rule that the stored count starts again from zero when
 * the stored date is not today. The tests share the preferences and backend reached through
 * AppTestBase. logIn runs before the screen is built, so that the backend already knows the number
 * whose tracking log is then checked.
 */
package com.landaza.nosmokingalarm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.landaza.nosmokingalarm.activity.StatusActivity;
import com.landaza.nosmokingalarm.model.Stats;
import com.landaza.nosmokingalarm.util.SmokeStatisticsDB;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The home screen's pie and +/- buttons; the day rule its count rests on. */
public class HomeTest extends AppTestBase {

    @Test
    public void plusRecordsASmokeAndMinusTakesItBack() throws Exception {
        // The backend needs this number registered and verified, or it would hold no tracking log
        // for it.
        logIn("8200000007");
        // An interval of 95 minutes is 60 + 35, so it is shown below as "1 hr 35 mins".
        prefs().saveCreateAccount(new HashMap<>(Map.of("TARGET_SMOKE", "4", "TIME_INTERVAL_MINS_BETWEEN_SMOKE", "95")), true);
        Activity home = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // Idling runs the work the screen posted during setup, so the pie's centre text is final
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PieChart pie = home.findViewById(R.id.pie_chart);
        assertEquals("0/4", pie.getCenterText());
        assertEquals("1 hr 35 mins break", home.<TextView>findViewById(R.id.categories_text_view).getText().toString());

        home.findViewById(R.id.iv_plus).performClick();
        int orange = home.getColor(R.color.dark_orange), grey = home.getColor(R.color.grey_200);
        assertEquals("1/4", pie.getCenterText());
        // The pie has one slice per target smoke (4 here). The first count slices are orange and
        // the rest grey, so 1 smoked gives one orange and three grey.
        assertEquals(List.of(orange, grey, grey, grey), pie.getData().getDataSet().getColors());
        assertEquals(1, prefs().getSmokeCount());
        assertEquals("com.ominous.batterynotification.UPDATE_ACTION_1",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The tracking log is keyed by the UTC midnight of today in epoch milliseconds, and this
        // builds the same key.
        long today = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // The sync to the backend happens off the test thread, so this polls until the count of 1
        // arrives.
        waitFor(() -> Integer.valueOf(1).equals(backend.trackingLog("8200000007").get(today)));

        home.findViewById(R.id.iv_minus).performClick();
        // The second minus is pressed at zero. The count stays at 0 instead of going to -1, which
        // the assertions below prove.
        home.findViewById(R.id.iv_minus).performClick();
        assertEquals("0/4", pie.getCenterText());
        assertEquals(0, prefs().getSmokeCount());
        List<Stats> days = SmokeStatisticsDB.getInstance(app).getData(app);
        assertEquals(1, days.size()); // the day's row is updated, not added again
        assertEquals(0, days.get(0).getCount());
        waitFor(() -> Integer.valueOf(0).equals(backend.trackingLog("8200000007").get(today)));
    }

    @Test
    public void countStartsAfreshOnANewDay() {
        // Stores 5 smokes against a long-past date. Reading the count then gives 0, because the
        // stored date is not today.
        app.getSharedPreferences("userinfo", 0).edit().putString("SMOKE_DATE", "2000-01-01").putInt("SMOKE_COUNT_TODAY", 5).commit();
        assertEquals(0, prefs().getSmokeCount());
        // Adding after a stale date starts from 0 and gives 1, not 6.
        prefs().addSmokeCount(app);
        assertEquals(1, prefs().getSmokeCount());
    }

    @Test
    public void aHomeLeftOpenIntoANewDayCountsThatDay() {
        prefs().saveCreateAccount(new HashMap<>(Map.of("TARGET_SMOKE", "4", "TIME_INTERVAL_MINS_BETWEEN_SMOKE", "30")), true);
        prefs().addSmokeCount(app);
        prefs().addSmokeCount(app);
        Activity home = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // Two home screens are open at once, and each keeps its own view of the count.
        Activity other = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // Backdating the date after two smokes plays out midnight passing while the screen is
        // open.
        app.getSharedPreferences("userinfo", 0).edit().putString("SMOKE_DATE", "2000-01-01").commit();
        home.findViewById(R.id.iv_plus).performClick();
        // The plus after the rollover counts the new day, so the pie reads 1/4 and not 3/4.
        assertEquals("1/4", home.<PieChart>findViewById(R.id.pie_chart).getCenterText());
        // Backdating again makes the other screen also meet a new day. Its minus starts from 0 and
        // stays there, so no old count leaks in.
        app.getSharedPreferences("userinfo", 0).edit().putString("SMOKE_DATE", "2000-01-01").commit();
        other.findViewById(R.id.iv_minus).performClick();
        assertEquals("0/4", other.<PieChart>findViewById(R.id.pie_chart).getCenterText());
    }

    /** Registers and verifies the number with the backend, and stores the session as OtpActivity does. */
    static void logIn(String mobile) throws Exception {
        // Registering makes the backend send an SMS that carries the one-time code.
        post("noSmokingregister", "name=Ann+Lee&mobile=" + mobile);
        JSONObject user = new JSONObject(post("noSmokingVerifyOtp", new JSONObject().put("mobile", mobile)
                .put("otp", backend.lastSms(mobile).substring(9)).put("appDeviceToken", "t").toString()));
        prefs().setUserDetails(user.getString("uid"), mobile, "Ann Lee");
        prefs().saveApiToken(user.getString("user_api_token"));
        prefs().setIsLoggedIn(true);
    }

    private static String post(String path, String body) throws IOException {
        // The base URL is read from a system property and has "api/" appended, so it has to end
        // with a slash.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("nosmoking.server.url") + "api/" + path).openConnection();
        // With doOutput set, HttpURLConnection sends a POST with the written body.
        http.setDoOutput(true);
        http.getOutputStream().write(body.getBytes(UTF_8));
        // For an error status, getInputStream throws an IOException, so a failed call fails the
        // test.
        return new String(http.getInputStream().readAllBytes(), UTF_8);
    }
}
