package com.normelio.app;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app under Robolectric and does the web layer's part, calling Azkar
 * methods through the bridge, e.g. -Dcalls='schedule {"salawat":5};status {}', and printing each
 * call's resolved JSON (null while a call waits for a permission answer).
 */
@RunWith(RobolectricTestRunner.class)
public class AzkarExample {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        for (String line : System.getProperty("calls", "status {}").split(";")) {
            String[] call = line.trim().split(" ", 2);
            PluginCall pluginCall = new PluginCall(new JSONObject(call.length > 1 ? call[1] : "{}"));
            activity.callPluginMethod("Azkar", call[0], pluginCall);
            System.out.println(call[0] + " -> " + pluginCall.getResult());
        }
    }
}
