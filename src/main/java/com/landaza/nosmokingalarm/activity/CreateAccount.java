/*
 * Collects a smoking profile over three panels in one activity, one panel visible at a time, and
 * prefills it from the profile map in shared preferences. The field mCreateAccountStep drives both
 * the Next and Back click handlers: Next from step 1 needs both names, step 2 (the start-date
 * pickers) has no checks, and step 3 needs nonzero cigarette, price and target values before
 * saving. Each seek bar mirrors its progress into a text view, and those texts are read back on
 * save, while the interval is kept in minutes in its own field. Finishing saves the map to
 * preferences, sets the keepalive alarm, passes the map to the SaveProfileServer service, opens
 * StatusActivity and closes this screen.
 */
package com.landaza.nosmokingalarm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landaza.nosmokingalarm.KeepaliveAlarm;
import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.services.SaveProfileServer;
import com.landaza.nosmokingalarm.util.QuitSmoking;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.util.HashMap;

// three-step profile setup: name, smoking start date, then smoking habits
public class CreateAccount extends AppCompatActivity {

    String TAG = CreateAccount.class.getSimpleName();

    /**
     * The three step panels; the Next and Back handlers make exactly one of them visible per step.
     */
    ConstraintLayout mConstraintStepAccount1, mConstraintStepAccount2, mConstraintStepAccount3;

    ProgressBar mProgressBar;

    EditText mEdtFirstName, mEdtLastName;
    TextView mTxtNoOfCigarette, mTxtPricePerCigarette, mTxtTimeInterval, mTxtTargetCigarette;

    TextView mTxtStepStatus, mNext;
    ImageView mBack;

    SeekBar mSeekBarCigarette, mSeekBarPrice, mSeekBarTimeInterval, mSeekBarTargetCigarette;

    NumberPicker mNoPickerDate, mNoPickerMonth, mNoPickerYear;

    /**
     * Current step, 1 to 3 while editing; 4 once step 3 is saved, so further Next taps fall
     * through every branch.
     */
    int mCreateAccountStep = 1;

