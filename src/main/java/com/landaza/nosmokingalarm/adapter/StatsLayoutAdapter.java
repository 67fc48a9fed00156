/*
 * Builds one stats card per StatsGraph entry, each holding a total, two summary lines, a
 * horizontal bar chart, a y-axis label column and a red limit line. The constructor reads the
 * target smoke count and smoke price from SharedPreferecesUtil once, so later preference changes
 * reach only a new adapter. On bind, the stats text picks the count or the price branch, and that
 * branch feeds initRecyclerView. initRecyclerView sizes the axis, places the limit line through
 * drawLine, hands the scale to XAxisStatsAdapter and passes the labels to YAxisStatsAdapter.
 * makeYValue must run before mMaxLoop is read, since that call is what sets the field.
 */
package com.landaza.nosmokingalarm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.model.StatsGraph;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.util.ArrayList;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

public class StatsLayoutAdapter extends RecyclerView.Adapter<StatsLayoutAdapter.MyViewHolder> {

    private static final String TAG = "StatsLayoutAdapter";
    /**
     * Cards in order; the list reference is kept rather than copied, so later changes to it show
     * only after the RecyclerView is notified.
     */
    private ArrayList<StatsGraph> mArrayList;
    private Context mContext;
    /**
     * These limits set the lowest possible top of the y-axis and the height of the limit line;
     * mSmokeLimitExceedCount only appears in the cigarette card's text.
     */
    private int mThresholdSmoke;
    private int mThresholdSmokePrice, mSmokeLimitExceedCount;


