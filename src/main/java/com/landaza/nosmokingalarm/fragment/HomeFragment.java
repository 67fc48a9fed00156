/*
 * Tracks today's cigarettes against a daily target. It draws a pie chart with one equal slice per
 * allowed cigarette and shows the break interval, the last smoke time, and the countdown text and
 * progress taken from BatteryService. The plus and minus buttons change the stored count,
 * broadcast an update action, read the count back, post it to the server and redraw the chart.
 * While alive, the fragment is the service's StatusActivityListener, and setUiElements refreshes
 * either the timer or the count depending on the source string. The fields total and colored hold
 * the target and the current count, and every method shares them.
 */
package com.landaza.nosmokingalarm.fragment;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.listener.StatusActivityListener;
import com.landaza.nosmokingalarm.services.BatteryService;
import com.landaza.nosmokingalarm.util.Config;
import com.landaza.nosmokingalarm.util.CustomRequest;
import com.landaza.nosmokingalarm.util.QuitSmoking;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements StatusActivityListener {
    ImageView mAddImage,mSubImage;

    ProgressBar mProgressBar;
    TextView mTimeText;

    TextView mTxtSmokeCount;
    TextView mTxtTargetSmokeCount;
    TextView mTxtTimeInterval;
    TextView mTxtTodayLastSmokeAt;
    /**
     * Daily target parsed from the profile; initPieChart divides by it and sizes its arrays with
     * it, so it must be above zero.
     */
    int total = 0;
    /**
     * Today's count, and also the number of slices painted orange.
     */
    int colored = 0;
    private PieChart mPieChart;

    private final String TAG = HomeFragment.class.getSimpleName();

    public HomeFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"on create "+isBatteryServiceRunning(BatteryService.class));
        // The listener is set only if the service already runs at creation; otherwise the timer
        // views update only when init runs.
        if(isBatteryServiceRunning(BatteryService.class)){
            Log.d(TAG,"initalise listener");
            BatteryService.getSharedInstance().initStatusActivityListener(this);
        }else{
            Log.d(TAG,"service not running ");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service keeps following a Home opened later, which registers itself again. A Home
        // that takes this one's place has registered before this runs, so it keeps the listener.
        if(BatteryService.sharedInstance!=null && BatteryService.sharedInstance.getStatusActivityListener()==this){
            BatteryService.sharedInstance.initStatusActivityListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.fragment_home, container, false);
        // colored is read from storage before init, because initPieChart draws from it.
        colored = SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getSmokeCount();
        init(view);
        return view;
    }



    private void init(View view) {
        HashMap<String, String> profileData = SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).fetchProfileData();
        // A missing TARGET_SMOKE throws NullPointerException here, and a non-numeric one throws
        // NumberFormatException.
        total = Integer.parseInt(Objects.requireNonNull(profileData.get("TARGET_SMOKE")));
        TextView userNameTextView = view.findViewById(R.id.user_name_text_view);
        userNameTextView.setText(profileData.get("userFirstName")+" "
                +profileData.get("userLastName"));

        mProgressBar = view.findViewById(R.id.progress_bar);
        mTimeText=view.findViewById(R.id.txt_time_txt);
        mAddImage=view.findViewById(R.id.iv_plus) ;
        mSubImage=view.findViewById(R.id.iv_minus) ;
        mTxtSmokeCount =view.findViewById(R.id.text_view_two_text_view);
        mTxtTargetSmokeCount =view.findViewById(R.id.text_view_text_view);
        mTxtTimeInterval = view.findViewById(R.id.categories_text_view);
        mTxtTodayLastSmokeAt=view.findViewById(R.id.text_view_three_text_view) ;


        mTxtTargetSmokeCount.setText("Daily " + profileData.get("TARGET_SMOKE")+" "+"cigarettes");
        int minsBtwSmokes = Integer.parseInt(profileData.get("TIME_INTERVAL_MINS_BETWEEN_SMOKE"));
        // Values under 30 are shown as 30. For example, 20 shows "30 mins break", 60 falls to the
        // last branch and shows "60 mins break", 90 shows "1 hr 30 mins break" and 120 shows "2 hr
        // 0 mins break".
        if(minsBtwSmokes<30){
            mTxtTimeInterval.setText("30 mins break");
        }else if(minsBtwSmokes>60){
            int hrs = minsBtwSmokes / 60;
            int mins = minsBtwSmokes % 60;
            mTxtTimeInterval.setText(hrs + " hr " + mins + " mins break");
        }else{
            mTxtTimeInterval.setText(minsBtwSmokes+ " mins break");
        }

        mTxtSmokeCount.setText("" + SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getSmokeCount());
        mTxtTodayLastSmokeAt.setText(SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getLastSmokeTimeToday());

        mPieChart = view.findViewById(R.id.pie_chart);

        // When the service is not running, the time text and progress bar keep their layout
        // defaults until a "timer" callback arrives.
        if(isBatteryServiceRunning(BatteryService.class)){
            Log.d(TAG,"Battery service running");
            mTimeText.setText(BatteryService.getSharedInstance().getTimeLeft());
            mProgressBar.setProgress(BatteryService.getSharedInstance().getProgress());
        }

            // The count is changed in storage first, then colored is read back from storage. This
            // keeps the chart and the server payload in step with the stored value, not a local
            // increment.
            mAddImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferecesUtil.getInstance(getActivity().getApplicationContext())
                                .addSmokeCount(getActivity().getApplicationContext());
                        //Broadcast intent to service on plus Click(From activity to service)
                        getActivity().getApplicationContext().
                                sendBroadcast(new Intent("com.ominous.batterynotification.UPDATE_ACTION_1"));
                        colored = SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getSmokeCount();
                        saveSmokeCountToServer();
                        mPieChart.clearValues();
                        mPieChart.clear();
                        initPieChart();
                    }
                }
            );
            mSubImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guard uses the in-memory colored, so the count is not decremented
                        // below zero.
                        if(colored>0) {
                            SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).
                                    subtractSmokeCount(getActivity().getApplicationContext());
                            //Broadcast intent to service on minus Click(From activity to service)
                            getActivity().getApplicationContext().
                                    sendBroadcast(new Intent("com.ominous.batterynotification.UPDATE_ACTION_2"));

                            colored = SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getSmokeCount();
                            saveSmokeCountToServer();
                            mPieChart.clearValues();
                            mPieChart.clear();
                            initPieChart();
                        }
                    }
                }
            );
        initPieChart();

    }

    private void initPieChart() {
        mTxtSmokeCount.setText(colored+"");
        // Integer division gives every slice the same value; for example, a target of 7 gives 14
        // per slice. Only their equal share matters for the drawing. A target of 0 throws
        // ArithmeticException, and a target above 100 yields 0.
        int percentPercigarette = 100/(total);
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        int[] colors=new int[total];
        // Slices with index below colored are orange and the rest grey. With a count of 3 and a
        // target of 10, slices 0 to 2 are orange. A count above the target paints every slice.
        for (int i=0;i<total;i++){
            if(i<colored) {
                colors[i] = getResources().getColor(R.color.dark_orange);
            }else{
                colors[i] = getResources().getColor(R.color.grey_200);
            }
            entries.add(new PieEntry(percentPercigarette,i));
        }
        PieDataSet pieDataSet = new PieDataSet(entries, "");

        pieDataSet.setDrawValues(false);
        pieDataSet.setSliceSpace(4f);
        pieDataSet.setColors(colors);

        PieData pieData = new PieData();
        pieData.setDataSet(pieDataSet);
        mPieChart.setData(pieData);
        mPieChart.setDrawHoleEnabled(true);
        Legend legend = mPieChart.getLegend();

        legend.setEnabled(false);
        // The centre shows the raw numbers, for example "3/10", and it can exceed the target.
        mPieChart.setCenterText(colored + "/" + total);
        mPieChart.setCenterTextColor(Color.WHITE);
        mPieChart.setCenterTextSize(18.0f);
        Description description = mPieChart.getDescription();
        description.setEnabled(false);
        //tells how much round you want in central circle
        mPieChart.setHoleRadius(60f);
        mPieChart.setRotationEnabled(false);
        mPieChart.setHighlightPerTapEnabled(false);
        mPieChart.setTransparentCircleRadius(80);
        //setting transparancy of tranparent circle
        mPieChart.setTransparentCircleAlpha(255);
        mPieChart.setTransparentCircleColor(Color.WHITE);
        // The hole uses the same orange as the used slices, which is why the centre text is white.
        mPieChart.setHoleColor(getResources().getColor(R.color.dark_orange));
        mPieChart.invalidate();//very imp to invalidate else data wont change
    }

    @Override
    public void setUiElements(String source) {
        Log.d(TAG,"in set time listener "+source);
        // Only "timer" and "smokeCount" are handled, and any other source is ignored.
        if(source.equals("timer")){
            mTimeText.setText(BatteryService.getSharedInstance().getTimeLeft());
            mProgressBar.setProgress(BatteryService.getSharedInstance().getProgress());
        }else if(source.equals("smokeCount")){
            // Reread from storage because the count was changed outside this fragment before the
            // callback.
            colored = SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getSmokeCount();
            mTxtSmokeCount.setText("" + colored);
            mTxtTodayLastSmokeAt.setText(SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getLastSmokeTimeToday());
            mPieChart.clearValues();
            mPieChart.clear();
            initPieChart();
        }
    }

    private boolean isBatteryServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)QuitSmoking.contextOfApplication. getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    void saveSmokeCountToServer() {
        // getTodayDateSmoke must return "yyyy-MM-dd", because " 00:00:00" is appended to match the
        // pattern below. The result is parsed as GMT, so it is midnight UTC of that day. If
        // parsing fails, startDate keeps the current time.
        String date = SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getTodayDateSmoke()+" 00:00:00";

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date startDate = new Date();
        try {
           startDate = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.d(TAG," date in millisecs is "+ startDate.getTime());

        // A new CookieManager is installed as the process-wide default on every call, just before
        // the request is queued.
        CookieManager cookieManager = new CookieManager();
        String url = Config.URL_SAVE_SMOKE_COUNT;
        // The body is {user_uid, type: "smoke_count", date: millis as a string, data:
        // {smoke_count: count as a string}}.
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("user_uid",
                SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getUserUid());
        params.put("type", "smoke_count");
        params.put("date", String.valueOf(startDate.getTime()));
        Map<String, String> dataMap = new HashMap<String, String>();
        // The server gets colored, which the buttons read back from storage after each change.
        dataMap.put("smoke_count",String.valueOf(colored));
        JSONObject dataJSONObject = new JSONObject(dataMap);
        params.put("data",dataJSONObject);

        Log.d(TAG, "params are " + params.toString());
        // A successful response is only logged. The error listener is empty, so a failed post
        // leaves the local count unchanged and nothing is retried beyond the policy below.
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, url,
                new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG,response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request sends an Accept JSON header and a Bearer token read from storage
                // at send time.
                Map<String, String> headerParams = new HashMap<String, String>();

                headerParams.put("Accept", "application/json");
                headerParams.put("Authorization", "Bearer " + SharedPreferecesUtil.getInstance(getActivity()
                            .getApplicationContext()).getKeyApiToken());

                // Only the header names are logged, not the token.
                Log.e(TAG, "Posting params: " + headerParams.keySet());

                return headerParams;
            }

        };
        // Volley's DefaultRetryPolicy grows the timeout by timeout × multiplier after each
        // failure. With 1.0 it doubles, so the first try and three retries wait 7000, 14000, 28000
        // and 56000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                7000,
                3,
                1.0f));
        RequestQueue requestQueue = QuitSmoking.getRequestQueue(getActivity());
        CookieHandler.
                setDefault(cookieManager);
        requestQueue.add(jsonObjReq);
    }
}
