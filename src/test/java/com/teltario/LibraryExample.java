/*
 * Runs each library area once under Robolectric and prints what came back, in one test method that
 * shares a single application Context. It covers an AlarmStats Parcel round trip, a theme pack
 * parsed from the test manifest and sent through JSON and back, the analytics setting with an
 * observer, the hits table counted before and after clearing, and the CTA check, both direct and
 * through a Binder proxy. It ends with the mobile data dialog. It borrows helpers and constants
 * from ThemePackTest and CtaTest. Steps share static state such as CtaChecker.sService and the CTA
 * system property, so their order matters.
 */
package com.teltario;

import android.app.AlarmStats;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.PackageParser;
import android.content.res.ThemePack;
import android.content.res.ThemePackTest;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemProperties;

import com.teltario.analytics.AnalyticsDatabaseUtils;
import com.teltario.analytics.AnalyticsSettings;
import com.teltario.cta.CtaChecker;
import com.teltario.cta.CtaService;
import com.teltario.cta.CtaTest;
import com.teltario.cta.ICtaService;
import com.teltario.cta.MobileDataChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs the device-framework library classes as a caller runs them and prints what each gave.
 * Not part of the normal suite:
 * mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        AlarmStats stats = new AlarmStats(1);
        stats.setTargetArray(new String[] {"com.example.app"});
        stats.setWakeupNumArray(new int[] {3});
        Parcel parcel = Parcel.obtain();
        stats.writeToParcel(parcel, 0);
        // The write leaves the position at the end of the data, so it is rewound to 0 before
        // CREATOR reads, or the read would start past everything written.
        parcel.setDataPosition(0);
        AlarmStats back = AlarmStats.CREATOR.createFromParcel(parcel);
        System.out.println("AlarmStats from a Parcel: " + Arrays.toString(back.getTargetArray())
                + " wakeups " + Arrays.toString(back.getWakeupNumArray()));

        XmlResourceParser manifest = ThemePackTest.openXml("AndroidManifest.xml");
        ThemePackTest.nextThemePack(manifest);
        PackageParser.Package pkg = new PackageParser.Package(ThemePackTest.THEME_PKG);
        String[] error = new String[1];
        boolean parsed = ThemePack.parseThemePack(pkg, context.getResources(), manifest, manifest, error);
        // parseThemePack returns only a boolean; the parsed pack is read from pkg.mThemePack, and
        // the line prints whether fromJson(toJson(pack)) equals pack.
        ThemePack pack = pkg.mThemePack;
        String json = ThemePack.JsonSerializer.toJson(pack);
        System.out.println("ThemePack JSON: " + json + ", back equal: "
                + pack.equals(ThemePack.JsonSerializer.fromJson(json)) + ", module for com.android.phone: "
                + pack.getThemeModuleForApp("com.android.phone").getTargetPkgName());
        System.out.println("parseThemePack: " + parsed + " " + pack);

        // The theme package is installed into the context first, and only then are previews and
        // the icon asked for; getThemeIcon is called twice, once for each dimension.
        ThemePackTest.installThemePackage(context);
        System.out.println("previews: " + Arrays.toString(pack.getPreviewsPath(context)) + " "
                + pack.getPreviews(context, new ArrayList<Bitmap>()).size() + " bitmaps, icon "
                + pack.getThemeIcon(context).getWidth() + "x" + pack.getThemeIcon(context).getHeight());

        // The observer is registered before the setting is written so it can hear that write; with
        // a null Handler, onChange runs on the notifying thread instead of being posted to a
        // looper.
        AnalyticsSettings.registerContentObserver(context, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                System.out.println("observer heard the analytics setting change");
            }
        });
        AnalyticsSettings.setEnableAsusAnalytics(context, true);
        System.out.println("analytics enabled: " + AnalyticsSettings.getEnableAsusAnalytics(context));

        // A hits2 table with three rows is built in the file the VERSION_2_0BETA5 utilities read,
        // so the count is expected to print 3 and then 0 after clearing; AnalyticsTest asserts the
        // same with two rows.
        SQLiteDatabase db = context.openOrCreateDatabase("google_analytics_v2.db", 0, null);
        db.execSQL("CREATE TABLE hits2 (hit_id INTEGER PRIMARY KEY, hit_string TEXT)");
        db.execSQL("INSERT INTO hits2 (hit_string) VALUES ('a'), ('b'), ('c')");
        db.close();
        String version = AnalyticsDatabaseUtils.VERSION_2_0BETA5;
        long before = AnalyticsDatabaseUtils.getRecordNumbers(context, version);
        AnalyticsDatabaseUtils.clearDatabase(context, version);
        System.out.println("hits: " + before + ", after clearing: "
                + AnalyticsDatabaseUtils.getRecordNumbers(context, version));

        // The service refuses only the camera and is installed as CtaChecker.sService for the
        // checker to ask. With the CTA property unset, the first camera check is expected to be
        // true; once the property is true, the same check gives false.
        final CtaService service = new CtaService();
        service.refused.add(CtaChecker.CTA_CAMERA);
        CtaChecker.sService = service;
        CtaChecker checker = new CtaChecker(context);
        boolean off = checker.checkPermission(CtaChecker.CTA_CAMERA, null);
        // SystemProperties is process-wide, so every later CTA check in this run sees the property
        // on.
        SystemProperties.set("persist.sys.cta.security", "true");
        System.out.println("camera with CTA off: " + off + ", on: "
                + checker.checkPermission(CtaChecker.CTA_CAMERA, null) + "; "
                + checker.getAction(CtaChecker.CTA_CAMERA) + " / "
                + checker.getMessage(CtaChecker.CTA_CAMERA, "Mail"));

        // This Binder has no local interface attached, so asInterface wraps it in a proxy. Each
        // proxy call is marshalled into Parcels and handed to service.transact; camera then prints
        // false and wlan true.
        ICtaService proxy = ICtaService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
        System.out.println("through the proxy: camera " + proxy.checkPermission(CtaChecker.CTA_CAMERA, null)
                + ", wlan " + proxy.checkPermission(CtaChecker.CTA_WLAN, null));

        // Each call uses a fresh MobileDataChecker: answering No gives false, and answering Yes
        // with don't-ask-again ticked gives true. After that, a new checker is expected to return
        // true without showing a dialog.
        boolean no = CtaTest.answerMobileDataDialog(context, DialogInterface.BUTTON_NEGATIVE, false);
        boolean yes = CtaTest.answerMobileDataDialog(context, DialogInterface.BUTTON_POSITIVE, true);
        MobileDataChecker again = new MobileDataChecker(context);
        System.out.println("mobile data dialog: no -> " + no + ", yes and don't ask again -> " + yes
                + ", asked again (no dialog) -> " + again.checkPermission(0, "caller"));
        // This checker answered without a dialog, so no dismissal released it, and it is released
        // here.
        again.release();
    }
}
