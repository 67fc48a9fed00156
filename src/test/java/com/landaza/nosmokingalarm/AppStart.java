/*
 * Resolves the launcher activity through the package manager and builds it with Robolectric
 * through the whole start-up lifecycle. It then walks the decor view tree depth-first and prints
 * each shown view that has an app resource id, with its class and text. Hidden views and their
 * subtrees are skipped.
 */
package com.landaza.nosmokingalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (./start), not part of the suite: opens the manifest's launcher activity as
 * the launcher does and prints the ids and texts of the views on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Null when the manifest declares no launcher activity, in which case the next line fails.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen of " + launcher.activityInfo.name + ":");
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so returning here skips
        // the whole subtree.
        if (!view.isShown()) return;
        // App resources use package id 0x7f, so this keeps ids from the app's own R and skips
        // framework ids.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            // Only TextView and its subclasses, such as Button and EditText, add quoted text.
            String text = view instanceof TextView ? "  \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            // Recursing in child order makes the output follow the layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