    /**
     * Interval in plain minutes, kept apart from the seek bar text because that text is formatted,
     * e.g. "2 hr 15 mins". It starts at "30" to match the bar's starting progress.
     */
    String mTimeIntervalMins = "30";


    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Stable plus fullscreen layout flags let the content draw behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_create_account);

        initView();
    }

    private void initView(){

        // profile data stored in shared preferences
        HashMap<String,String> mDataHashMap = SharedPreferecesUtil.getInstance(getApplicationContext()).fetchProfileData();
        // fetching all the important data for the user entry
        String mUserFirstName = mDataHashMap.get("userFirstName");
        String mLastName = mDataHashMap.get("userLastName");
        // fetchProfileData must return numeric strings for these four keys, since Integer.parseInt
        // throws NumberFormatException on null or non-numeric text.
        int pricePerCigarette = Integer.parseInt(mDataHashMap.get("PRICE_PER_CIGARETTE"));
        int noOfSmokesPerDay = Integer.parseInt(mDataHashMap.get("NO_OF_SMOKES"));
        int targetSmoke = Integer.parseInt(mDataHashMap.get("TARGET_SMOKE"));
        int mTimeBetweenSmoke = Integer.parseInt(mDataHashMap.get("TIME_INTERVAL_MINS_BETWEEN_SMOKE"));
        String mSmokingDate = mDataHashMap.get("smokeDateStarted");
        mConstraintStepAccount1 = findViewById(R.id.create_account_step_1);
        mConstraintStepAccount2 = findViewById(R.id.create_account_step_2);
        mConstraintStepAccount3 = findViewById(R.id.create_account_step_3);
        mProgressBar = findViewById(R.id.progressBar);
        // Clips the bar's drawing to its outline, so fill follows the view's shaped background.
        mProgressBar.setClipToOutline(true);

        mTxtNoOfCigarette = findViewById(R.id.txtNoOfCigarette);
        mTxtPricePerCigarette = findViewById(R.id.txtPrice);
        mTxtTimeInterval = findViewById(R.id.txtTargetTime);
        mTxtTargetCigarette = findViewById(R.id.txtTargetCigarette);

        mSeekBarCigarette = findViewById(R.id.seekBarCigarette);
        mSeekBarCigarette.setMax(50);
        mSeekBarCigarette.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The text view is the value saved later and checked by validationStep3 against
                // "0", so it must stay in step with the bar.
                mTxtNoOfCigarette.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBarPrice = findViewById(R.id.seekBarPrice);
        mSeekBarPrice.setMax(100);
        mSeekBarPrice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mTxtPricePerCigarette.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBarTargetCigarette = findViewById(R.id.seekBarTargetCigarette);
        mSeekBarTargetCigarette.setMax(100);
        mSeekBarTargetCigarette.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mTxtTargetCigarette.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBarTimeInterval = findViewById(R.id.seekBarTargetTime);
        // Range is up to 240 minutes, four hours.
        mSeekBarTimeInterval.setMax(240);
        mSeekBarTimeInterval.setProgress(30);
        mSeekBarTimeInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mTimeIntervalMins = String.valueOf(progress);
                // A value under 30 is pushed back to 30; setProgress fires this listener again
                // with 30, which then overwrites mTimeIntervalMins with "30", so the floor holds
                // for the saved value too.
                if (progress < 30){
                    mTxtTimeInterval.setText("30 mins");
                    mSeekBarTimeInterval.setProgress(30);
                } else if(progress > 60){
                    int hours = progress / 60; //since both are ints, you get an int
                    int minutes = progress % 60;
                    mTxtTimeInterval.setText(hours+" hr "+minutes+" mins");
                } else {
                    mTxtTimeInterval.setText(progress+" mins");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mTxtStepStatus = findViewById(R.id.txtStepStatus);
        mNoPickerDate = findViewById(R.id.picker_date);
        mNoPickerDate.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        mNoPickerMonth = findViewById(R.id.picker_month);
        mNoPickerDate.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        mNoPickerYear = findViewById(R.id.picker_year);
        mNoPickerYear.setWrapSelectorWheel(false);
        mNoPickerDate.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });
        setNoPickerValues();

        mNext = findViewById(R.id.txtNext);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next advances one step per tap; only steps 1 and 3 have validation gates.
                if (mCreateAccountStep == 1){
                    // validate
                    if (validation()){
                        // mBack is assigned later in initView, but clicks can only arrive after
                        // initView has returned, so it is set by then.
                        mBack.setVisibility(View.VISIBLE);
                        mNext.setVisibility(View.VISIBLE);
                        mTxtStepStatus.setText("Step 2");
                        mConstraintStepAccount1.setVisibility(View.GONE);
                        mConstraintStepAccount2.setVisibility(View.VISIBLE);
                        mConstraintStepAccount3.setVisibility(View.GONE);

                        mCreateAccountStep = 2;

                        mProgressBar.setProgress(66);
                    }
                } else  if (mCreateAccountStep == 2){
                    mTxtStepStatus.setText("Step 3");
                    mConstraintStepAccount1.setVisibility(View.GONE);
                    mConstraintStepAccount2.setVisibility(View.GONE);
                    mConstraintStepAccount3.setVisibility(View.VISIBLE);

                    mCreateAccountStep = 3;

                    mProgressBar.setProgress(100);

                } else if(mCreateAccountStep == 3){

                    // On failure the step stays at 3 and nothing is saved.
                    if(validationStep3()) {
                        // save, start the alarm and open the status screen
                        mCreateAccountStep = 4;

                        // Keys match those read in initView, so reopening this screen prefills
                        // from what is saved here.
                        HashMap<String, String> mDataHashMap = new HashMap<>();
                        mDataHashMap.put("userFirstName", mEdtFirstName.getText().toString());
                        mDataHashMap.put("userLastName", mEdtLastName.getText().toString());
                        mDataHashMap.put("NO_OF_SMOKES", mTxtNoOfCigarette.getText().toString());
                        mDataHashMap.put("PRICE_PER_CIGARETTE", mTxtPricePerCigarette.getText().toString());
                        // Uses the minute field rather than the interval text view, whose text is
                        // formatted.
                        mDataHashMap.put("TIME_INTERVAL_MINS_BETWEEN_SMOKE", mTimeIntervalMins);
                        mDataHashMap.put("TARGET_SMOKE", mTxtTargetCigarette.getText().toString());

                        // smoking start date as day-month-year
                        mDataHashMap.put("smokeDateStarted", mNoPickerDate.getValue()+"-"+
                                mNoPickerMonth.getValue()+"-"+mNoPickerYear.getValue());

                        Log.d(TAG, "hash map value on saving " + mDataHashMap.toString());
                        SharedPreferecesUtil.getInstance(getApplicationContext()).saveCreateAccount(mDataHashMap, true);
                        // The alarm lives in a static field on QuitSmoking and is created only
                        // once, then reused on later saves.
                        if (QuitSmoking.alarm == null) {
                            QuitSmoking.alarm = new KeepaliveAlarm();
                        }
                        QuitSmoking.alarm.set(getApplicationContext());

                        Intent saveProfileintent = new Intent(getApplicationContext(), SaveProfileServer.class);
                        // HashMap is Serializable, so the whole map travels as the "userData"
                        // extra to the service.
                        saveProfileintent.putExtra("userData",mDataHashMap);
                        startService(saveProfileintent);

                        Toast.makeText(getApplicationContext(), "Process Finished", Toast.LENGTH_LONG).show();

                        startActivity(new Intent(getApplicationContext(), StatusActivity.class));
                        // Finishing removes this screen from the back stack, so Back from
                        // StatusActivity does not return to the setup.
                        finish();
                    }


                }
            }
        });
        mBack = findViewById(R.id.imgBack);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is hidden on step 1, so only steps 2 and 3 act; from step 2 it also hides
                // itself again.
                if(mCreateAccountStep == 2) {
                    mBack.setVisibility(View.GONE);
                    mTxtStepStatus.setText("Step 1");
                    mCreateAccountStep = 1;
                    mConstraintStepAccount1.setVisibility(View.VISIBLE);
                    mConstraintStepAccount2.setVisibility(View.GONE);
                    mConstraintStepAccount3.setVisibility(View.GONE);

                    mProgressBar.setProgress(33);
                } else  if (mCreateAccountStep == 3){
                    mTxtStepStatus.setText("Step 2");
                    mCreateAccountStep = 2;
                    mConstraintStepAccount1.setVisibility(View.GONE);
                    mConstraintStepAccount2.setVisibility(View.VISIBLE);
                    mConstraintStepAccount3.setVisibility(View.GONE);
                    mProgressBar.setProgress(66);
                }
            }
        });


        // start at step 1
        mConstraintStepAccount1.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(33);
        mBack.setVisibility(View.GONE);


        // These are looked up after the click handlers are built, which is fine because the
        // handlers read them only on a click.
        mEdtFirstName = findViewById(R.id.edtFirstName);
        mEdtLastName = findViewById(R.id.edtLastName);

        // initializing information from shared preferences
        mEdtFirstName.setText(mUserFirstName);
        // A stored last name of "Doe" is treated as a placeholder and left out, so step 1
        // validation makes the user type one.
        if (!mLastName.equals("Doe")){
            mEdtLastName.setText(mLastName);
        }
        // A stored zero means not yet set, so the bar and text keep their initial state and step 3
        // validation still demands a value. setProgress also fires the bar's listener, which
        // writes the same text.
        if (!(pricePerCigarette == 0)){
            mTxtPricePerCigarette.setText(""+pricePerCigarette);
            mSeekBarPrice.setProgress(pricePerCigarette);
        }
        if (!(noOfSmokesPerDay == 0)){
            mTxtNoOfCigarette.setText(""+noOfSmokesPerDay);
            mSeekBarCigarette.setProgress(noOfSmokesPerDay);
        }
        if (!(targetSmoke == 0)){
            mTxtTargetCigarette.setText(""+targetSmoke);
            mSeekBarTargetCigarette.setProgress(targetSmoke);
        }

        // This mirrors the seek bar listener's formatting. setProgress then fires that listener,
        // which sets mTimeIntervalMins and rewrites the text. A stored value over 240 is clamped
        // by the SeekBar to 240, so the listener shows "4 hr 0 mins".
        if (!(mTimeBetweenSmoke == 0)){
            if (mTimeBetweenSmoke < 30){
                mTxtTimeInterval.setText("30 mins");
                mSeekBarTimeInterval.setProgress(30);
            } else if(mTimeBetweenSmoke > 60){
                int hours = mTimeBetweenSmoke / 60; //since both are ints, you get an int
                int minutes = mTimeBetweenSmoke % 60;
                mTxtTimeInterval.setText(hours+" hr "+minutes+" mins");
            } else {
                mTxtTimeInterval.setText(mTimeBetweenSmoke+" mins");
            }
            mSeekBarTimeInterval.setProgress(mTimeBetweenSmoke);
        }

        // "00-00-0000" marks that no start date was stored, so the pickers keep the defaults from
        // setNoPickerValues.
        if (!mSmokingDate.equals("00-00-0000")){
            String dateofSmoking = mSmokingDate.substring(0, 10);
            String[] dateOfSmokingSplit = dateofSmoking.split("-");
            int day = Integer.parseInt(dateOfSmokingSplit[2]);
            int month = Integer.parseInt(dateOfSmokingSplit[1]);
            int year = Integer.parseInt(dateOfSmokingSplit[0]);

            // NumberPicker.setValue clamps to the min and max set in setNoPickerValues, so
            // out-of-range parts land on the nearest bound.
            mNoPickerDate.setValue(day);
            mNoPickerMonth.setValue(month);
            mNoPickerYear.setValue(year);
        }
    }


    // set number pickers values
    void setNoPickerValues(){
        // for date picker
        mNoPickerDate.setMinValue(1);
        mNoPickerDate.setMaxValue(31);
        mNoPickerDate.setValue(5);

        // for month picker
        mNoPickerMonth.setMinValue(1);
        mNoPickerMonth.setMaxValue(12);
        mNoPickerMonth.setValue(10);

        // for year picker
        mNoPickerYear.setMinValue(1944);
        mNoPickerYear.setMaxValue(2019);
        mNoPickerYear.setValue(2019);
    }

    /**
     * Step 1 check; both fields are tested before returning, so an error shows on each empty field
     * at once rather than stopping at the first.
     */
    boolean validation(){
        boolean isValid = true;
        if (mEdtFirstName.getText().toString().isEmpty()){
            mEdtFirstName.setError("Required Field");
            isValid = false;
        }
        if (mEdtLastName.getText().toString().isEmpty()){
            mEdtLastName.setError("Required Field");
            isValid = false;
        }

        return isValid;
    }

    // validation for a seekbar in the third page
    boolean validationStep3(){
        boolean isValid = true;
        if (mTxtPricePerCigarette.getText().toString().equals("0")){
            Toast.makeText(getApplicationContext(), "Required Field", Toast.LENGTH_LONG).show();
            isValid = false;
        }
        if (mTxtNoOfCigarette.getText().toString().equals("0")){
            Toast.makeText(getApplicationContext(), "Required Field", Toast.LENGTH_LONG).show();
            isValid = false;
        }
        if (mTxtTargetCigarette.getText().toString().equals("0")){
            Toast.makeText(getApplicationContext(), "Required Field", Toast.LENGTH_LONG).show();
            isValid = false;
        }

        return isValid;
    }
}
