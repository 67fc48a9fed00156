/*
 * Turns the stored daily rows and the seven-day totals from SmokeStatisticsDB into two StatsGraph
 * rows shown in a RecyclerView. Both rows share one days list, so the two charts have the same
 * x-axis. The counts and prices lists are kept index-aligned with that list. The seven-day
 * threshold count is handed to the adapter alongside the rows.
 */
package com.landaza.nosmokingalarm.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.adapter.StatsLayoutAdapter;
import com.landaza.nosmokingalarm.model.Stats;
import com.landaza.nosmokingalarm.model.StatsGraph;
import com.landaza.nosmokingalarm.util.SmokeStatisticsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Weekly stats: one bar chart of the last seven recorded days' cigarettes and one of the money
 * they cost.
 */
public class StatsActivity1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats1);

        Toolbar toolbar = findViewById(R.id.toolbar_stats);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        // Enabling home-as-up makes the arrow that onOptionsItemSelected handles.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        Context context = getApplicationContext();
        SmokeStatisticsDB statisticsDB = SmokeStatisticsDB.getInstance(context);
        ArrayList<Stats> stats = statisticsDB.getData(context);
        ArrayList<String> days = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        ArrayList<Integer> prices = new ArrayList<>();
        // getData gives the newest day first; the bars run from the oldest.
        for (int i = stats.size() - 1; i >= 0; i--) {
            // For rows [Sun, Sat, Fri], the lists become days [Fri, Sat, Sun], with each count and
            // price at the same index as its day.
            days.add(stats.get(i).getDate());
            counts.add(stats.get(i).getCount());
            prices.add(stats.get(i).getSmokePrice());
        }
        // The map is read below by the keys "totalCount" and "totalPrice", one total per chart.
        HashMap<String, Integer> totals = statisticsDB.getTotalCountPriceLast7Days(context);

        // The captions must keep "Cigarette" and "Burned": the adapter picks the chart by them.
        ArrayList<StatsGraph> rows = new ArrayList<>();
        rows.add(new StatsGraph(totals.get("totalCount"), "Cigarettes smoked",
                getResources().getColor(R.color.dark_orange), days, counts));
        rows.add(new StatsGraph(totals.get("totalPrice"), "Money Burned",
                getResources().getColor(R.color.colorPrimary), days, prices));

        RecyclerView recyclerView = findViewById(R.id.rv_stats);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets both rows together with the threshold count for the same seven days.
        recyclerView.setAdapter(new StatsLayoutAdapter(rows, this, statisticsDB.getThresholdCountLast7Days(context)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
