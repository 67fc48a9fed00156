package com.landaza.nosmokingalarm.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands a service's results to the Receiver set on it. Results that arrive while no Receiver is
 * set are dropped.
 */
public class MyResultReceiver extends ResultReceiver {

   private Receiver mReceiver;

   public MyResultReceiver(Handler handler) {
      super(handler);
   }

   public interface Receiver {
      void onReceiverResult(int resultCode, Bundle resultData);
   }

   public void setReceiver(Receiver receiver) {
      mReceiver = receiver;
   }

   @Override
   protected void onReceiveResult(int resultCode, Bundle resultData) {
      if (mReceiver != null) {
         mReceiver.onReceiverResult(resultCode, resultData);
      }
   }
}