    public StatsLayoutAdapter(ArrayList<StatsGraph> mList, Context mContext, int smokeLimitExceedCount) {
        mArrayList = mList;
        this.mContext = mContext;
        mThresholdSmoke = SharedPreferecesUtil.getInstance(this.mContext).getTargetSmokeCount();
        // The price limit is the count limit times the unit price, e.g. a target of 10 at 15 each
        // gives 150.
        mThresholdSmokePrice = (mThresholdSmoke * SharedPreferecesUtil.getInstance(mContext).getSmokePrice());
        mSmokeLimitExceedCount = smokeLimitExceedCount;

        Log.d(TAG, "max Threshold Count " + mThresholdSmoke + " max Threshold Price " + mThresholdSmokePrice
                + " smokeLimitEceedCount " + mSmokeLimitExceedCount);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.onBind(mArrayList.get(position));

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.stats_layout_listitem, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtTotalStats;
        private final TextView txtStats;
        private final RecyclerView rvGraph;
        private final RecyclerView rvYAxis;
        private final ImageView imgBarColor;
        private final LinearLayout mLinearLine;
        private final TextView mTextLine1;
        private final TextView mTextLine2;
        /**
         * Number of y-axis labels from the last makeYValue call; it sets both how many 50dp slots
         * tall the chart is and which label is the top one.
         */
        int mMaxLoop;

        public MyViewHolder(View view) {
            super(view);
            txtTotalStats = view.findViewById(R.id.txt_total_stats);
            txtStats = view.findViewById(R.id.stats_txt);
            rvGraph = view.findViewById(R.id.rv);
            rvYAxis = view.findViewById(R.id.y_axis_rv);
            imgBarColor = view.findViewById(R.id.img_stats_color);
            mTextLine1 = view.findViewById(R.id.txtView1);
            mTextLine2 = view.findViewById(R.id.txtView2);
            mLinearLine = view.findViewById(R.id.linearLine);
        }

        private void onBind(StatsGraph mData) {
            txtStats.setText(mData.getStatsText());
            // The category is chosen by substring, and Cigarette is checked first. Text containing
            // neither word updates only txtStats, so the recycled card's other views keep what
            // they showed before.
            if (mData.getStatsText().contains("Cigarette")) {
                txtTotalStats.setText(mData.getTotalStats() + "");
                mTextLine2.setText("You have smoked this week " + mData.getTotalStats());
                mTextLine1.setText("You have crossed threshold  " + mSmokeLimitExceedCount + " times this week");
                initRecyclerView(mData.getColor(), mData.getXAxisTxt(), mData.getXAxisFigures(), "count");
            } else if(mData.getStatsText().contains("Burned")) {
                txtTotalStats.setText("\u20B9 " + mData.getTotalStats());
                mTextLine2.setText("This week you have burned \u20B9 "+mData.getTotalStats());
                mTextLine1.setText("you could have bought your father a watch ");
                initRecyclerView(mData.getColor(), mData.getXAxisTxt(), mData.getXAxisFigures(), "price");
            }
        }

        private void initRecyclerView(int color, ArrayList<String> xAxisTxt, ArrayList<Integer> xAxisFigures,
                                      String type) {
            //y value
            int maxVal = 0;
            // Largest figure, starting from 0, so an empty list or all-negative figures give 0.
            for (int i = 0; i < xAxisFigures.size(); i++) {
                if (xAxisFigures.get(i) > maxVal)
                    maxVal = xAxisFigures.get(i);
            }

            // The axis reaches at least the matching limit so the limit line stays on the chart;
            // e.g. figures peaking at 7 with a limit of 10 use 10.
            if (type.equals("count")) {
                Log.d(TAG, "in count type");
                if (maxVal < mThresholdSmoke)
                    maxVal = mThresholdSmoke;
            } else{
                Log.d(TAG, "in price type");
                if(maxVal < mThresholdSmokePrice)
                    maxVal = mThresholdSmokePrice;
            }

            Log.d(TAG, "max value is " + maxVal);

            int maxValuerounded;
            // Rounds up past maxVal: below 100 to the next multiple of 5 (one step further at 4 or
            // below), otherwise to the next multiple of 50. The divisions are integer, so floor
            // changes nothing. E.g. 3 gives 10, 5 gives 10, 37 gives 40, 99 gives 100, 100 gives
            // 150 and 530 gives 550.
            if (maxVal < 100) {
                if(maxVal <= 4)
                    maxValuerounded = (int) (Math.floor(maxVal / 5) + 2) * 5;
                else
                    maxValuerounded = (int) (Math.floor(maxVal / 5) + 1) * 5;
            }
            else
                maxValuerounded = (int) (Math.floor(maxVal / 50) + 1) * 50;


            ArrayList<String> arrayList = makeYValue(maxValuerounded);
            // Bars and the limit line are scaled to the top label, where the y-axis ends.
            maxValuerounded = Integer.parseInt(arrayList.get(mMaxLoop - 1));
            Log.d(TAG, "type " + type + " value " + "maxValuerounded " + maxValuerounded + " \n arrayList " + arrayList);

            // One label slot is 50dp converted to pixels, e.g. 100px at density 2.
            int labelHeightPx = Math.round(50 * mContext.getResources().getDisplayMetrics().density);

            // The chart is one slot per label, so a value equal to the top label fills it. E.g.
            // top label 40 with step 5 gives 8 labels, which is 800px at density 2, and a limit of
            // 10 then sits 10*800/40 = 200px up, with integer division truncating.
            int mBarHeight = mMaxLoop * labelHeightPx;
            int mThresholdHeight;
            String label;
            if(type.equals("count")) {
                mThresholdHeight = (mThresholdSmoke * mBarHeight) / maxValuerounded;
                label = "Daily Smoke Limit is "+mThresholdSmoke;
            }
            else {
                mThresholdHeight = (mThresholdSmokePrice * mBarHeight) / maxValuerounded;
                label = "Daily Price Burned limit is \u20B9 "+mThresholdSmokePrice;
            }
            drawLine(mThresholdHeight, label);

            Log.d(TAG, "barHeight--" + mBarHeight + " mThresholdHeight " + mThresholdHeight);

            // The layout manager and both adapters are rebuilt on every bind, so a recycled card
            // does not keep the previous entry's chart.
            LinearLayoutManager mManager =
                    new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            rvGraph.setLayoutManager(mManager);
            rvGraph.setItemAnimator(new DefaultItemAnimator());
            rvGraph.setNestedScrollingEnabled(false);
            rvGraph.setHasFixedSize(true);
            rvGraph.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

            // The bar adapter gets the top label as its scale and mBarHeight as full height, the
            // same pair used for the limit line, so bars and line share one scale; the unrounded
            // maxVal is passed as well.
            XAxisStatsAdapter mAdapter = new XAxisStatsAdapter(mContext, color, maxValuerounded, xAxisTxt, xAxisFigures,
                    mBarHeight, maxVal);
            rvGraph.setAdapter(mAdapter);

            initYAxisRecyclerView(arrayList);


        }

        private void initYAxisRecyclerView(ArrayList<String> arrayList) {
            YAxisStatsAdapter mAdapter = new YAxisStatsAdapter(arrayList);
            LinearLayoutManager layout
                    = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, true);
            rvYAxis.setLayoutManager(layout);
            rvYAxis.setItemAnimator(new DefaultItemAnimator());
            rvYAxis.setAdapter(mAdapter);
        }

