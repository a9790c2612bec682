/*
 * Starts BootupService for every broadcast it receives, without checking the intent's action.
 */
package com.taltetro.am4aib.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltetro.am4aib.services.BootupService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BootupService.class);
        context.startService(service);
    }
}
