package com.landaza.nosmokingalarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.landaza.nosmokingalarm.listener.SmsListener;

import java.util.Objects;

public class SmsReceiver extends BroadcastReceiver {
    public SmsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the data (SMS data) bound to intent
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        String str = "";
        if (bundle != null) {
            // A bundle without "pdus" makes requireNonNull throw NullPointerException.
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[Objects.requireNonNull(pdus).length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                // str keeps growing across parts, so the broadcast after the last part carries
                // the whole text.
                str += "\r\n" + "Message: ";
                str += msgs[i].getMessageBody();
                str += "\r\n";
                String sender = msgs[i].getOriginatingAddress();
                Log.d("sender is",sender);
                try{

                    // Takes the sender from the first '-' to the end; a sender without '-' makes
                    // substring throw, which the catch below logs.
                    String match=sender.substring(sender.indexOf('-'), sender.length());
                    Log.d("SmsReceiver","match"+match);
                    // Only an exact suffix match is forwarded, once all parts are read, as a local
                    // "otp" broadcast with the text in "message".
                    if(match.contentEquals("-NUTRIV") && i == msgs.length - 1){
                        intent = new Intent("otp");
                        Log.d("in sms receive","message matched");
                        intent.putExtra("message",str);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    }

                }catch (Exception e){
                    Log.d("SmsReceiver","error ocurred in matching ");}
            }

        }

    }

    public static void bindListener(SmsListener listener) {


    }
}
