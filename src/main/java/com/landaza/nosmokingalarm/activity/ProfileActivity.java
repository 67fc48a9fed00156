/*
 * Shows a profile screen laid out under the system bars, with a toolbar whose Up button acts like
 * Back and a round image holding the letter "T" on the app's pink colour.
 */
package com.landaza.nosmokingalarm.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.amulyakhare.textdrawable.TextDrawable;
import com.landaza.nosmokingalarm.R;

public class ProfileActivity extends AppCompatActivity {

    AppCompatImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile);
        // These flags let the layout extend under the status bar while keeping the inset size
        // stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Toolbar toolbar = findViewById(R.id.toolbar_profile);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mImageView = findViewById(R.id.patient_img);

        // The round drawable is built in code from a single letter and a colour resource, so no
        // image file is loaded.
        TextDrawable drawable = TextDrawable.builder()
                .buildRound("T", getResources().getColor(R.color.color_pink));
        mImageView.setImageDrawable(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow reports android.R.id.home, and it is handled as Back so that the previous
        // screen is shown again.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
