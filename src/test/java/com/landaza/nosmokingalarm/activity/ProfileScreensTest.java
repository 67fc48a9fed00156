/*
 * Covers the screens reached from the status screen: the Account tab of the bottom navigation, the
 * Settings and Profile menu items, Edit profile, and the Settings form with its defaults.
 * saveProfile puts a full profile and a mobile number into the preferences before an activity is
 * built, because these screens read them at setup. Navigation is checked through the start intents
 * that Robolectric records, not by running the target screens; where a target screen's own
 * behaviour matters, it is built separately.
 */
package com.landaza.nosmokingalarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.landaza.nosmokingalarm.AppTestBase;
import com.landaza.nosmokingalarm.R;

import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Status screen's bar and menu, Account, Edit profile, Settings and Profile. */
public class ProfileScreensTest extends AppTestBase {

    private void saveProfile(String smokeDateStarted) {
        HashMap<String, String> profile = new HashMap<>();
        profile.put("userFirstName", "Asha");
        profile.put("userLastName", "Rao");
        profile.put("NO_OF_SMOKES", "12");
        profile.put("PRICE_PER_CIGARETTE", "15");
        profile.put("TIME_INTERVAL_MINS_BETWEEN_SMOKE", "45");
        profile.put("TARGET_SMOKE", "5");
        // The start date is stored as day-month-year with no zero padding, the same form Edit
        // profile writes back, for example "9-7-2021".
        profile.put("smokeDateStarted", smokeDateStarted);
        prefs().saveCreateAccount(profile, true);
        prefs().setMobileNumber("9000000001");
    }

    @Test
    public void statusBarShowsAccountThatEditsAndLogsOut() {
        saveProfile("5-3-2020");
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertNotNull(status.findViewById(R.id.pie_chart));

        ((BottomNavigationView) status.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_account);
        // Idling lets the tab switch finish before the account views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Asha Rao", ((TextView) status.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("9000000001", ((TextView) status.findViewById(R.id.tv_userPhoneno)).getText().toString());
        // With no photo stored, the avatar is drawn as a TextDrawable.
        assertTrue(((ImageView) status.findViewById(R.id.profilePic)).getDrawable() instanceof TextDrawable);

        status.findViewById(R.id.editProfileClick).performClick();
        assertEquals(EditAccountActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        status.findViewById(R.id.logoutClick).performClick();
        assertEquals(ChooseLoginSignUp.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Logging out clears the completed-profile flag and the stored mobile number, besides
        // opening the chooser.
        assertFalse(prefs().isProfileCompleted());
        assertEquals(null, prefs().getMobileNumber());
    }

    @Test
    public void menuOpensSettingsAndProfile() {
        saveProfile("5-3-2020");
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(status).clickMenuItem(R.id.action_settings));
        assertEquals(SettingActivity1.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(status).clickMenuItem(R.id.action_profile));
        assertEquals(ProfileActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(((ImageView) profile.findViewById(R.id.patient_img)).getDrawable() instanceof TextDrawable);
    }

    @Test
    public void settingsLoadDefaultsAndSave() {
        SettingActivity1 settings = Robolectric.buildActivity(SettingActivity1.class).setup().get();
        EditText smokes = settings.findViewById(R.id.noOfSmokes);
        // With no settings saved, the form shows 10 smokes, and quit days default to 30 (checked
        // below).
        assertEquals("10", smokes.getText().toString());
        // The padded input is saved as "7", so the value is trimmed before it is stored.
        smokes.setText(" 7 ");
        ((EditText) settings.findViewById(R.id.price_cigarette)).setText("18");
        settings.findViewById(R.id.btnSave).performClick();

        HashMap<String, String> saved = prefs().getSettingData();
        assertEquals("7", saved.get("NO_OF_SMOKES"));
        assertEquals("18", saved.get("PRICE_PER_CIGARETTE"));
        assertEquals("30", saved.get("NO_OF_DAYS_QUIT"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void editProfileKeepsTheStoredMonth() {
        Calendar start = Calendar.getInstance();
        // Going 75 days back makes the label read "2 month(s) ago": two whole months have passed,
        // but not three.
        start.add(Calendar.DAY_OF_YEAR, -75);
        // Calendar.MONTH counts from 0, so 1 is added to match the stored 1-based month.
        saveProfile(start.get(Calendar.DATE) + "-" + (start.get(Calendar.MONTH) + 1) + "-" + start.get(Calendar.YEAR));
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        TextView label = edit.findViewById(R.id.txt_yearago);
        assertEquals("2 month(s) ago", label.getText().toString());

        label.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        assertEquals(start.get(Calendar.YEAR), picker.getYear());
        // The picker's month is 0-based like Calendar, so the stored 1-based month is turned back
        // when the dialog opens.
        assertEquals(start.get(Calendar.MONTH), picker.getMonth());
        assertEquals(start.get(Calendar.DATE), picker.getDayOfMonth());

        // Calendar.JULY is 6. It is saved as 7, which gives "9-7-2021".
        dialog.updateDate(2021, Calendar.JULY, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("9-7-2021", prefs().fetchProfileData().get("smokeDateStarted"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editProfileWithoutDateSavesToday() {
        // With this start date, saving without picking a date stores today's date in the same
        // day-month-year form.
        saveProfile("00-00-0000");
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        edit.findViewById(R.id.btnSave).performClick();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DATE) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.YEAR),
                prefs().fetchProfileData().get("smokeDateStarted"));

        saveProfile("00-00-0000");
        edit = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.edtLastName)).setText("");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Required Field", ((EditText) edit.findViewById(R.id.edtLastName)).getError().toString());
        assertFalse(edit.isFinishing());
    }
}
