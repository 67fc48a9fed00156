/*
 * Sends the user's smoking profile to a server as a JSON POST. onHandleIntent, on the
 * IntentService worker thread, reads a HashMap of strings from the "userData" extra.
 * saveDataInServer turns the start date into epoch milliseconds, adds the stored user UID and the
 * counts, price and interval, and queues a CustomRequest on the shared Volley queue. The response
 * is only logged.
 */
package com.landaza.nosmokingalarm.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.landaza.nosmokingalarm.util.Config;
import com.landaza.nosmokingalarm.util.CustomRequest;
import com.landaza.nosmokingalarm.util.QuitSmoking;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveProfileServer extends IntentService {
    private final String TAG=SaveProfileServer.class.getSimpleName();

    public SaveProfileServer() {
        super("SaveProfileServer");
    }

    @Override
    protected void onHandleIntent( Intent intent) {
        if (intent != null) {
            Log.d(TAG,"in intent service ");
            // The extra must be a HashMap with String keys and values; the unchecked cast assumes
            // that.
            HashMap<String, String> userData = (HashMap<String, String>)intent.getSerializableExtra("userData");
           saveDataInServer(userData);
        }
    }
    private void saveDataInServer(HashMap<String, String> userData){
        Log.d(TAG,"in intent service function "+userData.toString());
        // A dd-MM-yyyy value becomes midnight GMT of that day. If parsing fails, d keeps the
        // current time and that time is sent instead.
        String date=userData.get("smokeDateStarted")+" 00:00:00";
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date d=new Date();
        try {
            d=format.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        CookieManager manager = new CookieManager();

        Map<String, String> jsonParams = new HashMap<String,String>();
        jsonParams.put("user_uid", SharedPreferecesUtil.getInstance(getApplicationContext()).getUserUid());
        jsonParams.put("smoking_start_date",String.valueOf(d.getTime()));
        // A missing smoke count throws NullPointerException here; the other missing keys are sent
        // as null.
        jsonParams.put("current_cig_count", Objects.requireNonNull(userData.get("NO_OF_SMOKES")));
        jsonParams.put("target_cig_count",userData.get("TARGET_SMOKE"));
        jsonParams.put("price_per_cig",userData.get("PRICE_PER_CIGARETTE"));
        jsonParams.put("time_interval_between_smoke",userData.get("TIME_INTERVAL_MINS_BETWEEN_SMOKE"));

        Log.d(TAG,"params are "+jsonParams.toString() +" user uid "+SharedPreferecesUtil.getInstance(getApplicationContext()).getUserUid());

        // The success listener reads the boolean "error" field; a missing field raises
        // JSONException, which is only printed. Failures reach an empty error listener.
        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, Config.URL_SAVE_PROFILE_DATA, new JSONObject(jsonParams),
                response -> {
                    Log.d(TAG, response.toString());
                    try {
                        if(!response.getBoolean("error")){
                            Log.d(TAG,"data saved success ");
                        }else{
                            Log.d(TAG,"data saved failure");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {

        });
        // Each attempt waits 7,000 ms, with up to three retries; a backoff multiplier of 1 keeps
        // every timeout at 7,000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(7000, 3,1f));
        RequestQueue requestQueue = QuitSmoking.getRequestQueue(this);
        // A new CookieManager becomes the process-wide default on every call, before the request
        // is queued.
        CookieHandler.setDefault(manager);
        requestQueue.add(jsonObjReq);
    }
}
