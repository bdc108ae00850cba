package com.normelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The intent is not inspected; any broadcast delivered here triggers a full rearm.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Alarms don't survive reboot — rearm from the stored settings
        AlarmScheduler.rescheduleAll(ctx);
    }
}
