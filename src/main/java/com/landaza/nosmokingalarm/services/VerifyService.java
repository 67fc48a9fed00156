/*
 * Verifies a six-digit one-time code against the server in the background and reports the outcome
 * to a ResultReceiver that the caller puts in the intent. onHandleIntent reads the "otp" and
 * "receiver" extras, checks the code's form and passes it to verifyOtpFinal. verifyOtpFinal posts
 * the code with the stored mobile number and device token through the app-wide Volley queue. When
 * the reply's "error" flag is false, initializeSharedPref stores the returned account details
 * before the receiver gets RESULT_OK. The static fields are shared by every instance and
 * overwritten by each intent handled.
 */
package com.landaza.nosmokingalarm.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.landaza.nosmokingalarm.util.Config;
import com.landaza.nosmokingalarm.util.CustomRequest;
import com.landaza.nosmokingalarm.util.QuitSmoking;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyService extends IntentService {

    private static String TAG = "VerifyService";
    /**
     * OTP and rec hold whatever the most recently handled intent supplied; each request's handler
     * keeps its own code and receiver.
     */
    private static String OTP = "";
    private static Bundle bundle;
    private static ResultReceiver rec;
    /**
     * Set to "Success", "Fail" or "error" by the callbacks; only "Success" leaves the class, as
     * the "verifyOrNot" value in the result bundle.
     */
    private String OTP_VERIFIED;
    /**
     * Replaced on every intent, so verifyOtpFinal reads the cookie store of the manager made for
     * the current request.
     */
    private CookieManager cookieManager;

    public VerifyService() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("verify-service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        cookieManager = new CookieManager();
        OTP = intent.getStringExtra("otp");
        rec = intent.getParcelableExtra("receiver");
        // Only a six-digit numeric code is sent for verification
        if(OTP != null && OTP.matches("\\d+") && OTP.length() == 6){
            Log.d("VerifyService  ", "Otp Value" + OTP );

            // A missing or malformed code, such as "12345" or "12a456", returns without sending
            // anything to the receiver.
            verifyOtpFinal(OTP);
        }
    }

    public void verifyOtpFinal(String otp){
        // Copied into a final local so that the anonymous listeners below can reach it.
        final ResultReceiver receiver = rec;
        Map<String, String> data = new HashMap<>();
        data.put("otp", otp);
        data.put("mobile", SharedPreferecesUtil.getInstance(this).getMobileNumber());
        data.put("appDeviceToken", SharedPreferecesUtil.getInstance(this).getDeviceToken());
        CustomRequest verifyOtpRequest = new CustomRequest(Request.Method.POST, Config.URL_VERIFY_OTP, new JSONObject(data),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "response is " + response.optString("message"));
                        try {
                            // getBoolean throws if "error" is missing or not a boolean, which ends
                            // in the RESULT_CANCELED branch below.
                            boolean status = response.getBoolean("error");
                            // A reply without "message" throws here, so it is treated as an error
                            // even when "error" is false.
                            String msg = response.getString("message");
                            if(!status){
                                // A missing "jwt" throws before anything is stored.
                                String jwt = response.getString("jwt");
                                // This rethrows any JSONException, so a missing account field
                                // skips RESULT_OK and falls into the catch below.
                                initializeSharedPref(response);
                                OTP_VERIFIED = "Success";
                                bundle = new Bundle();
                                bundle.putString("otp", otp);
                                bundle.putString("verifyOrNot", OTP_VERIFIED);
                                bundle.putString("jwt", jwt);
                                // Success reaches the receiver as RESULT_OK, with keys "otp",
                                // "verifyOrNot" and "jwt". A failure, a parse error or a network
                                // error reaches it as RESULT_CANCELED.
                                receiver.send(Activity.RESULT_OK, bundle);
                            }
                            else{
                                Log.d(TAG, "in otp fail section");
                                OTP_VERIFIED = "Fail";
                                Toast.makeText(getApplicationContext(), "Please enter the correct OTP", Toast.LENGTH_SHORT).show();
                                receiver.send(Activity.RESULT_CANCELED, null);
                            }
                        } catch (JSONException e) {
                            // This is reached when any required field is missing, whether in the
                            // reply itself or in initializeSharedPref.
                            OTP_VERIFIED = "error";
                            receiver.send(Activity.RESULT_CANCELED, null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This handles network failures and HTTP error statuses, which never reach
                // onResponse.
                OTP_VERIFIED = "error";
                receiver.send(Activity.RESULT_CANCELED, null);
            }
        });

        List<HttpCookie> cookieList = cookieManager.getCookieStore().getCookies();
        List<String> req_cookie = new ArrayList<>();
        if(cookieList != null) {
            for(HttpCookie cookie : cookieList){
                // Each cookie becomes "name=value", for example a cookie named sid with value 42
                // becomes "sid=42".
                req_cookie.add(cookie.getName() + "=" + cookie.getValue());
            }
        }

        verifyOtpRequest.setCookies(req_cookie);
        // The request runs asynchronously on the shared queue, and its listeners fire after this
        // method has returned.
        RequestQueue requestQueue = QuitSmoking.getRequestQueue(this);
        requestQueue.add(verifyOtpRequest);

    }

    private void initializeSharedPref(JSONObject userDetails) throws JSONException {
        try {
            Log.d(TAG, "initalise share pref");
            // UID is set before the other required fields are read. If a later field is missing,
            // UID stays updated but nothing else is saved, and the verification fails.
            Config.UID = userDetails.getString("uid");
            String api_token = userDetails.getString("user_api_token");
            String userName = userDetails.getString("user_name");
            String userMobile = userDetails.getString("user_mobile");
            // The "user" block is optional, but when it is present and non-null, "user_profile"
            // inside it is required.
            if (userDetails.has("user") && !userDetails.isNull("user")) {
                JSONObject userObject = userDetails.getJSONObject("user");
                JSONObject user_profile = userObject.getJSONObject("user_profile");
                HashMap<String, String> userMap = new HashMap<>();

                // Each absent profile key is stored as "0", and an absent start date is stored as
                // "00-00-0000".
                userMap.put("NO_OF_SMOKES", user_profile.has("current_cig_count") ? user_profile.getString("current_cig_count") : "0");
                userMap.put("PRICE_PER_CIGARETTE", user_profile.has("price_per_cig") ? user_profile.getString("price_per_cig") : "0");
                userMap.put("TIME_INTERVAL_MINS_BETWEEN_SMOKE", user_profile.has("time_interval_between_smoke") ? user_profile.getString("time_interval_between_smoke") : "0");
                userMap.put("TARGET_SMOKE", user_profile.has("target_cig_count") ? user_profile.getString("target_cig_count") : "0");
                userMap.put("smokeDateStarted", user_profile.has("smoking_start_date") ? user_profile.getString("smoking_start_date") : "00-00-0000");

                Log.d(TAG, "hash map value on saving " + userMap.toString());
                SharedPreferecesUtil.getInstance(getApplicationContext()).saveCreateAccount(userMap, false);
            }

            Log.d(TAG, "initialise share pref api token");
            // The API token and user details are saved only after the optional profile has been
            // stored without error.
            SharedPreferecesUtil.getInstance(getApplicationContext()).saveApiToken(api_token);
            SharedPreferecesUtil.getInstance(getApplicationContext()).setUserDetails(Config.UID, userMobile, userName);

        } catch (JSONException e) {
            e.printStackTrace();
            // Rethrown after logging so that onResponse reports RESULT_CANCELED instead of
            // success.
            throw e;
        }
    }
}
