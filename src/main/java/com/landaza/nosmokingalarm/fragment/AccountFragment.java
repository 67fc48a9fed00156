/*
 * Shows the stored user's name, phone number and a round badge with the first letter of the first
 * name, and offers edit-profile and logout actions. On creation it registers itself as the running
 * BatteryService's status listener, but its setUiElements callback is empty, so service updates
 * change nothing here. init reads profile data through SharedPreferecesUtil and binds the views.
 * It runs from onCreateView and again on each onResume once a view exists. Logout clears all
 * stored data and opens ChooseLoginSignUp in a fresh task.
 */
package com.landaza.nosmokingalarm.fragment;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.activity.ChooseLoginSignUp;
import com.landaza.nosmokingalarm.activity.EditAccountActivity;
import com.landaza.nosmokingalarm.listener.StatusActivityListener;
import com.landaza.nosmokingalarm.services.BatteryService;
import com.landaza.nosmokingalarm.util.QuitSmoking;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.util.HashMap;

public class AccountFragment extends Fragment implements StatusActivityListener{
    private static final String TAG = "AccountFragment";
    private TextView mTxtUserName;
    ImageView mProfilePic;
    ImageView mIvEditProfile;
    ImageView mIvLogout;

    TextView mTxtPhoneno;
    View view;
    /**
     * MATERIAL picks from a fixed palette, and getRandomColor is called on every init, so the
     * badge colour can change each time the screen resumes.
     */
    ColorGenerator generator = ColorGenerator.MATERIAL;

    public AccountFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"on create "+isBatteryServiceRunning(BatteryService.class));
        // Registration happens only if the service is already running when the fragment is
        // created; a service started afterwards never gets this listener from here.
        if(isBatteryServiceRunning(BatteryService.class)){
            Log.d(TAG,"initalise listener");
            BatteryService.getSharedInstance().initStatusActivityListener(this);
        }else{
            Log.d(TAG,"service not running ");
        }

    }

    /**
     * Walks every running service reported by ActivityManager and matches on the fully qualified
     * class name, returning false when none matches. It uses the application context held by
     * QuitSmoking rather than getActivity().
     */
    private boolean isBatteryServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)QuitSmoking.contextOfApplication. getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_account, container, false);
        init(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // view is set only by onCreateView, which runs before onResume. So on first display init
        // runs twice, and on later resumes it picks up profile changes made in
        // EditAccountActivity.
        if(view!=null){
            init(view);
        }
    }

    private void init(View view) {
        HashMap<String, String> profileData =
                SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).fetchProfileData();
        String firstName = profileData.get("userFirstName");
        String lastName = profileData.get("userLastName");
        String phoneNo = SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).getMobileNumber();

        mTxtUserName = view.findViewById(R.id.tv_username);
        mTxtPhoneno = view.findViewById(R.id.tv_userPhoneno);
        mIvEditProfile = view.findViewById(R.id.editProfileClick);
        mIvLogout = view.findViewById(R.id.logoutClick);
        mProfilePic = view.findViewById(R.id.profilePic);
        // Each init sets these listeners again, which replaces the earlier ones, so repeated init
        // calls don't stack handlers.
        mIvEditProfile.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(getActivity().getApplicationContext(), EditAccountActivity.class);
                    startActivity(in);
                }
            }
        );

        mIvLogout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferecesUtil.getInstance(getActivity().getApplicationContext()).clearAllData();
                    Intent in = new Intent(getActivity().getApplicationContext(), ChooseLoginSignUp.class);
                    // NEW_TASK together with CLEAR_TASK starts the login/sign-up screen in an
                    // emptied task, so Back cannot return to the logged-out account's screens.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(in);
                }
            }
        );
        mTxtUserName.setText(firstName + " " + lastName);
        mTxtPhoneno.setText(phoneNo);

        // firstName must be non-empty because charAt(0) throws on an empty string; a name starting
        // with "A" gives the badge letter "A".
        String userNameChar = String.valueOf(firstName.charAt(0));
        Log.d(TAG, "first name value in profile activity is-->>" + userNameChar + firstName);
        TextDrawable drawable = TextDrawable.builder().buildRound(userNameChar,
                generator.getRandomColor());
        mProfilePic.setImageDrawable(drawable);
    }

    @Override
    public void setUiElements(String source) {

    }
}
