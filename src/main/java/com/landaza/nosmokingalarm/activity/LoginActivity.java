/*
 * Collects a mobile number, checks connectivity and length, requests RECEIVE_SMS through Dexter,
 * and then POSTs the number to Config.URL_REQUEST_SMS with Volley. A JSON reply whose "error" is
 * false stores the number in preferences and opens OtpActivity with it. onCreate also sends a
 * broadcast to AfterInstallReferrerReceiver at once and publishes itself and the FirebaseAuth
 * instance through static fields.
 */
package com.landaza.nosmokingalarm.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.receiver.AfterInstallReferrerReceiver;
import com.landaza.nosmokingalarm.util.AndroidUtilities;
import com.landaza.nosmokingalarm.util.Config;
import com.landaza.nosmokingalarm.util.QuitSmoking;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText phone;
    /**
     * Each instance has its own manager. requestForSMS installs it as the process-wide default
     * CookieHandler, replacing any earlier one, so cookies from the exchange are kept in memory
     * for connections that consult that default.
     */
    private CookieManager cookieManager = new CookieManager();
    private ScrollView parentLayout;
    private static final String TAG = "LoginActivity";
    /**
     * Reassigned on every onCreate, so it holds the newest instance until that is destroyed.
     */
    public static LoginActivity activityLogin;
    /**
     * Static, and replaced with FirebaseAuth.getInstance() on every onCreate.
     */
    public static FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAuth = FirebaseAuth.getInstance();
        activityLogin = this;

        Intent intent = new Intent(this, AfterInstallReferrerReceiver.class);
        // Request code 5252 with no flags. send() delivers the broadcast immediately. If the
        // intent was cancelled, the exception is only printed.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 5252, intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

        phone = findViewById(R.id.phone);
        Button send = findViewById(R.id.send);
        parentLayout = findViewById(R.id.parentLayout);
        send.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the static field only if it still points at this instance, so a newer instance is
        // not unset when an older one is destroyed.
        if (activityLogin == this) activityLogin = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send) {
            // Only the character count is checked: 0 is required, fewer than 10 is invalid, and
            // anything longer passes. Connectivity is tested first, so when offline only the
            // snackbar appears.
            int mobileDigit = phone.getText().length();
            if (AndroidUtilities.checkInternetConnectivity(getApplicationContext())) {

                if (mobileDigit == 0) {
                    phone.setError("Required!");
                } else if (mobileDigit < 10)
                    phone.setError("Enter Valid mobile no.");
                else
                    requestSmsReadPermission();
            } else {
                AndroidUtilities.makeSnackBar(getApplicationContext(), parentLayout, getString(R.string.check_internet_connection));
            }
        }
    }

    private void requestSmsReadPermission() {

        // onSameThread delivers callbacks on the calling thread. The granted check and the
        // permanent-denial check are independent, so a single report can trigger either one.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.RECEIVE_SMS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            Log.d(TAG, "in dexter all permission granted");
                            requestForSMS(phone.getText().toString());
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        Log.d(TAG, "onPermissionRationaleShouldBeShown");
                        // Continues the request without showing any rationale to the user.
                        token.continuePermissionRequest();
                    }
                }).
                withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        Log.d(TAG, "in dexter on error some error occurred");

                    }
                })
                .onSameThread()
                .check();

        Log.d(TAG, "in requestSmsReadPermission");
    }

    private void showSettingsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openSettings();
            }
        });
        // Cancel shows the same builder again, so the dialog keeps returning until the user
        // chooses to open settings.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // show the dialog again
                builder.show();
            }
        });
        builder.show();

    }

    // navigating user to app settings
    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Points the settings screen at this app's own package.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    private void requestForSMS(final String mobileNo) {
        // The dialog cannot be cancelled, so every path (success, error flag, bad JSON, network
        // error) dismisses it.
        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Authenticating.......");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Config.URL_REQUEST_SMS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.d(TAG, "this is responce " + response);
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which sends control to the catch branch with its toast.
                    boolean isError = jObj.getBoolean("error");

                    if (!isError) {
                        Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
                        // Reads the field's current text rather than the mobileNo argument. While
                        // the blocking dialog is shown the two are the same.
                        intent.putExtra("number", phone.getText().toString());
                        SharedPreferecesUtil.getInstance(getApplicationContext()).setMobileNumber(phone.getText().toString());
                        mProgressDialog.dismiss();
                        LoginActivity.this.startActivity(intent);
                    } else {
                        mProgressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Your number is not registered as user", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    Log.e(TAG, "this is Error: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), "You are not registered as a user", Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismiss();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                mProgressDialog.dismiss();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobileNo);
                Log.e(TAG, "Posting params: " + params.toString());
                return params;
            }
        };
        // install our cookie manager as the default cookie handler
        CookieHandler.setDefault(cookieManager);

        // Uses the queue shared through QuitSmoking instead of creating one per request.
        RequestQueue requestQueue = QuitSmoking.getRequestQueue(LoginActivity.this);
        requestQueue.add(strReq);
    }

}
