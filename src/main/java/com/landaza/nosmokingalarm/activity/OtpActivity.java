/*
 * Runs the phone-number code check: a 60-second countdown starts, and a code, either typed and
 * checked in onClick or cut out of an SMS by otpReceiver, is stored in otpCodeVerify and sent to
 * VerifyService along with myResultReceiver. The service's answer comes back through that
 * receiver, and on "Success" the returned jwt is used for a Firebase custom-token sign-in. After
 * sign-in the user goes to StatusActivity if the saved profile is complete, or else to
 * CreateAccount. SmsReceiver is switched on in onStart and off on redirect or destroy, and
 * setUpMyServiceReceiver must run before startIntentService so a receiver travels with every
 * request.
 */
package com.landaza.nosmokingalarm.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.receiver.MyResultReceiver;
import com.landaza.nosmokingalarm.receiver.SmsReceiver;
import com.landaza.nosmokingalarm.services.VerifyService;
import com.landaza.nosmokingalarm.util.AndroidUtilities;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OtpActivity extends AppCompatActivity implements View.OnClickListener {

   private static String TAG = OtpActivity.class.getSimpleName();

   private EditText codeET;
   private FirebaseAuth mAuth;
   private ProgressDialog progressDialog;
   private CountDownTimer countDownTimer;
   /**
    * Phone number from the launching intent's "number" extra; it is shown on screen and passed on
    * to StatusActivity as "phoneNo".
    */
   private String number;
   private ConstraintLayout parentLayout;
   private MyResultReceiver myResultReceiver;
   /**
    * Code sent with each VerifyService request; it is null until the user types a code or an SMS
    * code arrives.
    */
   private String otpCodeVerify;
   private TextView timerTV;
   public static ArrayList<String> listFriendID;
   private ProgressBar pb;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_otp);
      // Codes read from an SMS arrive as a local broadcast with action "otp" and are handled by
      // otpReceiver until onDestroy.
      LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver, new IntentFilter("otp"));

      // requireNonNull throws if the activity was started with no extras at all, so callers must
      // always supply the "number" extra.
      number = Objects.requireNonNull(getIntent().getExtras()).getString("number");
      TextView noTv = findViewById(R.id.no_tv);

      timerTV = findViewById(R.id.timer_tv);
      noTv.setText(getResources().getString(R.string.security_code) + (" ") + number);
      progressDialog = new ProgressDialog(this,R.style.MyAlertDialogStyle);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage("Logging in ....");
      codeET = findViewById(R.id.code_et);
      TextView verifyTv = findViewById(R.id.verify_tv);
      parentLayout = findViewById(R.id.parentLayout);
      verifyTv.setOnClickListener(this);
      pb = findViewById(R.id.progressBarToday);
      // Function call for start timer
      startTimer(60);
      mAuth = FirebaseAuth.getInstance();
      // The receiver must exist before the first service start below, or the request would carry a
      // null "receiver" extra.
      setUpMyServiceReceiver();
      // This first request runs before any code is known, so its "otp" extra is null.
      startIntentService();



   }

   // Function for start timer
   private void startTimer(int seconds) {

        // Ticks every 500 ms over seconds*1000 ms, so the bar and label refresh twice per
        // displayed second.
        countDownTimer = new CountDownTimer(seconds * 1000, 500) {

            public void onTick(long millisUntilFinished) {
                // Integer division gives whole seconds left, e.g. 59,500 ms gives 59, so both the
                // bar and the label count down 59, 58, and so on.
                int progress = (int) (millisUntilFinished / 1000);
                String time = String.valueOf(millisUntilFinished / 1000);
                pb.setProgress(progress);
                timerTV.setText(time);

            }

            public void onFinish() {
                // At the end the bar is set back to the starting value (60 here) rather than left
                // at zero.
                pb.setProgress(seconds);
            }
        }.start();
    }


   @Override
   protected void onStart() {

      super.onStart();
      PackageManager p = getPackageManager();
      ComponentName component = new ComponentName(OtpActivity.this, SmsReceiver.class);
      // SmsReceiver is enabled while this screen is in use; RedirectToMainActivity and onDestroy
      // disable it again.
      p.setComponentEnabledSetting(component,PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);

   }

   @Override
   public void onResume() {

      super.onResume();

   }

   @Override
   public void onPause() {

      super.onPause();

   }

   @Override
   protected void onDestroy() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
      // SmsReceiver stays enabled only while this screen exists.
      getPackageManager().setComponentEnabledSetting(new ComponentName(this, SmsReceiver.class),
              PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      super.onDestroy();
   }

   @Override
   public void onClick(View view) {

      if(view.getId() == R.id.verify_tv){
         // Checks run in order: empty, then fewer than 6 characters, then network. Any code of 6
         // or more characters passes the length check.
         int otp_len = codeET.length();
         if(otp_len == 0){
            codeET.setError("You did not enter OTP");
         } else if(otp_len < 6){
            codeET.setError("OTP mubt be 6 digits");
         }  else if(AndroidUtilities.checkInternetConnectivity(getApplicationContext())){
            otpCodeVerify = codeET.getText().toString();
            startIntentService();

         } else{
            AndroidUtilities.makeSnackBar(getApplicationContext(), parentLayout, getString(R.string.check_internet_connection));
         }

      }
   }

   private void customLoginFirebase(String idToken) {
      Log.d(TAG, "in custom login firebase method");
      // Used only to size the callback pool below, e.g. 4 cores gives at most 8 threads.
      int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
      Task<AuthResult> task = FirebaseAuth.getInstance().signInWithCustomToken(idToken);
         // A new pool of up to twice the core count is built on each call; with no core threads
         // its worker ends after 60 s idle. This callback runs on that worker, not the main thread.
         task.addOnCompleteListener(new ThreadPoolExecutor(0, NUMBER_OF_CORES*2,
                 60L, TimeUnit.SECONDS,
           new LinkedBlockingQueue<Runnable>()),
           new OnCompleteListener<AuthResult>() {
               @Override
               public void onComplete(@NonNull Task<AuthResult> task) {
                   if (task.isSuccessful()) {
                   // Earlier sign-in screens are closed so Back cannot return to them; each
                   // may be gone already.
                   if(ChooseLoginSignUp.activityChooseSignUp != null) {
                       ChooseLoginSignUp.activityChooseSignUp.finish();
                   }
                   if(LoginActivity.activityLogin != null) {
                       LoginActivity.activityLogin.finish();
                   }
                   if(SignUpActivity.activitySignUp != null) {
                       SignUpActivity.activitySignUp.finish();
                   }

                   // Sign in success
                   Log.d(TAG, "signInWithCustomToken:success");
                   // This value is only logged, and the routing below depends on the stored
                   // profile flag.
                   FirebaseUser user = mAuth.getCurrentUser();
                   Log.d(TAG, "user value is" + user);
                   // The logged-in flag is saved before routing, so it is set whichever screen
                   // comes next.
                   SharedPreferecesUtil.getInstance(getApplicationContext()).setIsLoggedIn(true);
                       progressDialog.dismiss();
                       // A complete profile goes to StatusActivity. Otherwise the timer is stopped
                       // and CreateAccount replaces this screen.
                       if (SharedPreferecesUtil.getInstance(getApplicationContext()).isProfileCompleted()) {
                     RedirectToMainActivity();
                   } else {
                           countDownTimer.cancel();
                           progressDialog.dismiss();
                           startActivity(new Intent(OtpActivity.this, CreateAccount.class));
                           finish();
                   }

                    } else {

                   // Sign in failed: the dialog goes, so the code can be sent again
                   Log.w(TAG, "signInWithCustomToken:failure", task.getException());
                   progressDialog.dismiss();

                   }
               }
           });
   }


   /**
    * Sets a fixed display name and photo URI on the current Firebase user and logs only success.
    * Nothing happens when no user is signed in.
    */
   private void updateUserProfile() {
      Log.d(TAG, "in update user");
      FirebaseUser user = mAuth.getCurrentUser();
      if (user != null) {
        Log.d(TAG, user.toString());
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName("Sample User")
                .setPhotoUri(Uri.parse("https://example.com/jane-q-user/profile.jpg"))
                .build();


        user.updateProfile(profileUpdates)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
            if (task.isSuccessful()) {
              Log.d(TAG, "User profile updated.");
            }
          }
        });
      }
   }


   private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

         if(Objects.requireNonNull(intent.getAction()).equalsIgnoreCase("otp")) {
            // The text must contain "otp ", and the part after its first occurrence is trimmed and
            // used. For example, "Your otp 123456" splits into "Your " and "123456", giving
            // "123456". A message without "otp " throws here.
            String extractOTP = intent.getStringExtra("message").split("otp ")[1].trim();
            otpCodeVerify = extractOTP;
            // An SMS code bypasses the length and network checks that onClick applies to typed
            // codes.
            startIntentService();
         }

      }
   };

   private void startIntentService() {
      // Each call starts VerifyService with the current code and the shared result receiver, so
      // the answer comes back through setUpMyServiceReceiver's callback.
      Intent intent = new Intent(this, VerifyService.class);
      intent.putExtra("otp", otpCodeVerify);
      intent.putExtra("receiver", myResultReceiver);

      startService(intent);
   }

   private void setUpMyServiceReceiver() {

      // The Handler is created in onCreate, so it is bound to the main thread's looper.
      myResultReceiver = new MyResultReceiver(new Handler());
      myResultReceiver.setReceiver(new MyResultReceiver.Receiver() {
         @Override
         public void onReceiverResult(int resultCode, Bundle resultData) {
            // Only RESULT_OK is handled, so any other result code is ignored silently.
            switch (resultCode) {
               case Activity.RESULT_OK:
               {
                  // A null bundle is ignored. A bundle without "verifyOrNot" makes requireNonNull
                  // throw below.
                  if(resultData != null) {
                     String otp = resultData.getString("otp");
                     String verifyOrNot = resultData.getString("verifyOrNot");
                     String jwt = resultData.getString("jwt");
                     // The code field is filled with whatever "otp" the service returned, even
                     // when verification did not succeed.
                     codeET.setText(otp);
                     if (Objects.requireNonNull(verifyOrNot).equals("Success")) {

                        Log.d(TAG,  "--> jwt received");
                        // The dialog is shown inside a try/catch so that a failure to show it is
                        // only logged and does not stop the sign-in call.
                        try {
                           progressDialog.show();
                           progressDialog.setCancelable(false);
                        }
                        catch (Exception e)
                        {
                           Log.d(TAG, "error " + e.getMessage());
                        }
                        customLoginFirebase(jwt);
                        // The toast appears as soon as the service reports success, before the
                        // Firebase sign-in has finished.
                        Toast.makeText(getApplicationContext(), "OTP Verified", Toast.LENGTH_LONG).show();

                     }

                  }

               }
            }

         }
      });
   }



   /**
    * Redirect to {@link StatusActivity} and clear all the activity in the task
    */
   private void RedirectToMainActivity() {
      Log.d(TAG, "--> in redirect main activity");
      PackageManager p = getPackageManager();
      ComponentName component = new ComponentName(OtpActivity.this, SmsReceiver.class);
      // SmsReceiver is turned off before leaving so that no more codes are read after sign-in.
      p.setComponentEnabledSetting(component,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
      Intent intent = new Intent(this, StatusActivity.class);
      // Together with CLEAR_TASK, NEW_TASK starts StatusActivity as the only activity of a fresh
      // task, so Back cannot return to the sign-in screens.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("phoneNo", number);
      // The timer is cancelled so that its ticks stop updating this screen's views once it has
      // finished.
      countDownTimer.cancel();
      progressDialog.dismiss();
      startActivity(intent);
      finish();
   }


}
