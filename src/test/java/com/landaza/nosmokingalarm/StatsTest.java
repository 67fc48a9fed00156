/*
 * Checks the weekly stats screen (StatsActivity1): total cigarettes, money spent, the count of
 * days over the limit, and a bar chart whose bars, y-axis labels and red limit line all share one
 * pixel scale. Each test seeds the day rows straight into SmokeStatisticsDB and the profile values
 * through saveCreateAccount before it builds the activity, because the screen reads both during
 * setup. The helpers barHeight and texts read the rendered RecyclerView items once the main looper
 * has been idled.
 */
package com.landaza.nosmokingalarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landaza.nosmokingalarm.activity.StatusActivity;
import com.landaza.nosmokingalarm.activity.StatsActivity1;
import com.landaza.nosmokingalarm.model.Stats;
import com.landaza.nosmokingalarm.util.SmokeStatisticsDB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The weekly stats screen, opened from the main screen's menu. */
public class StatsTest extends AppTestBase {

    @Test
    public void weeklyStatsDrawsABarPerDayWithAxisAndLimitLine() {
        prefs().saveCreateAccount(new HashMap<>(Map.of("TARGET_SMOKE", "10", "PRICE_PER_CIGARETTE", "5",
                "TIME_INTERVAL_MINS_BETWEEN_SMOKE", "30")), true);
        // The two days hold 3 and 12, so the total is 15. Only 12 passes the target of 10, which
        // makes one crossing, and 15 × price 5 = 75.
        SmokeStatisticsDB.getInstance(app).addDataToDB(new Stats(0, "2024-05-01", 3));
        SmokeStatisticsDB.getInstance(app).addDataToDB(new Stats(0, "2024-05-02", 12));
        Activity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // The menu item only records a start intent, and the next line builds the stats screen
        // from that intent.
        shadowOf(status).clickMenuItem(R.id.action_stats);
        Activity stats = Robolectric.buildActivity(StatsActivity1.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView rows = stats.findViewById(R.id.rv_stats);
        View cigarettes = rows.getChildAt(0);
        assertEquals("Cigarettes smoked 15", texts(cigarettes, R.id.stats_txt, R.id.txt_total_stats));
        RecyclerView bars = cigarettes.findViewById(R.id.rv);
        // Each bar's label is the day of the month of its date, so 2024-05-01 shows "01".
        assertEquals("01 02", texts(bars, R.id.date));
        // three y labels (5, 10, 15) of 50dp each: the chart is 150dp high for 15 cigarettes
        int chart = 3 * Math.round(50 * stats.getResources().getDisplayMetrics().density);
        // A bar's height is count × chart height / top label. At density 1 the chart is 150 px,
        // which gives bars of 3 × 150 / 15 = 30 and 12 × 150 / 15 = 120.
        assertEquals(List.of(3 * chart / 15, 12 * chart / 15), List.of(barHeight(bars, 0), barHeight(bars, 1)));
        assertEquals("5 10 15", texts(cigarettes.findViewById(R.id.y_axis_rv), R.id.calory_value));
        LinearLayout limit = cigarettes.findViewById(R.id.linearLine);
        assertEquals("Daily Smoke Limit is 10", ((TextView) limit.getChildAt(0)).getText().toString());
        assertEquals(stats.getColor(R.color.red), ((ColorDrawable) limit.getChildAt(1).getBackground()).getColor());
        // The limit line sits at the target on the same scale: 10 × 150 / 15 = 100 px at density
        // 1.
        assertEquals(10 * chart / 15, ((ViewGroup.MarginLayoutParams) limit.getChildAt(1).getLayoutParams()).bottomMargin);
        // The double space before the number is part of the text the screen shows.
        assertEquals("You have crossed threshold  1 times this week", texts(cigarettes, R.id.txtView1));
        assertEquals("Money Burned \u20B9 75", texts(rows.getChildAt(1), R.id.stats_txt, R.id.txt_total_stats));

        // a refresh binds the rows and then the bars again: one limit line and one bar a day stay
        rows.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        bars.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, limit.getChildCount());
        ViewGroup chart0 = bars.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearChart);
        assertEquals(1, chart0.getChildCount());
    }

    @Test
    public void totalsAndThresholdCountTakeTheLatestSevenDaysOnly() {
        prefs().saveCreateAccount(new HashMap<>(Map.of("TARGET_SMOKE", "10", "PRICE_PER_CIGARETTE", "2")), true);
        // Eight days are stored, but only the latest seven (days 2 to 8) count. Their total is 5 ×
        // 1 + 12 + 9 = 26, and the 20 on day 1 is left out. Only the 12 passes the target of 10,
        // and 26 × price 2 = 52.
        int[] counts = {20, 1, 1, 1, 1, 1, 12, 9};
        for (int day = 1; day <= 8; day++) {
            // The dates are built as "2024-05-0" plus the day, which gives valid dates only for
            // days 1 to 9.
            SmokeStatisticsDB.getInstance(app).addDataToDB(new Stats(0, "2024-05-0" + day, counts[day - 1]));
        }
        // Built with no start intent: the screen needs nothing from the status screen.
        RecyclerView rows = Robolectric.buildActivity(StatsActivity1.class).setup().get().findViewById(R.id.rv_stats);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cigarettes smoked 26", texts(rows.getChildAt(0), R.id.stats_txt, R.id.txt_total_stats));
        assertEquals("You have crossed threshold  1 times this week", texts(rows.getChildAt(0), R.id.txtView1));
        assertEquals("Money Burned \u20B9 52", texts(rows.getChildAt(1), R.id.stats_txt, R.id.txt_total_stats));
    }

    @Test
    public void yAxisLabelsBarsAndLimitLineShareOneScale() {
        prefs().saveCreateAccount(new HashMap<>(Map.of("TARGET_SMOKE", "10", "PRICE_PER_CIGARETTE", "1")), true);
        SmokeStatisticsDB.getInstance(app).addDataToDB(new Stats(0, "2024-05-01", 50));
        Activity stats = Robolectric.buildActivity(StatsActivity1.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View cigarettes = stats.<RecyclerView>findViewById(R.id.rv_stats).getChildAt(0);
        // 50 rounds up to 55, which the labels in steps of 10 pass: the scale runs to the top label
        assertEquals("10 20 30 40 50 60", texts(cigarettes.findViewById(R.id.y_axis_rv), R.id.calory_value));
        // Six labels of 50 dp each make the chart height here.
        int chart = 6 * Math.round(50 * stats.getResources().getDisplayMetrics().density);
        // The bar of 50 uses 50/60 of the chart, because the scale runs to the top label of 60 and
        // not to 50 or 55.
        assertEquals(50 * chart / 60, barHeight(cigarettes.findViewById(R.id.rv), 0));
        LinearLayout limit = cigarettes.findViewById(R.id.linearLine);
        // The limit of 10 sits at 10/60 of the same chart height.
        assertEquals(10 * chart / 60, ((ViewGroup.MarginLayoutParams) limit.getChildAt(1).getLayoutParams()).bottomMargin);
    }

    private static int barHeight(RecyclerView bars, int day) {
        ViewGroup chart = bars.findViewHolderForAdapterPosition(day).itemView.findViewById(R.id.linearChart);
        // The first child of the item's linearChart is the bar, and its layout height is the drawn
        // height.
        return chart.getChildAt(0).getLayoutParams().height;
    }

    /** The texts of the given views in the row, or of each item's view with the id in a list. */
    private static String texts(View view, int... ids) {
        StringBuilder text = new StringBuilder();
        // A RecyclerView gives one item per adapter position. Any other view is itself the single
        // item.
        int items = view instanceof RecyclerView ? ((RecyclerView) view).getAdapter().getItemCount() : 1;
        for (int i = 0; i < items; i++) {
            // findViewHolderForAdapterPosition returns null for items that are not laid out, so
            // this helper expects every item to be on screen.
            View item = view instanceof RecyclerView ? ((RecyclerView) view).findViewHolderForAdapterPosition(i).itemView : view;
            for (int id : ids) {
                // All texts of all items are joined with single spaces. For example, a title and a
                // total become "Cigarettes smoked 15".
                text.append(text.length() > 0 ? " " : "").append(((TextView) item.findViewById(id)).getText());
            }
        }
        return text.toString();
    }
}
