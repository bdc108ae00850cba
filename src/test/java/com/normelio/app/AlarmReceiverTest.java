/*
 * Exercises AlarmReceiver and AlarmScheduler as the system would. Alarms are armed from stored
 * preferences, then either fired through the shadow AlarmManager or sent as PendingIntents, and
 * the main looper is idled so that the broadcast runs before any assertion. The static alarm and
 * alarmIntent helpers find a scheduled alarm by its PendingIntent request code, and
 * AzkarPluginTest reuses them. Across these tests, 2000 carries the stored event, 1999 salawat,
 * 1998 dayflip and 1996 flip. Results are read from preferences (lastFire, lastFireKind, lastSkip,
 * flipIdx), from posted notifications by id, from started services and from notification channels.
 */
package com.normelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Alarms as AlarmManager delivers them, the rearm after boot, and the notification channels. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AlarmScheduler.getPrefs(ctx);
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Returns the first scheduled alarm whose PendingIntent has the given request code, or null
     * when none is armed; alarmIntent and the trigger-time checks dereference the result, so they
     * assume the alarm exists.
     */
    static ScheduledAlarm alarm(int req) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == req) return a;
        }
        return null;
    }

    static Intent alarmIntent(int req) {
        // getSavedIntent gives the Intent wrapped in the PendingIntent, which is where the kind,
        // name and voice extras are read.
        return shadowOf(alarm(req).operation).getSavedIntent();
    }

    private void deliver(String kind, String name) throws Exception {
        // Builds the alarm PendingIntent with request code 1, the given kind and name, voice mecca
        // and a trailing 0. send() only queues the broadcast, which runs when the main looper is
        // idled.
        AlarmScheduler.buildAlarmIntent(ctx, 1, kind, name, "mecca", 0).send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(int id) {
        return shadowOf(nm).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void bootRearmsFromStoredSettings() {
        // One hour ahead keeps the event in the future; an event at t=1 does not end up at 2000 in
        // scheduleStoresSettingsAndArmsAlarms.
        long t = System.currentTimeMillis() + 3600000L;
        // Events are stored as a JSON array of objects with t (trigger ms), k (kind) and n (name);
        // sal 10 is expected to arm the salawat alarm at 1999 as well.
        prefs.edit().putString("events", "[{\"t\":" + t + ",\"k\":\"morning\",\"n\":\"\"}]").putInt("sal", 10).apply();
        // The boot broadcast is limited to this app's package, and idling the main looper delivers
        // it before the alarms are read.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("morning", alarmIntent(2000).getStringExtra("kind"));
        // After the reboot the alarm is rearmed at exactly the stored time, not a recomputed one.
        assertEquals(t, alarm(2000).getTriggerAtMs());
        assertEquals("salawat", alarmIntent(1999).getStringExtra("kind"));
        assertEquals("dayflip", alarmIntent(1998).getStringExtra("kind"));
        assertEquals("flip", alarmIntent(1996).getStringExtra("kind"));
    }

    @Test
    public void adhanAlarmRecordsFireStartsServiceAndRearms() {
        long t = System.currentTimeMillis() + 3600000L;
        prefs.edit().putString("events", "[{\"t\":" + t + ",\"k\":\"adhan\",\"n\":\"Dhuhr\"}]").putString("voice", "medina").apply();
        AlarmScheduler.rescheduleAll(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // fireAlarm delivers alarm 2000's PendingIntent; afterward 2000 must again be armed at the
        // same t, because that event is still in the future.
        shadowOf(am).fireAlarm(alarm(2000));
        shadowOf(Looper.getMainLooper()).idle();
        // lastFireKind holds an Arabic label followed by the prayer name, and lastFire holds a
        // positive timestamp.
        assertEquals("أذان Dhuhr", prefs.getString("lastFireKind", ""));
        assertTrue(prefs.getLong("lastFire", 0) > 0);
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
        assertEquals("medina", svc.getStringExtra("voice"));
        assertEquals("Dhuhr", svc.getStringExtra("name"));
        assertEquals(t, alarm(2000).getTriggerAtMs());
    }

    @Test
    public void adhanPostsNotificationWhenServiceStartIsRefused() {
        // This wrapper throws IllegalStateException from startForegroundService, so onReceive must
        // instead post notification 3000 with the adhan title for Asr.
        Context refusing = new ContextWrapper(ctx) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed");
            }
        };
        Intent intent = new Intent().putExtra("kind", "adhan").putExtra("name", "Asr");
        new AlarmReceiver().onReceive(refusing, intent);
        assertEquals("حان الآن موعد أذان Asr", title(3000));
    }

    @Test
    public void morningAndEveningPostReminderAndBeep() throws Exception {
        // Morning posts notification 3001 and starts the service with voice beep, passing the
        // reminder title as the name; evening does the same with 3002.
        deliver("morning", "");
        assertEquals("أذكار الصباح", title(3001));
        Intent beep = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("beep", beep.getStringExtra("voice"));
        assertEquals("أذكار الصباح", beep.getStringExtra("name"));
        deliver("evening", "");
        assertEquals("أذكار المساء", title(3002));
        assertEquals("أذكار المساء", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("name"));
    }

    @Test
    public void salawatPlaysSoundOrRecordsSkip() throws Exception {
        deliver("salawat", "");
        assertEquals(AlarmReceiver.CH_SALAWAT, shadowOf(nm).getNotification(3003).getChannelId());
        assertEquals("salawat", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("voice"));
        // With salsnd false, the notification is still posted on the salawat channel, but no
        // service is started and lastSkip records the reason.
        prefs.edit().putBoolean("salsnd", false).apply();
        // cancelAll removes 3003, so the next check can only pass on a notification posted by the
        // second delivery.
        nm.cancelAll();
        deliver("salawat", "");
        assertEquals(AlarmReceiver.CH_SALAWAT, shadowOf(nm).getNotification(3003).getChannelId());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("صوت الصلاة على النبي مغلق من إعدادات التطبيق", prefs.getString("lastSkip", ""));
    }

    @Test
    public void testAlarmPostsNotification3005() throws Exception {
        deliver("test", "");
        // The test kind posts notification 3005 and records the same title in lastFireKind.
        assertEquals("اختبار الجدولة", title(3005));
        assertEquals("اختبار الجدولة", prefs.getString("lastFireKind", ""));
    }

    @Test
    public void dayFlipRefreshesWidget() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // A widget must exist for dayflip to redraw; its name field then shows Maghrib, the stored
        // entry one hour ahead.
        int id = shadowOf(mgr).createWidget(PrayerWidget.class, R.layout.widget_prayer);
        prefs.edit().putString("widget", "[{\"t\":" + (System.currentTimeMillis() + 3600000L) + ",\"n\":\"Maghrib\"}]").apply();
        deliver("dayflip", "");
        assertEquals("Maghrib", ((TextView) shadowOf(mgr).getViewFor(id).findViewById(R.id.wName)).getText().toString());
    }

    @Test
    public void flipAdvancesOnlyWhileScreenOn() throws Exception {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // While the screen is off, a flip leaves flipIdx unset (default -1); once interactive, one
        // flip moves it from -1 to 0 and the flip alarm is armed again at 1996.
        shadowOf(pm).setIsInteractive(false);
        deliver("flip", "");
        assertEquals(-1, prefs.getInt("flipIdx", -1));
        shadowOf(pm).setIsInteractive(true);
        deliver("flip", "");
        assertEquals(0, prefs.getInt("flipIdx", -1));
        assertEquals("", prefs.getString("lastFireKind", "")); // flips are not recorded
        assertEquals("flip", alarmIntent(1996).getStringExtra("kind"));
    }

    @Test
    public void missingKindIsIgnored() {
        // An intent with no kind extra must record no fire and arm nothing, so the dayflip alarm
        // at 1998 stays absent.
        new AlarmReceiver().onReceive(ctx, new Intent());
        assertEquals(0, prefs.getLong("lastFire", 0));
        assertNull(alarm(1998));
    }

    @Test
    public void channelsReplaceOldIdsBypassDndWhenAllowedAndKeepUserChanges() {
        AlarmReceiver.createChannels(ctx); // made before DND access, so without bypass
        assertFalse(nm.getNotificationChannel(AlarmReceiver.CH_AZKAR).canBypassDnd());
        // Once DND policy access is granted, the next createChannels must delete the old
        // salawat_v3 id and give both current channels DND bypass at high importance.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.createNotificationChannel(new NotificationChannel("salawat_v3", "old", NotificationManager.IMPORTANCE_HIGH));
        AlarmReceiver.createChannels(ctx);
        assertNull(nm.getNotificationChannel("salawat_v3"));
        NotificationChannel azkar = nm.getNotificationChannel(AlarmReceiver.CH_AZKAR);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, azkar.getImportance());
        assertTrue(azkar.canBypassDnd());
        assertTrue(nm.getNotificationChannel(AlarmReceiver.CH_SALAWAT).canBypassDnd());
        azkar.setImportance(NotificationManager.IMPORTANCE_LOW); // as the user lowers it
        // A third createChannels must keep the importance that was lowered on the existing channel
        // rather than reset it to high.
        AlarmReceiver.createChannels(ctx);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(AlarmReceiver.CH_AZKAR).getImportance());
    }
}
