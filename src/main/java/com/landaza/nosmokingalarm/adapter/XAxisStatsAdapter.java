/*
 * Draws one colored bar per daily figure in a horizontal chart and labels it with the third
 * hyphen-separated part of its x-axis text. The owning card passes the full chart height in pixels
 * and the top y-axis label. Each bar's height is the figure times the chart height, divided by
 * that label, which is the same scale the card uses for its limit line. Item count follows the
 * figures list, so the text list must be at least as long.
 */
package com.landaza.nosmokingalarm.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landaza.nosmokingalarm.R;

import java.util.ArrayList;

public class XAxisStatsAdapter extends RecyclerView.Adapter<XAxisStatsAdapter.MyViewHolder> {

    private Context context;
    private int mColor;
    private int mMaxValue;
    private ArrayList<String> mXAxisValuesList;
    private ArrayList<Integer> mXAxisFiguresList;
    private int mMaxValueRounded;
    /**
     * Pixel height that a figure equal to mMaxValueRounded would reach.
     */
    private int barHeight;

    public XAxisStatsAdapter(Context context, int color, int maxValuerounded, ArrayList<String> xAxisTxt, ArrayList<Integer> xAxisFigures, int mBarHeight, int mMaxVal) {
        this.context = context;
        this.mColor = color;
        this.mMaxValue = mMaxVal;
        this.mXAxisValuesList = xAxisTxt;
        this.mXAxisFiguresList = xAxisFigures;
        this.mMaxValueRounded = maxValuerounded;
        this.barHeight = mBarHeight;
        Log.d(XAxisStatsAdapter.class.getSimpleName(), "maxHeight " + maxValuerounded);

    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.x_axis_layout_bar_graph, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Only the third part is shown, e.g. text aa-bb-cc shows cc; text with fewer than two
        // hyphens throws ArrayIndexOutOfBoundsException.
        String[] dateParts = mXAxisValuesList.get(position).split("-");
        holder.txt.setText(dateParts[2]);

        int yValueHeight = getRoundedYValue(mXAxisFiguresList.get(position));
        Log.d(XAxisStatsAdapter.class.getSimpleName(), "yValueHeight " + yValueHeight + " xValue " + mXAxisValuesList.get(position));
        drawChart(yValueHeight, holder);

    }

    private int getRoundedYValue(int yValue) {
        Log.d(XAxisStatsAdapter.class.getSimpleName(), "yValue in func " + yValue);
        // Integer math truncates; e.g. a figure of 20 with an 800px chart and a top label of 40
        // gives 400px. A figure above the top label would give a bar taller than the chart.
        int barHeight = yValue * this.barHeight / mMaxValueRounded;
        Log.d(XAxisStatsAdapter.class.getSimpleName(), "value after calcul in func " + barHeight);

        return barHeight;
    }

    private void drawChart(int yValueHeight, MyViewHolder holder) {

        LinearLayout line = new LinearLayout(context);
        line.setBackgroundColor(mColor);

        final float scale = context.getResources().getDisplayMetrics().density;
        // Bars are 5dp wide, converted to pixels; their height arrives already in pixels.
        int width = Math.round(5 * scale);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, yValueHeight);
        line.setLayoutParams(params);

        // A holder bound again replaces the bar it showed.
        holder.linearChart.removeAllViews();
        holder.linearChart.addView(line);

    }

    @Override
    public int getItemCount() {
        return mXAxisFiguresList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView txt;
        private final LinearLayout linearChart;

        public MyViewHolder(View v) {
            super(v);
            linearChart = v.findViewById(R.id.linearChart);
            txt = v.findViewById(R.id.date);
            txt.setTextColor(context.getResources().getColor(R.color.black));

        }
    }
}
