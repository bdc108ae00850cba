package com.normelio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge that loads registered plugins.
        registerPlugin(AzkarPlugin.class);
        super.onCreate(savedInstanceState);
        // On every open: rearm the alarms, then advance and refresh the widget
        AlarmScheduler.rescheduleAll(this);
        try {
            // Each open advances flipIdx by one, as a flip alarm does with the screen on; from -1
            // the first step gives 0.
            AlarmScheduler.getPrefs(this).edit().putInt("flipIdx", AlarmScheduler.getPrefs(this).getInt("flipIdx", -1) + 1).apply();
            PrayerWidget.updateAll(this);
        } catch (Throwable ignored) {}
    }
}
