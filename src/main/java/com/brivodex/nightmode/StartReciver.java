/*
 * Receives the daily alarm MainActivity sets for the start time. When the "str" extra equals
 * "startNightMode", it starts MainService, which adds the overlay layers.
 */
package com.brivodex.nightmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent intent1 =new Intent(context,MainService.class);
        String receivedstr = (String)intent.getExtras().get("str");

        if (receivedstr.equals("startNightMode"))
        {
            context.startService(intent1);
        }
    }
}
