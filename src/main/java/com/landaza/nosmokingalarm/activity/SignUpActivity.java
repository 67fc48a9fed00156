/*
 * Validation runs in onClick, then register builds a POST request whose form fields come from
 * getParams, and Volley hands the reply to the listener. Checks run in a fixed order: connectivity
 * first, then an empty name, an empty number, and a number shorter than ten characters. Only the
 * first failing check is reported. A successful reply stores the number in preferences and passes
 * it to OtpActivity as the "number" extra. An error reply shows the server's "message" in a toast.
 */
package com.landaza.nosmokingalarm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.util.AndroidUtilities;
import com.landaza.nosmokingalarm.util.Config;
import com.landaza.nosmokingalarm.util.QuitSmoking;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a name and a phone number, registers them with the server and on success opens
 * OtpActivity, as LoginActivity does.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SignUpActivity";
    /**
     * Reassigned on every onCreate and cleared when that instance is destroyed; OtpActivity
     * finishes it after a successful login.
     */
    public static SignUpActivity activitySignUp;
    private EditText name, phone;
    private ScrollView parentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        activitySignUp = this;

        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        parentLayout = findViewById(R.id.parentLayout);
        Button send = findViewById(R.id.send);
        send.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the static only while it still points at this instance, so a newer instance
        // created before this one is destroyed keeps its reference.
        if (activitySignUp == this) activitySignUp = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send) {
            // This is the length of the raw text, not a count of digits: "12345" gives 5 and fails
            // the check below, while any text of ten or more characters passes.
            int mobileDigit = phone.getText().length();
            // Without a connection none of the field checks run, and the snackbar is the only
            // feedback.
            if (AndroidUtilities.checkInternetConnectivity(getApplicationContext())) {
                if (name.getText().length() == 0) {
                    name.setError("Required!");
                } else if (mobileDigit == 0) {
                    phone.setError("Required!");
                } else if (mobileDigit < 10)
                    phone.setError("Enter Valid mobile no.");
                else
                    register(name.getText().toString(), phone.getText().toString());
            } else {
                AndroidUtilities.makeSnackBar(getApplicationContext(), parentLayout, getString(R.string.check_internet_connection));
            }
        }
    }

    private void register(final String userName, final String mobileNo) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Config.URL_REGISTER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The body must be JSON with a boolean "error". A missing key or a non-JSON
                    // body throws JSONException, which is only logged, so the user sees nothing.
                    if (!jObj.getBoolean("error")) {
                        // The number is stored before OtpActivity starts, so it is in preferences
                        // as well as in the intent extra.
                        SharedPreferecesUtil.getInstance(getApplicationContext()).setMobileNumber(mobileNo);
                        Intent intent = new Intent(SignUpActivity.this, OtpActivity.class);
                        intent.putExtra("number", mobileNo);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "this is Error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged, with no toast and no retry.
                Log.e(TAG, "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the form-encoded body. The final arguments
                // captured by this anonymous class are sent as "name" and "mobile".
                Map<String, String> params = new HashMap<>();
                params.put("name", userName);
                params.put("mobile", mobileNo);
                return params;
            }
        };
        // Goes on the app-wide queue from QuitSmoking, so the listeners above run when Volley
        // delivers, after register has already returned.
        QuitSmoking.getRequestQueue(this).add(strReq);
    }
}
