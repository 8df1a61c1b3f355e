/*
 * Joins the bodies of an incoming SMS's PDUs. When the text contains "shoto" or "Shoto", it posts
 * the digits it contains as a CodeReceivedEvent on the event bus.
 */
package com.brivora.shoto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.CodeReceivedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;

public class SMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle myBundle = intent.getExtras();
            SmsMessage[] messages;
            String message = "";

            if (myBundle != null) {
                Object[] pdus = (Object[]) myBundle.get("pdus");
                messages = new SmsMessage[pdus.length];

                for (int i = 0; i < messages.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    message += messages[i].getMessageBody().toString();
                    message += "\n";
                }

                if (message.contains("shoto") || message.contains("Shoto")) {
                    // Each run of non-digits becomes one space and the ends are trimmed, so "Shoto
                    // code: 4821\n" gives "4821". Two separate numbers stay apart by a space, as
                    // "12 34".
                    String code = message.replaceAll("[^0-9]+"," ").trim();
                    EventBus.getDefault().post(new CodeReceivedEvent(code));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing "pdus" extra, is reported instead of thrown.
            ExceptionHandler.sendException(e);
        }
    }
}
