/*
 * Starts LocationService for every broadcast it receives, whatever the intent's action, using the
 * application context.
 */
package com.lanvatia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DEBUG", "onReceive");
        context.startService(new Intent(context.getApplicationContext(), LocationService.class));
    }
}
