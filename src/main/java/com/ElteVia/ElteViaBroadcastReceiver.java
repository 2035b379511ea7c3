package com.ElteVia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Watchdog registered for SCREEN_ON and TIME_TICK: starts the service again when it has stopped
 * ticking.
 */
public class ElteViaBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ServiceStarterActivity.isF1ServiceRunning())
            ElteViaService.startService(context);
    }
}
