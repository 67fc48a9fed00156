/*
 * Shows and edits the stored smoking profile: first and last name, mobile number, the date smoking
 * started, and four slider values for a cigarette count, a price, a target count and a minutes
 * interval. onCreate reads the login flags and then calls initView. initView reads the profile map
 * from SharedPreferecesUtil, binds the views, attaches the listeners and fills them in. The start
 * date lives in the day, month and year fields: they come from the stored "day-month-year" string
 * or from today, are changed by the picker through updateLabel, and are joined again on save.
 * Saving validates the form, writes the map to preferences, arms the alarm held in
 * QuitSmoking.alarm, passes the same map to SaveProfileServer and closes the screen.
 */
package com.landaza.nosmokingalarm.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landaza.nosmokingalarm.KeepaliveAlarm;
import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.services.SaveProfileServer;
import com.landaza.nosmokingalarm.util.QuitSmoking;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class EditAccountActivity extends AppCompatActivity {

    EditText mEdtMobileNo;
    TextView mTxtPhoneno, mTxtYearAgo;
    EditText mEdtFirstName, mEdtLastName;
    Button mBtnSave;
    String TAG = EditAccountActivity.class.getSimpleName();
    DatePickerDialog.OnDateSetListener mdateSetListener;
    final Calendar myCalendar = Calendar.getInstance();
    SeekBar mSeekBarPrice, mSeekBarCigarette, mSeekBarTimeInterval, mSeekBarTargetCigarette;
    TextView mTxtPricePerCigarette, mTxtTimeInterval, mTxtNoOfCigarette, mTxtTargetCigarette;
    /**
     * The interval saved on Save, in minutes, as a decimal string. Only the interval slider's
     * listener changes it. That listener also fires when initView sets the loaded progress, so
     * after loading it follows the stored value.
     */
    String mTimeIntervalMins = "30";
    private boolean isLoggedIn = false;
    /**
     * Filled in initView and updateLabel, then joined as day-month-year on save, which initView
     * splits on "-" when the screen next opens. The month counts from 1, as stored; Calendar and
     * DatePickerDialog count from 0.
     */
    int day, month, year;
    private boolean isLoggedInGuest = false;
    /**
     * Thirty days in milliseconds. DAY_IN_MILLIS is a long, so the product is computed as a long.
     * getRelationTime uses it both as the week/month boundary and as the divisor for months.
     */
    public static final long AVERAGE_MONTH_IN_MILLIS = 30 * DateUtils.DAY_IN_MILLIS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account);

        setupToolbar();
        // Both flags must be set before initView runs, because initView uses them to choose which
        // phone view is shown.
        isLoggedIn = SharedPreferecesUtil.getInstance(getApplicationContext()).getIsLoggedIn();
        isLoggedInGuest = SharedPreferecesUtil.getInstance(getApplicationContext()).getIsLoggedInGuest();
        initView();
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        HashMap<String, String> user = SharedPreferecesUtil
                .getInstance(getApplicationContext()).fetchProfileData();
        String firstName = user.get("userFirstName");
        String lastName = user.get("userLastName");
        String mobileNo = SharedPreferecesUtil.getInstance(getApplicationContext()).getMobileNumber();
        // Integer.parseInt throws on a null or non-numeric value, so these four keys must always
        // hold integer strings.
        int pricePerCigarette = Integer.parseInt(user.get("PRICE_PER_CIGARETTE"));
        int noOfSmokes = Integer.parseInt(user.get("NO_OF_SMOKES"));
        int targetSmoke = Integer.parseInt(user.get("TARGET_SMOKE"));
        int timeIntervalMins = Integer.parseInt(user.get("TIME_INTERVAL_MINS_BETWEEN_SMOKE"));
        String smokeDateStarted = user.get("smokeDateStarted");

        mEdtFirstName = findViewById(R.id.edtFirstName);
        mEdtLastName = findViewById(R.id.edtLastName);
        mTxtPhoneno = findViewById(R.id.txt_phoneno);
        mEdtMobileNo = findViewById(R.id.edtMobileno);
        mTxtYearAgo = findViewById(R.id.txt_yearago);

        mTxtNoOfCigarette = findViewById(R.id.txtNoOfCigarette);
        mTxtPricePerCigarette = findViewById(R.id.txtPrice);
        mTxtTimeInterval = findViewById(R.id.txtTargetTime);
        mTxtTargetCigarette = findViewById(R.id.txtTargetCigarette);
        mBtnSave = findViewById(R.id.btnSave);

        // A registered user sees the number as read-only text. A guest gets the editable field,
        // which is saved at the guest branch of Save. With neither flag set, both views keep their
        // layout visibility.
        if (isLoggedIn) {
            Log.d(TAG, "in is logged in if");
            mEdtMobileNo.setVisibility(View.GONE);
            mTxtPhoneno.setVisibility(View.VISIBLE);
        } else if (isLoggedInGuest) {
            Log.d(TAG, "in is logged in guest if");
            mEdtMobileNo.setVisibility(View.VISIBLE);
            mTxtPhoneno.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "in is user null");
        }

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validation()) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();

                    hashMap.put("userFirstName", mEdtFirstName.getText().toString());
                    hashMap.put("userLastName", mEdtLastName.getText().toString());
                    // The text views, not the sliders, are the source of the saved counts and
                    // price. Each slider listener copies its progress into its text view.
                    hashMap.put("NO_OF_SMOKES", mTxtNoOfCigarette.getText().toString());
                    hashMap.put("PRICE_PER_CIGARETTE", mTxtPricePerCigarette.getText().toString());
                    hashMap.put("TIME_INTERVAL_MINS_BETWEEN_SMOKE", mTimeIntervalMins);
                    hashMap.put("TARGET_SMOKE", mTxtTargetCigarette.getText().toString());

                    // The parts are joined without zero padding, for example day 5 and month 3
                    // give "5-3-" followed by the year. Reading this back only needs split and
                    // parseInt, so the missing padding does no harm.
                    hashMap.put("smokeDateStarted", day + "-" + month + "-" + year);

                    if (isLoggedInGuest) {
                        SharedPreferecesUtil.getInstance(getApplicationContext()).setMobileNumber(mEdtMobileNo.getText().toString());
                    }

                    Log.d(TAG, "hash map value on saving " + hashMap.toString());
                    SharedPreferecesUtil.getInstance(getApplicationContext()).saveCreateAccount(hashMap, true);

                    // The alarm is created on first use and kept in a static field, so repeated
                    // saves reuse one instance.
                    if (QuitSmoking.alarm == null)
                        QuitSmoking.alarm = new KeepaliveAlarm();
                    QuitSmoking.alarm.set(getApplicationContext());

                    // SaveProfileServer receives the same map that was written to preferences,
                    // passed as a Serializable extra.
                    Intent intent = new Intent(getApplicationContext(), SaveProfileServer.class);
                    intent.putExtra("userData", hashMap);
                    startService(intent);
                    Toast.makeText(getApplicationContext(), "Process Finished", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

        mTxtYearAgo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored month counts from 1 but the picker counts from 0, hence month - 1.
                // setMaxDate stops the user from picking a date later than now.
                DatePickerDialog datePickerDialog = new DatePickerDialog(EditAccountActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, mdateSetListener, year, month - 1, day);
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();
            }
        });
        // The click handler above reads this field only when a click happens. Clicks cannot arrive
        // before initView returns, so the listener is always assigned by then.
        mdateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                // The picker passes a month counted from 0, which matches Calendar.MONTH directly.
                // updateLabel converts it to the stored form, counted from 1.
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };

        mSeekBarCigarette = findViewById(R.id.seekBarCigarette);
        // The count ranges from 0 to 50. Zero is rejected later by validation.
        mSeekBarCigarette.setMax(50);
        mSeekBarCigarette.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                mTxtNoOfCigarette.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        mSeekBarPrice = findViewById(R.id.seekBarPrice);
        mSeekBarPrice.setMax(100);
        mSeekBarPrice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                mTxtPricePerCigarette.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });
        mSeekBarTargetCigarette = findViewById(R.id.seekBarTargetCigarette);
        mSeekBarTargetCigarette.setMax(100);
        mSeekBarTargetCigarette.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                mTxtTargetCigarette.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        mSeekBarTimeInterval = findViewById(R.id.seekBarTargetTime);
        // The range is 0 to 240 minutes. The starting progress of 30 is set before the listener is
        // attached, so this call raises no callback.
        mSeekBarTimeInterval.setMax(240);
        mSeekBarTimeInterval.setProgress(30);
        mSeekBarTimeInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // The raw progress is stored first. If progress is below 30, the setProgress(30)
                // call re-enters this listener, which overwrites the stored value with "30".
                mTimeIntervalMins = String.valueOf(progress);
                if (progress < 30) {
                    mTxtTimeInterval.setText("30 mins");
                    mSeekBarTimeInterval.setProgress(30);
                } else if (progress > 60) {
                    int hours = progress / 60;
                    int min = progress % 60;
                    mTxtTimeInterval.setText(hours + " hr " + min + " mins");
                } else {
                    mTxtTimeInterval.setText(progress + " mins");
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

// set the values
        mEdtFirstName.setText(firstName);
        mEdtLastName.setText(lastName);
        mTxtPhoneno.setText(mobileNo);

        if (mobileNo != null)
            mEdtMobileNo.setText(mobileNo);

        // "00-00-0000" marks a profile with no start date. The key must be present, because equals
        // is called on the value.
        if (!smokeDateStarted.equals("00-00-0000")) {
            String[] dateSplt = smokeDateStarted.split("-");
            day = Integer.parseInt(dateSplt[0]);
            month = Integer.parseInt(dateSplt[1]);
            year = Integer.parseInt(dateSplt[2]);
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month - 1);
            myCalendar.set(Calendar.DAY_OF_MONTH, day);
            mTxtYearAgo.setText(getRelationTime(myCalendar.getTime().getTime()));
        } else {
            year = myCalendar.get(Calendar.YEAR);
            // Calendar counts months from 0. Adding 1 gives the same form as a stored date, so the
            // picker and Save treat both cases alike.
            month = myCalendar.get(Calendar.MONTH) + 1;
            day = myCalendar.get(Calendar.DATE);
        }

        // A zero leaves the text and slider at their layout defaults. A text still showing "0" is
        // then rejected by validation.
        if (pricePerCigarette != 0) {
            mTxtPricePerCigarette.setText("" + pricePerCigarette);
            mSeekBarPrice.setProgress(pricePerCigarette);
        }
        if (noOfSmokes != 0) {
            mTxtNoOfCigarette.setText("" + noOfSmokes);
            mSeekBarCigarette.setProgress(noOfSmokes);
        }
        if (targetSmoke != 0) {
            mTxtTargetCigarette.setText("" + targetSmoke);
            mSeekBarTargetCigarette.setProgress(targetSmoke);
        }

        if (timeIntervalMins != 0) {
            if (timeIntervalMins < 30) {
                mTxtTimeInterval.setText("30 mins");
                mSeekBarTimeInterval.setProgress(30);
            } else if (timeIntervalMins > 60) {
                int hours = timeIntervalMins / 60;
                int min = timeIntervalMins % 60;
                mTxtTimeInterval.setText(hours + " hr " + min + " mins");
            } else {
                mTxtTimeInterval.setText(timeIntervalMins + " mins");
            }
            mSeekBarTimeInterval.setProgress(timeIntervalMins);
        }

    }

    /**
     * Every check runs instead of stopping at the first failure, so all field errors are marked at
     * once. Each slider left at zero shows the same toast.
     */
    private boolean validation() {
        boolean value = true;

        String firstName = mEdtFirstName.getText().toString();
        if (firstName.isEmpty()) {
            mEdtFirstName.setError("Required Field");
            value = false;
        }
        String lastName = mEdtLastName.getText().toString();
        if (lastName.isEmpty()) {
            mEdtLastName.setError("Required Field");
            value = false;
        }
        if (mTxtPricePerCigarette.getText().toString().equals("0")) {
            Toast.makeText(getApplicationContext(), "Required Field", Toast.LENGTH_LONG).show();
            value = false;
        }
        if (mTxtNoOfCigarette.getText().toString().equals("0")) {
            Toast.makeText(getApplicationContext(), "Required Field", Toast.LENGTH_LONG).show();
            value = false;
        }
        if (mTxtTargetCigarette.getText().toString().equals("0")) {
            Toast.makeText(getApplicationContext(), "Required Field", Toast.LENGTH_LONG).show();
            value = false;
        }

        return value;
    }


    /**
     * Formats myCalendar as dd-MM-yyyy and parses the parts back, which turns the month from
     * 0-based into the stored 1-based form. For example, picker month 2 formats as "03", so month
     * becomes 3. Locale.US keeps the digits ASCII so parseInt accepts them.
     */
    private void updateLabel() {
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        String date = sdf.format(myCalendar.getTime());
        String[] dateSplt = date.split("-");
        day = Integer.parseInt(dateSplt[0]);
        month = Integer.parseInt(dateSplt[1]);
        year = Integer.parseInt(dateSplt[2]);
        mTxtYearAgo.setText(getRelationTime(myCalendar.getTime().getTime()));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // requireNonNull throws if no action bar exists after setSupportActionBar.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * Picks a wording by the gap from startDate to now. Up to a minute gives "just now". Up to an
     * hour, a day or a week, DateUtils formats the gap with minute, hour or day resolution. Beyond
     * a week, the code counts weeks up to 30 days, 30-day months up to DateUtils' year, and years
     * beyond that, using integer division that rounds down. For example, 20 days gives 20/7 = 2,
     * "2 weeks(s) ago", and 45 days gives 45/30 = 1, "1 month(s) ago".
     */
    private String getRelationTime(long startDate) {

        String result = "";

        long now = new Date().getTime();
        long timeTr = now - startDate;

        if (timeTr <= DateUtils.MINUTE_IN_MILLIS) {
            result = "just now";
        } else {
            if (timeTr > DateUtils.HOUR_IN_MILLIS) {
                if (timeTr <= DateUtils.DAY_IN_MILLIS) {
                    timeTr = DateUtils.HOUR_IN_MILLIS;
                } else {
                    if (timeTr > DateUtils.WEEK_IN_MILLIS) {
                        if (timeTr <= AVERAGE_MONTH_IN_MILLIS) {
                            return Integer.toString((int) (timeTr / DateUtils.WEEK_IN_MILLIS)) + " weeks(s) ago";
                        } else {
                            if (timeTr <= DateUtils.YEAR_IN_MILLIS) {
                                return Integer.toString((int) (timeTr / AVERAGE_MONTH_IN_MILLIS)) + " month(s) ago";
                            } else {
                                return Integer.toString((int) (timeTr / DateUtils.YEAR_IN_MILLIS)) + " year(s) ago";
                            }
                        }
                    }
                    timeTr = DateUtils.DAY_IN_MILLIS;
                }
            } else {
                timeTr = DateUtils.MINUTE_IN_MILLIS;
            }


            // The third argument is the minimum resolution, so for gaps up to a week DateUtils
            // never reports in a unit smaller than the one chosen above.
            return DateUtils.getRelativeTimeSpanString(startDate, now, timeTr).toString();
        }

        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
