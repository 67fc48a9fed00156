package com.landaza.nosmokingalarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every intent delivered here is handled the same way; only its "referrer" extra is read.
 */
public class AfterInstallReferrerReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      // Here, no need to check the action. Just pull the referrer
      intent.getStringExtra("referrer");
   }
}
