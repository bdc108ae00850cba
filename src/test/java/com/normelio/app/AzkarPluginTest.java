/*
 * Starts MainActivity under Robolectric before each test, then calls each Azkar plugin method
 * through callPluginMethod with a JSON options object and checks the result and its side effects.
 * A non-null getResult means the call resolved; null means it is still waiting. Side effects are
 * read from AlarmScheduler's preferences, from alarms found with AlarmReceiverTest's request-code
 * helpers, and from the activities, services and notifications the shadows recorded. Order matters
 * in places: a pending permission call resolves only after receiveResult, and each settings screen
 * is checked with getNextStartedActivity right after the call that opened it.
 */
package com.normelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's start and each Azkar method, called through the bridge as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class AzkarPluginTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        // Each test starts from a resumed activity, so the app's start path has already run once
        // before the test body.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        prefs = AlarmScheduler.getPrefs(activity);
    }

    /**
     * Wraps the options in a PluginCall, invokes the named method and returns the same call so its
     * result can be read afterward.
     */
    private PluginCall call(String method, String options) throws Exception {
        PluginCall call = new PluginCall(new JSONObject(options));
        activity.callPluginMethod("Azkar", method, call);
        return call;
    }

    @Test
    public void startRearmsAdvancesFlipAndRefreshesWidget() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(activity);
        int id = shadowOf(mgr).createWidget(PrayerWidget.class, R.layout.widget_prayer);
        prefs.edit().putString("widget", "[{\"t\":" + (System.currentTimeMillis() + 3600000L) + ",\"n\":\"Dhuhr\"}]").apply();
        // Building a second activity runs the start path again after the widget entry is stored,
        // so the widget must now show Dhuhr and the flip alarm must be armed.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertEquals(1, prefs.getInt("flipIdx", -1)); // each start advances it, from -1
        assertEquals("Dhuhr", ((TextView) shadowOf(mgr).getViewFor(id).findViewById(R.id.wName)).getText().toString());
        assertEquals("flip", AlarmReceiverTest.alarmIntent(1996).getStringExtra("kind"));
        PluginCall call = new PluginCall(new JSONObject());
        again.callPluginMethod("Azkar", "status", call);
        assertNotNull(call.getResult());
    }

    @Test
    public void scheduleStoresSettingsAndArmsAlarms() throws Exception {
        long t = System.currentTimeMillis() + 3600000L;
        // events is a JSON string inside the JSON options, so its quotes are escaped twice; the
        // first entry at t=1 is long past, and alarm 2000 is expected to hold the future Dhuhr.
        String events = "[{\\\"t\\\":1,\\\"k\\\":\\\"adhan\\\",\\\"n\\\":\\\"Fajr\\\"},{\\\"t\\\":" + t + ",\\\"k\\\":\\\"adhan\\\",\\\"n\\\":\\\"Dhuhr\\\"}]";
        PluginCall call = call("schedule", "{\"events\":\"" + events + "\",\"voice\":\"medina\",\"salawat\":3,\"salSound\":false}");
        assertNotNull(call.getResult());
        // A requested salawat of 3 is stored as sal 5, and the salawat alarm then lands within
        // five minutes, 300000 ms, of now.
        assertEquals(5, prefs.getInt("sal", 0));
        assertFalse(prefs.getBoolean("salsnd", true));
        // The options carry no widget data, and the stored widget list is expected to be an empty
        // JSON array.
        assertEquals("[]", prefs.getString("widget", null));
        Intent prayer = AlarmReceiverTest.alarmIntent(2000);
        assertEquals("Dhuhr", prayer.getStringExtra("name"));
        assertEquals("medina", prayer.getStringExtra("voice"));
        assertEquals(t, AlarmReceiverTest.alarm(2000).getTriggerAtMs());
        long sal = AlarmReceiverTest.alarm(1999).getTriggerAtMs() - System.currentTimeMillis();
        // The window 290000 to 300000 ms leaves room for time spent between arming the alarm and
        // reading the clock here.
        assertTrue(sal > 290000L && sal <= 300000L);
        assertEquals("dayflip", AlarmReceiverTest.alarmIntent(1998).getStringExtra("kind"));
        assertEquals("flip", AlarmReceiverTest.alarmIntent(1996).getStringExtra("kind"));
    }

    @Test
    public void statusReportsStateAndRecords() throws Exception {
        // Exact alarms and the battery exemption are granted so that exact and battery read true;
        // notif reads true without any setup.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // These record fields are expected to come back from status unchanged.
        prefs.edit().putLong("lastFire", 42L).putString("lastFireKind", "kind").putLong("salNext", 7L).putString("lastSkip", "skip").apply();
        JSObject r = call("status", "{}").getResult();
        assertTrue(r.getBoolean("notif"));
        assertTrue(r.getBoolean("exact"));
        assertTrue(r.getBoolean("battery"));
        assertEquals(42L, r.getLong("lastFire"));
        assertEquals("kind", r.getString("lastFireKind"));
        assertEquals(7L, r.getLong("salNext"));
        assertEquals("skip", r.getString("lastSkip"));
    }

    @Test
    public void askNotifRequestsPermissionAndResolvesInCallback() throws Exception {
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // With notifications disabled and POST_NOTIFICATIONS not granted, ask notif launches the
        // REQUEST_PERMISSIONS intent for that one permission.
        PluginCall call = call("ask", "{\"what\":\"notif\"}");
        assertNull(call.getResult()); // pending until the permission screen answers
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.intent.getAction());
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            request.intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"));
        // A cancelled answer with no intent still resolves the call;
        // RequestMultiplePermissions.parseResult returns an empty map for it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(call.getResult());
    }

    @Test
    public void askNotifOpensSettingsOnceGrantedAndNothingWhenEnabled() throws Exception {
        // With notifications enabled, ask notif resolves at once and opens no screen.
        assertNotNull(call("ask", "{\"what\":\"notif\"}").getResult());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Notifications disabled but the permission already granted leads to the app notification
        // settings for this package instead of a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNotNull(call("ask", "{\"what\":\"notif\"}").getResult());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void askOpensEachSettingsScreen() throws Exception {
        // Each what value maps to one settings action; an unknown value still resolves but starts
        // nothing.
        String[][] screens = {
            {"notifsettings", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
            {"exact", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
            {"appinfo", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
            {"battery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
        };
        for (String[] screen : screens) {
            assertNotNull(call("ask", "{\"what\":\"" + screen[0] + "\"}").getResult());
            // The screen key serves as the assertion message, so a failure names the entry that
            // broke.
            assertEquals(screen[0], screen[1], shadowOf(activity).getNextStartedActivity().getAction());
        }
        assertNotNull(call("ask", "{\"what\":\"other\"}").getResult());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void askBatteryFallsBackToTheListWhenTheRequestCannotOpen() throws Exception {
        // checkActivities makes startActivity throw for intents no activity resolves, so the
        // direct battery request cannot open and only the list action, given a ResolveInfo here,
        // can.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "BatteryList";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        assertNotNull(call("ask", "{\"what\":\"battery\"}").getResult());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void stopAndTestAdhanStopAndStartTheService() throws Exception {
        // testAdhan starts AdhanService with the given voice and an empty name; stopAdhan resolves
        // and stops that same service.
        call("testAdhan", "{\"voice\":\"medina\"}");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        assertEquals("medina", started.getStringExtra("voice"));
        assertEquals("", started.getStringExtra("name"));
        assertNotNull(call("stopAdhan", "{}").getResult());
        assertEquals(AdhanService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void testNotifyAndTestSalawatPostReminder3003() throws Exception {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // testNotify reports enabled, posted, the channel importance and an sdk of 35, and posts
        // 3003 on the azkar channel.
        JSObject r = call("testNotify", "{}").getResult();
        assertTrue(r.getBoolean("enabled"));
        assertTrue(r.getBoolean("posted"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, r.getInt("channelImportance"));
        assertEquals(35, r.getInt("sdk"));
        assertEquals(AlarmReceiver.CH_AZKAR, shadowOf(nm).getNotification(3003).getChannelId());
        call("testSalawat", "{}");
        // testSalawat reuses id 3003, replacing that notification with one on the salawat channel,
        // and starts the salawat sound.
        assertEquals(AlarmReceiver.CH_SALAWAT, shadowOf(nm).getNotification(3003).getChannelId());
        assertEquals("salawat", shadowOf(activity).getNextStartedService().getStringExtra("voice"));
    }

    @Test
    public void testScheduledArmsTestAlarmTenSecondsAhead() throws Exception {
        // testScheduled arms request code 1997 with kind test; the 9000 to 10000 ms window around
        // ten seconds allows for elapsed time.
        call("testScheduled", "{}");
        assertEquals("test", AlarmReceiverTest.alarmIntent(1997).getStringExtra("kind"));
        long in = AlarmReceiverTest.alarm(1997).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(in > 9000L && in <= 10000L);
    }

    @Test
    public void vibrateClampsTo25Through500() throws Exception {
        // The default vibrator records the last duration: a request of 1000 is cut to 500, and a
        // call with no ms ends at 25.
        Vibrator v = activity.getSystemService(android.os.VibratorManager.class).getDefaultVibrator();
        call("vibrate", "{\"ms\":1000}");
        assertEquals(500L, shadowOf(v).getMilliseconds());
        call("vibrate", "{}");
        assertEquals(25L, shadowOf(v).getMilliseconds());
    }
}
