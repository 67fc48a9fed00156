/*
 * Entry screen with three paths. The login and sign-up buttons open their screens on top of this
 * one. The guest text marks the session as a guest in shared preferences, then goes to the status
 * screen or to account creation, depending on whether a profile is already complete.
 */
package com.landaza.nosmokingalarm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

public class ChooseLoginSignUp extends AppCompatActivity {
    public static ChooseLoginSignUp activityChooseSignUp;

    private static String TAG = ChooseLoginSignUp.class.getSimpleName();

    Button mBtnLogin, mBtnSignUp;
    TextView mTxtGuest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_login_sign_up);

        // Static handle to the most recently created instance, until it is destroyed.
        activityChooseSignUp = this;

        mBtnLogin = findViewById(R.id.btn_login);
        mBtnSignUp = findViewById(R.id.btn_signup);
        mTxtGuest = findViewById(R.id.txt_guest);

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChooseLoginSignUp.this, LoginActivity.class));
            }
        });

        mBtnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChooseLoginSignUp.this, SignUpActivity.class));
            }
        });

        mTxtGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both flags are written before the profile check, so a guest session replaces any
                // logged-in state even when account creation follows.
                SharedPreferecesUtil.getInstance(getApplicationContext()).setIsLoggedIn(false);
                SharedPreferecesUtil.getInstance(getApplicationContext()).setIsLoggedInGuest(true);

                // With a completed profile the user skips account creation; otherwise this screen
                // is finished so Back does not return here.
                if (SharedPreferecesUtil.getInstance(getApplicationContext()).isProfileCompleted()) {
                    RedirectToMainActivity();
                } else {
                    startActivity(new Intent(ChooseLoginSignUp.this, CreateAccount.class));
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the static handle only if it still points to this instance, so a newer instance
        // that already replaced it keeps its reference.
        if (activityChooseSignUp == this) activityChooseSignUp = null;
        super.onDestroy();
    }

    private void RedirectToMainActivity() {

        Log.d(TAG, "--> in redirect main activity");

        Intent intent = new Intent(this, StatusActivity.class);
        // Together these flags start the status screen in a fresh task with the old back stack
        // cleared, so Back cannot return into the login flow.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }
}
