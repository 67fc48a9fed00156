/*
 * Drives the CreateAccount wizard under Robolectric. The first test enters through the guest link
 * of ChooseLoginSignUp and fills all three steps. It checks the saved preferences, the scheduled
 * KeepaliveAlarm and the started StatusActivity. It then runs the queued SaveProfileServer intent
 * by hand and checks what the local BackendServer received. The second test checks that an empty
 * last name keeps step two hidden and that a zero daily target shows a toast and saves nothing.
 */
package com.landaza.nosmokingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.landaza.nosmokingalarm.activity.ChooseLoginSignUp;
import com.landaza.nosmokingalarm.activity.CreateAccount;
import com.landaza.nosmokingalarm.activity.StatusActivity;
import com.landaza.nosmokingalarm.services.SaveProfileServer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The guest's three-step profile wizard. */
public class CreateAccountTest extends AppTestBase {

    @Test
    public void guestWizardSavesProfileArmsAlarmUploadsAndOpensStatus() throws Exception {
        // The number passed here is the key under which the backend's saved profile is looked up
        // below.
        HomeTest.logIn("8200000002");
        Activity chooser = Robolectric.buildActivity(ChooseLoginSignUp.class).setup().get();
        chooser.findViewById(R.id.txt_guest).performClick();
        // The wizard is built from the intent the guest click started, so it gets whatever extras
        // the chooser put there.
        Activity wizard = Robolectric.buildActivity(CreateAccount.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        wizard.<EditText>findViewById(R.id.edtFirstName).setText("Ann");
        wizard.<EditText>findViewById(R.id.edtLastName).setText("Lee");
        next(wizard);
        // Day 15, month 3 and year 2018 come back as "15-3-2018" in preferences, without zero
        // padding, and as "2018-03-15 00:00:00" on the server.
        wizard.<NumberPicker>findViewById(R.id.picker_date).setValue(15);
        wizard.<NumberPicker>findViewById(R.id.picker_month).setValue(3);
        wizard.<NumberPicker>findViewById(R.id.picker_year).setValue(2018);
        next(wizard);
        // Progress values are stored as strings: 12, 8, 95 and 6 become NO_OF_SMOKES,
        // PRICE_PER_CIGARETTE, TIME_INTERVAL_MINS_BETWEEN_SMOKE and TARGET_SMOKE.
        wizard.<SeekBar>findViewById(R.id.seekBarCigarette).setProgress(12);
        wizard.<SeekBar>findViewById(R.id.seekBarPrice).setProgress(8);
        wizard.<SeekBar>findViewById(R.id.seekBarTargetTime).setProgress(95);
        wizard.<SeekBar>findViewById(R.id.seekBarTargetCigarette).setProgress(6);
        next(wizard);

        // Map equality means no other profile keys may be present, and NO_OF_DAYS_QUIT starts at
        // "0".
        assertEquals(Map.of("userFirstName", "Ann", "userLastName", "Lee", "NO_OF_SMOKES", "12", "PRICE_PER_CIGARETTE", "8",
                "TIME_INTERVAL_MINS_BETWEEN_SMOKE", "95", "TARGET_SMOKE", "6", "smokeDateStarted", "15-3-2018",
                "NO_OF_DAYS_QUIT", "0"), prefs().fetchProfileData());
        assertTrue(prefs().isProfileCompleted());
        // The alarm the wizard scheduled must be a broadcast whose intent targets KeepaliveAlarm.
        assertEquals(KeepaliveAlarm.class.getName(), shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertEquals(StatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the profile travels in the started service's intent
        Robolectric.buildIntentService(SaveProfileServer.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // The upload runs on Volley's threads, and waitFor keeps idling the main looper until the
        // server has the profile.
        waitFor(() -> backend.savedProfile("8200000002") != null);
        // The server gets renamed fields and a reformatted date, and no first or last name.
        assertEquals(Map.of("current_cig_count", "12", "price_per_cig", "8", "time_interval_between_smoke", "95",
                "target_cig_count", "6", "smoking_start_date", "2018-03-15 00:00:00"), backend.savedProfile("8200000002"));
    }

    @Test
    public void emptyNameOrZeroSeekBarStopsTheWizard() {
        Activity wizard = Robolectric.buildActivity(CreateAccount.class).setup().get();
        next(wizard); // the last name starts empty
        assertNotNull(wizard.<EditText>findViewById(R.id.edtLastName).getError());
        // Step 2 stays hidden, so the failed check kept the wizard on step 1.
        assertEquals(View.GONE, wizard.findViewById(R.id.create_account_step_2).getVisibility());

        wizard.<EditText>findViewById(R.id.edtLastName).setText("Lee");
        // With the last name filled, these two clicks move past step 1 and step 2, leaving the
        // pickers untouched.
        next(wizard);
        next(wizard);
        wizard.<SeekBar>findViewById(R.id.seekBarCigarette).setProgress(12);
        wizard.<SeekBar>findViewById(R.id.seekBarPrice).setProgress(8);
        next(wizard); // daily target left at 0
        assertEquals("Required Field", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().isProfileCompleted());
        // Nothing was started, so StatusActivity did not open.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void next(Activity wizard) {
        // Every step advances through the same txtNext view.
        wizard.findViewById(R.id.txtNext).performClick();
    }
}
