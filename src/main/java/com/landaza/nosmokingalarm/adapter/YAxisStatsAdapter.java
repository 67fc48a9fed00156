/*
 * Shows the y-axis label strings, one text row each, in list order; the caller's layout manager
 * decides which end is the bottom. The list is set once in the constructor and kept by reference.
 */
package com.landaza.nosmokingalarm.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.nosmokingalarm.R;

import java.util.ArrayList;

public class YAxisStatsAdapter extends RecyclerView.Adapter<YAxisStatsAdapter.MyViewHolder> {
    private final ArrayList<String> yValue;
    private final String TAG = YAxisStatsAdapter.class.getSimpleName();


    public YAxisStatsAdapter(ArrayList<String> arrayList) {
        this.yValue = arrayList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.y_axis_layout, parent, false);
        // measure(0, 0) passes unspecified specs, which gives the row's natural size. That size is
        // only logged, and the RecyclerView lays out the returned view as usual.
        v.measure(0, 0);
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        Log.d(TAG, " width "+width+" height "+height);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.txtValue.setText(yValue.get(position));
    }

    @Override
    public int getItemCount() {
        return yValue.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtValue;

        public MyViewHolder(View v) {
            super(v);
            txtValue = v.findViewById(R.id.calory_value);
        }
    }
}
