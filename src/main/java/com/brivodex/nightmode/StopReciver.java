/*
 * Receives the daily alarm MainActivity sets for the stop time. When the "str" extra equals
 * "stopNightMode", it stops MainService, whose onDestroy removes both overlay layers; other values
 * are ignored.
 */
package com.brivodex.nightmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StopReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        Intent intentService =new Intent(context,MainService.class);
        String receivedstr = (String)bundle.get("str");

        if (receivedstr.equals("stopNightMode"))
        {
            context.stopService(intentService);
        }
    }
}
