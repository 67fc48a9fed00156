/*
 * Edits three quit-smoking settings: cigarettes smoked, price per cigarette and days since
 * quitting. initView reads the saved map from SharedPreferecesUtil into three text fields, and the
 * Save button writes the trimmed field texts back under the same three keys, then closes the
 * screen. The Up button in the toolbar behaves like Back and does not save anything.
 */
package com.landaza.nosmokingalarm.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.util.SharedPreferecesUtil;

import java.util.HashMap;
import java.util.Objects;

public class SettingActivity1 extends AppCompatActivity {

    private String TAG = SettingActivity1.class.getSimpleName();
    /**
     * The same map is reused for every save, and each click overwrites all three keys, so values
     * from earlier clicks never remain in it.
     */
    HashMap<String, String> mHashMap =  new HashMap<>();

    private EditText mEdNoOfSmokes, mEdNoOfDays, mEdPricePerCigarette;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_setting1);

        Toolbar toolbar = findViewById(R.id.toolbar_stats);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        mEdNoOfSmokes = findViewById(R.id.noOfSmokes);
        mEdPricePerCigarette = findViewById(R.id.price_cigarette);
        mEdNoOfDays = findViewById(R.id.no_days);

        // The keys read here, "NO_OF_SMOKES", "PRICE_PER_CIGARETTE" and "NO_OF_DAYS_QUIT", must
        // match the keys written by the save button below.
        HashMap<String, String> data = SharedPreferecesUtil.
                getInstance(getApplicationContext()).getSettingData();

        mEdNoOfSmokes.setText(data.get("NO_OF_SMOKES"));
        mEdPricePerCigarette.setText(data.get("PRICE_PER_CIGARETTE"));
        mEdNoOfDays.setText(data.get("NO_OF_DAYS_QUIT"));

        Button mbutton = findViewById(R.id.btnSave);
        mbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are only trimmed before saving, e.g. " 20 " becomes "20". Empty or
                // non-numeric text is saved as it is.
                mHashMap.put("PRICE_PER_CIGARETTE", mEdPricePerCigarette.getText().toString().trim());
                mHashMap.put("NO_OF_SMOKES", mEdNoOfSmokes.getText().toString().trim());
                mHashMap.put("NO_OF_DAYS_QUIT", mEdNoOfDays.getText().toString().trim());
                Log.d(TAG, "hashmap data is onClick"+mHashMap.toString());

                // Saving happens before finish, so the next screen that reads the settings sees
                // the new values.
                SharedPreferecesUtil.getInstance(getApplicationContext()).saveSettings(mHashMap);
                finish();
            }
        });
    }
}
