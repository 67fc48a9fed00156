/*
 * Shows HomeFragment or AccountFragment in frame_container and swaps them from the bottom
 * navigation bar. Each tap builds a fresh fragment and replaces the current one, so a tab keeps no
 * state after you leave it. Three menu items each start another activity, and any other item goes
 * to the default handling.
 */
package com.landaza.nosmokingalarm.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.fragment.AccountFragment;
import com.landaza.nosmokingalarm.fragment.HomeFragment;

/**
 * Main screen: Home first, Account from the bottom bar, and a menu that opens the weekly stats,
 * the settings and the profile.
 */
public class StatusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setSupportActionBar(findViewById(R.id.toolbar));

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Any item other than the account item shows Home. Tapping Home again builds a new
                // HomeFragment.
                showFragment(item.getItemId() == R.id.navigation_account ? new AccountFragment() : new HomeFragment());
                // Returning true lets the bar mark the tapped item as selected.
                return true;
            }
        });
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // Uses the platform android.app fragment manager. replace removes whatever fragment the
        // container holds and adds this one. commit schedules the change rather than running it at
        // once.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.status_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_stats:
                startActivity(new Intent(this, StatsActivity1.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity1.class));
                return true;
            case R.id.action_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                return true;
        }
        // Items not matched above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