        /**
         * Picks a label step from the rounded max and lists whole steps until one reaches it. The
         * default step of 100 covers 401 to 1000. A max of 40 gives step 5 and labels 5 to 40. A
         * max of 550 gives step 100 and 6 labels ending at 600. This also sets mMaxLoop.
         */
        private ArrayList<String> makeYValue(int maxValuerounded) {
            ArrayList<String> mArrayList = new ArrayList<>();
            // E.g. a rounded max of 150 falls in the up-to-200 band, so the step is 25 and the
            // labels run 25 to 150.
            int mDivValue = 100;
            if (maxValuerounded <= 4)
                mDivValue = 1;
            else if (maxValuerounded <= 10)
                mDivValue = 2;
            else if (maxValuerounded <= 50)
                mDivValue = 5;
            else if (maxValuerounded <= 100)
                mDivValue = 10;
            else if (maxValuerounded <= 200)
                mDivValue = 25;
            else if (maxValuerounded <= 400)
                mDivValue = 50;
            else if (maxValuerounded > 1000)
                mDivValue = 500;



            // ceil keeps the top label at or above the rounded max; for the positive maxima
            // initRecyclerView passes, at least one label exists, so its get(mMaxLoop - 1) has an
            // item.
            mMaxLoop = (int) Math.ceil((double) maxValuerounded / mDivValue);
            for (int i = 0; i < mMaxLoop; i++)
                mArrayList.add(String.valueOf(mDivValue * (i + 1)));

            return mArrayList;
        }

        private void drawLine(int mThresholdHeight, String mTxt) {

                LinearLayout line = new LinearLayout(mContext);
                line.setBackgroundColor(mContext.getResources().getColor(R.color.red));

                TextView txtDayLimit = new TextView(mContext);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.gravity = Gravity.RIGHT;
                // 150 is raw pixels, unlike the dp-scaled line size below.
                params2.setMarginEnd(150);
                txtDayLimit.setLayoutParams(params2);
                txtDayLimit.setTextSize(COMPLEX_UNIT_SP, 8);
                txtDayLimit.setTextColor(Color.BLACK);
                txtDayLimit.setText(mTxt);

                final float scale = mContext.getResources().getDisplayMetrics().density;
                int width = Math.round(255 * scale);
                int height = Math.round(1 * scale);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        width, height
                );
                params.setMargins(0, 0, 0, mThresholdHeight);
                line.setLayoutParams(params);

                // A row bound again replaces the line and label it showed.
                mLinearLine.removeAllViews();
                mLinearLine.addView(txtDayLimit);
                mLinearLine.addView(line);
            }


        }
}
