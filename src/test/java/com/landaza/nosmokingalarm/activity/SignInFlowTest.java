/*
 * Drives the sign-in path against the backend test server: the chooser, the sign-up and login
 * forms, a one-time code typed by hand or read from an incoming SMS, the VerifyService intent
 * service, profile upload and restore, and the install referrer. The helpers chain together.
 * signUp and login start from a fresh chooser. next and open take each screen from the start
 * intent that Robolectric recorded. send presses Send, answers Dexter's permission screen and
 * waits for the server's reply. Robolectric records service starts without running them, so
 * runVerifyService runs each recorded start on the test thread. freshLocalBroadcasts resets the
 * LocalBroadcastManager singleton before each test.
 */
package com.landaza.nosmokingalarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.android.volley.Request;
import com.karumi.dexter.DexterActivity;
import com.landaza.nosmokingalarm.AppTestBase;
import com.landaza.nosmokingalarm.R;
import com.landaza.nosmokingalarm.receiver.AfterInstallReferrerReceiver;
import com.landaza.nosmokingalarm.receiver.SmsReceiver;
import com.landaza.nosmokingalarm.services.SaveProfileServer;
import com.landaza.nosmokingalarm.services.VerifyService;
import com.landaza.nosmokingalarm.util.CustomRequest;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The chooser, sign-up, login, the OTP typed or read from an SMS, and the install referrer. */
public class SignInFlowTest extends AppTestBase {
    /**
     * Random numbers keep each test's mobile number unique on the shared backend, which rejects a
     * number registered twice.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Earlier tests' OtpActivity screens are never destroyed: they would take the SMS too. */
    @Before
    public void freshLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next getInstance build a manager with no
        // receivers registered.
        instance.set(null, null);
    }

    @Test
    public void chooserOpensLoginSignUpAndGuestPaths() {
        ChooseLoginSignUp chooser = chooser();
        click(chooser, R.id.btn_login);
        next(LoginActivity.class);
        click(chooser, R.id.btn_signup);
        next(SignUpActivity.class);
        click(chooser, R.id.txt_guest);
        next(CreateAccount.class);
        // The guest path sets the guest flag, leaves the user logged out, and finishes the
        // chooser.
        assertTrue(prefs().getIsLoggedInGuest() && !prefs().getIsLoggedIn() && chooser.isFinishing());

        prefs().saveCreateAccount(new HashMap<>(), true); // a profile finished earlier
        click(chooser(), R.id.txt_guest);
        // Once a profile is finished, the guest path goes straight to the status screen.
        next(StatusActivity.class);
    }

    @Test
    public void signUpRegistersNewNumberAndOpensOtp() throws Exception {
        SignUpActivity empty = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        click(empty, R.id.send);
        // An empty form stops at the name field, and no request is sent.
        assertEquals("Required!", ((EditText) empty.findViewById(R.id.name)).getError().toString());

        String mobile = newMobile();
        signUp("Asha Rao", mobile);
        // The number reaches OtpActivity in the "number" extra and is also stored in the
        // preferences.
        assertEquals(mobile, next(OtpActivity.class).getStringExtra("number"));
        assertEquals(mobile, prefs().getMobileNumber());

        signUp("Asha Rao", mobile);
        // The backend rejects a second sign-up with the same number.
        assertEquals("Mobile number already registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginChecksPhoneAndNetwork() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.phone);
        click(login, R.id.send);
        assertEquals("Required!", phone.getError().toString());
        type(login, R.id.phone, "98765");
        click(login, R.id.send);
        // Five digits fail the length check, which is a different error from an empty field.
        assertEquals("Enter Valid mobile no.", phone.getError().toString());

        // With no active network, Send shows the no-internet message in a view. shows() finds it
        // by walking the window's views.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(login, R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(login.getWindow().getDecorView(), login.getString(R.string.check_internet_connection)));
    }

    @Test
    public void loginSendsOtpOnlyToRegisteredNumbers() throws Exception {
        String mobile = newMobile();
        login(mobile);
        // An unregistered number gets a toast and opens no OTP screen.
        assertEquals("Your number is not registered as user", ShadowToast.getTextOfLatestToast());
        // only Dexter's ask (answered in send) grants it
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS));

        signUp("Ravi Kumar", mobile);
        next(OtpActivity.class);
        // Once the number is registered, login reaches the OTP screen with the number in the
        // extra.
        login(mobile);
        assertEquals(mobile, next(OtpActivity.class).getStringExtra("number"));
    }

    @Test
    public void loginFiresInstallReferrer() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Building the login screen sends an explicit broadcast to the referrer receiver as its
        // first broadcast.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AfterInstallReferrerReceiver.class.getName(), sent.getComponent().getClassName());
        // The manifest must declare that receiver, or the intent would not resolve.
        assertEquals(AfterInstallReferrerReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(sent, 0).get(0).activityInfo.name);
    }

    @Test
    public void typedOtpVerifiesStoresAccountAndRestoresServerProfile() throws Exception {
        String mobile = newMobile();
        signUp("Meera Nair", mobile);
        OtpActivity otp = open(OtpActivity.class);
        String code = code(mobile);
        // The wrong code is the real one plus one, modulo 1,000,000 and padded to six digits, so
        // "999999" becomes "000000".
        typeOtp(otp, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        // The check ends on another thread, so the test waits for its toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please enter the correct OTP", ShadowToast.getTextOfLatestToast());

        typeOtp(otp, code);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(CreateAccount.class);
        assertTrue(prefs().getIsLoggedIn() && !prefs().getKeyApiToken().isEmpty() && !prefs().getUserUid().isEmpty());
        // The API token must appear in no log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(prefs().getKeyApiToken()));
        }

        // The profile goes to the server; the next login brings it back.
        HashMap<String, String> profile = new HashMap<>(Map.of("smokeDateStarted", "05-03-2019",
                "NO_OF_SMOKES", "12", "TARGET_SMOKE", "6", "PRICE_PER_CIGARETTE", "9", "TIME_INTERVAL_MINS_BETWEEN_SMOKE", "45"));
        // The upload service is run directly on the test thread with the profile map as its extra.
        Robolectric.buildIntentService(SaveProfileServer.class,
                new Intent(app, SaveProfileServer.class).putExtra("userData", profile)).handleIntent();
        waitFor(() -> backend.savedProfile(mobile) != null);
        login(mobile);
        // A second login gets a new code from the backend, and entering it restores the saved
        // profile.
        typeOtp(open(OtpActivity.class), code(mobile));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        CreateAccount setup = open(CreateAccount.class);
        Map<String, String> restored = prefs().fetchProfileData();
        assertEquals("12", restored.get("NO_OF_SMOKES"));
        assertEquals("6", restored.get("TARGET_SMOKE"));
        // The server's start date (year first) fills the setup's pickers.
        assertEquals(Arrays.asList(5, 3, 2019), Arrays.asList(((NumberPicker) setup.findViewById(R.id.picker_date)).getValue(),
                ((NumberPicker) setup.findViewById(R.id.picker_month)).getValue(), ((NumberPicker) setup.findViewById(R.id.picker_year)).getValue()));
    }

    @Test
    public void smsOtpFromNutrivSignsInToStatus() throws Exception {
        prefs().saveCreateAccount(new HashMap<>(), true); // a profile finished earlier
        String mobile = newMobile();
        signUp("Kiran Das", mobile);
        OtpActivity otp = open(OtpActivity.class);
        // Runs any services started while the screen opened, so the null check below sees only
        // what the SMS starts.
        runVerifyService();

        // An SMS from a sender other than the one accepted below is ignored and starts no service.
        sms("AD-OFFERS", backend.lastSms(mobile));
        assertNull(shadowOf(app).getNextStartedService());

        sms("AD-NUTRIV", backend.lastSms(mobile));
        // The accepted sender's SMS starts VerifyService, and running it completes the sign-in.
        runVerifyService();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // With a finished profile, sign-in leads to StatusActivity with the number in "phoneNo".
        assertEquals(mobile, next(StatusActivity.class).getStringExtra("phoneNo"));
        // After success the SMS receiver component is disabled, so later messages are not read.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SmsReceiver.class)));
    }

    @Test
    public void closedOtpScreenTakesNoMoreCodes() throws Exception {
        String mobile = newMobile();
        signUp("Nisha Pai", mobile);
        // The controller is kept so the screen can be destroyed below.
        ActivityController<OtpActivity> screen = Robolectric.buildActivity(OtpActivity.class, next(OtpActivity.class)).setup();
        runVerifyService();
        // Destroying the screen disables the SMS receiver, so a valid SMS afterwards starts
        // nothing.
        screen.pause().stop().destroy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SmsReceiver.class)));
        sms("AD-NUTRIV", backend.lastSms(mobile));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void verifyFailuresReachTheReceiverAndCloseTheDialog() throws Exception {
        String mobile = newMobile();
        signUp("Arjun Shah", mobile);
        OtpActivity otp = open(OtpActivity.class);
        runVerifyService();
        // The server cannot be reached: the caller still hears back.
        Integer[] result = new Integer[1];
        // With a null handler, ResultReceiver calls onReceiveResult on the thread that sends the
        // result.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultCode;
            }
        };
        Intent verify = new Intent(app, VerifyService.class).putExtra("otp", code(mobile)).putExtra("receiver", receiver);
        int port = backend.port();
        // The port is kept so the server can be started again at the same address after the
        // failure.
        backend.stop();
        try {
            Robolectric.buildIntentService(VerifyService.class, verify).handleIntent();
            waitFor(() -> result[0] != null);
        } finally {
            // Restarting in finally leaves a server running for later tests, even if the wait
            // fails.
            backend = new BackendServer(port);
        }
        // The failed request is reported to the caller as RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, (int) result[0]);

        // A verified code whose custom token Firebase refuses: the login dialog goes away.
        Bundle verified = new Bundle();
        verified.putString("verifyOrNot", "Success");
        verified.putString("jwt", "");
        ((ResultReceiver) field(otp, "myResultReceiver")).send(Activity.RESULT_OK, verified);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = (Dialog) field(otp, "progressDialog");
        // The latest dialog shown is the screen's progress dialog, and it must close once sign-in
        // fails.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void cookiesSetOnARequestAreSent() throws Exception {
        CustomRequest request = new CustomRequest(Request.Method.POST, "http://127.0.0.1/", null, null, null);
        request.setCookies(Arrays.asList("a=1", "b=2"));
        // Each cookie is followed by "; ", the last one included.
        assertEquals("a=1; b=2; ", request.getHeaders().get("Cookie"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String newMobile() {
        // A "9" followed by nine zero-padded digits gives a ten-digit number such as "9000001234".
        return "9" + String.format("%09d", RANDOM.nextInt(1_000_000_000));
    }

    private static String code(String mobile) {
        // The code is whatever follows the fixed prefix in the last SMS the backend sent to the
        // number.
        return backend.lastSms(mobile).substring("Your otp ".length());
    }

    private ChooseLoginSignUp chooser() {
        return Robolectric.buildActivity(ChooseLoginSignUp.class).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private Intent next(Class<?> type) {
        // This pops the next recorded start, so each call uses up one intent in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends Activity> T open(Class<T> type) {
        // Building the activity with the recorded intent carries its extras into the screen.
        return Robolectric.buildActivity(type, next(type)).setup().get();
    }

    private void signUp(String name, String mobile) throws Exception {
        // A fresh chooser each time, since an earlier one may already be finishing.
        click(chooser(), R.id.btn_signup);
        SignUpActivity signUp = open(SignUpActivity.class);
        type(signUp, R.id.name, name);
        type(signUp, R.id.phone, mobile);
        send(signUp);
    }

    private void login(String mobile) throws Exception {
        click(chooser(), R.id.btn_login);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.phone, mobile);
        send(login);
    }

    /** Clicks Send, allows RECEIVE_SMS when Dexter asks, and waits for the server's answer (a screen or a toast). */
    private void send(Activity activity) throws Exception {
        // The toast is reset so the wait below reacts only to this send's toast.
        ShadowToast.reset();
        click(activity, R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is only peeked, so when it is not Dexter's, it stays for the caller's next().
        Intent dexter = shadowOf(app).peekNextStartedActivity();
        if (dexter != null && dexter.getComponent().getClassName().equals(DexterActivity.class.getName())) {
            DexterActivity ask = open(DexterActivity.class);
            ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
            // Dexter's screen asks the system for the permission, and that request intent is used
            // up here.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // Passes the grant back to Dexter, which then lets the form go on with its request.
            ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Either outcome ends the wait: a new screen or a toast.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
    }

    private void typeOtp(OtpActivity otp, String code) {
        ShadowToast.reset();
        type(otp, R.id.code_et, code);
        click(otp, R.id.verify_tv);
        // Verify only starts VerifyService, so the service is run here.
        runVerifyService();
    }

    /** Runs each VerifyService start on this thread (an IntentService's work). */
    private void runVerifyService() {
        Intent intent;
        // getNextStartedService pops each start, so the loop ends when none are left, including
        // starts made while handling.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(VerifyService.class, intent).handleIntent();
        }
    }

    /** Delivers a GSM SMS-DELIVER from an alphanumeric sender, as the radio hands it over. */
    private void sms(String sender, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Byte 0 of the packed result holds the septet count, which is why it is skipped when
        // copying.
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        // No SMSC, SMS-DELIVER, address length in semi-octets, alphanumeric type
        pdu.write(new byte[]{0, 4, (byte) ((address[0] * 7 + 3) / 4), (byte) 0xD0});
        pdu.write(address, 1, address.length - 1);
        // protocol id, 7-bit data coding, time stamp
        pdu.write(new byte[]{0, 0, 0x52, 0x10, 0x20, 0x21, 0x43, 0x65, 0});
        // The body's packed form starts with its septet count, which serves as the user data
        // length.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        // The receiver is called directly with the pdus and format extras that an SMS_RECEIVED
        // broadcast carries.
        new SmsReceiver().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(View view, String text) {
        // Searches depth first and matches a TextView whose whole text equals the given string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
