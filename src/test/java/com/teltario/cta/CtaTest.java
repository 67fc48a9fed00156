/*
 * Tests CtaChecker, the ICtaService Binder proxy and MobileDataChecker's dialog under Robolectric.
 * CtaChecker is pointed at a CtaService through the static sService, and the CTA system property
 * is switched on partway through. The proxy test wraps the service's transact in a plain Binder.
 * The mobile data tests run checkPermission on a background thread, because it does not return
 * until its dialog is answered. They then find that dialog through ShadowDialog and click one of
 * its buttons.
 */
package com.teltario.cta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // mobileDataCheck... shows a dialog: before "don't ask again"
public class CtaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ctaCheckerAllowsWithCtaOffAndAsksTheServiceWithItOn() {
        CtaService service = new CtaService();
        service.refused.add(CtaChecker.CTA_CAMERA);
        CtaChecker.sService = service;
        CtaChecker checker = new CtaChecker(context);

        // With the property unset, the camera is allowed even though the service refuses it. Once
        // the property is true, the service decides: camera is refused and wlan is allowed.
        assertTrue(checker.checkPermission(CtaChecker.CTA_CAMERA, null));
        SystemProperties.set("persist.sys.cta.security", "true");
        assertFalse(checker.checkPermission(CtaChecker.CTA_CAMERA, null));
        assertTrue(checker.checkPermission(CtaChecker.CTA_WLAN, null));
        // A service that throws RemoteException is expected to make checkPermission fall back to
        // allowing, so the camera is true again.
        CtaChecker.sService = new ICtaService.Stub() {
            @Override
            public boolean checkPermission(int dataType, String value) throws RemoteException {
                throw new RemoteException();
            }
        };
        assertTrue(checker.checkPermission(CtaChecker.CTA_CAMERA, null));

        assertEquals("Use the camera", checker.getAction(CtaChecker.CTA_CAMERA));
        // getMessage puts the app label before the action phrase that getAction gives.
        assertEquals("Mail wants to use the camera.", checker.getMessage(CtaChecker.CTA_CAMERA, "Mail"));
    }

    @Test
    public void ctaServiceProxyCarriesACallOverABinder() throws RemoteException {
        final CtaService service = new CtaService();
        service.refused.add(CtaChecker.CTA_SEND_SMS);
        // With no local interface attached, asInterface returns a proxy, not the service, as
        // assertNotSame checks. Calls travel as Parcels into service.transact.
        ICtaService proxy = ICtaService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });

        assertNotSame(service, proxy);
        // Only SMS is refused here, so the proxy is expected to give false for SMS and true for
        // the camera.
        assertFalse(proxy.checkPermission(CtaChecker.CTA_SEND_SMS, "+15550100"));
        assertTrue(proxy.checkPermission(CtaChecker.CTA_CAMERA, null));
    }

    /** Asks MobileDataChecker and answers its dialog with button, ticking "don't ask again" if dontAsk. */
    public static boolean answerMobileDataDialog(Context context, int button, boolean dontAsk)
            throws Exception {
        final MobileDataChecker checker = new MobileDataChecker(context);
        // The checker's thread is kept so the helper can join it once the answer is in.
        HandlerThread thread = checker.thread;
        FutureTask<Boolean> call = new FutureTask<Boolean>(() -> checker.checkPermission(0, "caller"));
        // The latest dialog is recorded before the call starts, so the loop below can tell when
        // the checker's own dialog appears.
        Dialog shown = ShadowDialog.getLatestDialog();
        new Thread(call).start();
        // Polls every 10 ms until a different dialog is latest; unlike the 500-try loop further
        // down, there is no limit.
        while (ShadowDialog.getLatestDialog() == shown) {
            Thread.sleep(10);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ScrollView view = (ScrollView) shadowOf(dialog).getView();
        // The dialog view is a ScrollView holding a LinearLayout, and that layout's second child
        // is cast as the don't-ask-again CheckBox; a layout change there breaks these casts.
        CheckBox checkBox = (CheckBox) ((LinearLayout) view.getChildAt(0)).getChildAt(1);
        // The box is set before the click within one posted task, so the answer sees the choice.
        checkBox.post(() -> {
            checkBox.setChecked(dontAsk);
            dialog.getButton(button).performClick();
        });
        boolean answer = call.get();
        thread.join(); // the dialog's dismissal releases the checker and ends its thread
        return answer;
    }

    @Test
    public void mobileDataDialogAnswersAndRemembersDontAskAgain() throws Exception {
        // The No answer ticks the box too, yet the test expects only the later Yes-with-tick to be
        // remembered. A new checker then returns true, and the unchanged latest dialog shows that
        // no new dialog opened.
        assertFalse(answerMobileDataDialog(context, DialogInterface.BUTTON_NEGATIVE, true));
        assertTrue(answerMobileDataDialog(context, DialogInterface.BUTTON_POSITIVE, true));
        Dialog shown = ShadowDialog.getLatestDialog();
        MobileDataChecker checker = new MobileDataChecker(context);
        assertTrue(checker.checkPermission(0, "caller"));
        checker.release();
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void mobileDataCheckWhileADialogShowsOrAfterReleaseReturns() throws Exception {
        MobileDataChecker first = new MobileDataChecker(context);
        Dialog shown = ShadowDialog.getLatestDialog();
        FutureTask<Boolean> asking = new FutureTask<Boolean>(() -> first.checkPermission(0, "caller"));
        new Thread(asking).start();
        // Waits up to 500 × 10 ms, about 5 seconds, for the first checker's dialog to appear.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == shown; i++) {
            Thread.sleep(10);
        }
        MobileDataChecker second = new MobileDataChecker(context);
        FutureTask<Boolean> call = new FutureTask<Boolean>(() -> second.checkPermission(0, "caller"));
        new Thread(call).start();
        // Still the first checker's dialog, because the second is expected to return true at once
        // without one. The finally block answers No, so first returns false and its thread ends
        // even if the assertion fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        try {
            assertTrue(call.get(5, TimeUnit.SECONDS));
        } finally {
            shadowOf(dialog).getView().post(
                    () -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
            assertFalse(asking.get(5, TimeUnit.SECONDS));
            first.thread.join();
        }
        // Once its dialog has released it, first is expected to return true without blocking.
        call = new FutureTask<Boolean>(() -> first.checkPermission(0, "caller"));
        new Thread(call).start();
        assertTrue(call.get(5, TimeUnit.SECONDS));
    }
}
