/*
 * Gives the web layer a Capacitor plugin named "Azkar" for saving reminder settings, opening
 * system settings screens, reading delivery status and firing test notifications, sounds and
 * vibrations. schedule writes settings into the preferences from AlarmScheduler.getPrefs and then
 * has AlarmScheduler.rescheduleAll rearm alarms from them. status reads those preferences back,
 * including the lastFire, lastFireKind and lastSkip keys that AlarmReceiver writes. Sound goes
 * through AdhanService as a foreground service, and notifications go through AlarmReceiver's
 * static helpers.
 */
package com.normelio.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "Azkar",
    permissions = @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
)
public class AzkarPlugin extends Plugin {

    // Runs after the POST_NOTIFICATIONS request finishes and resolves without passing on the
    // result, so the caller has to call status to learn whether notifications are now enabled.
    @PermissionCallback
    private void notifCb(PluginCall call) { call.resolve(); }

    // Any failure to open the settings screen is swallowed, so callers get no signal that nothing
    // was shown.
    private void openNotifSettings() {
        try {
            android.content.Context ctx = getContext();
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void ask(PluginCall call) {
        android.content.Context ctx = getContext();
        // A missing or unknown "what" matches no branch, and the call simply resolves.
        String what = call.getString("what", "");
        try {
            if (what.equals("notif")) {
                // Already enabled: nothing to ask for
                if (androidx.core.app.NotificationManagerCompat.from(ctx).areNotificationsEnabled()) { call.resolve(); return; }
                // Android 13+: request the runtime permission first
                if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
                    // Returns without resolving, because the framework later resolves this call
                    // through notifCb.
                    requestPermissionForAlias("notifications", call, "notifCb");
                    return;
                }
                // Otherwise open the app's notification settings
                openNotifSettings();
            } else if (what.equals("notifsettings")) {
                openNotifSettings();
            } else if (what.equals("exact") && Build.VERSION.SDK_INT >= 31) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } else if (what.equals("appinfo")) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } else if (what.equals("battery")) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(intent); }
                catch (Exception e) {
                    // If the per-app exemption request cannot be started, this opens the general
                    // battery optimization list instead; if that also throws, the outer catch
                    // swallows it.
                    Intent all = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    all.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(all);
                }
            }
        } catch (Exception ignored) {}
        // Resolves even when startActivity threw, so success here does not mean a screen opened.
        call.resolve();
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        android.content.Context ctx = getContext();
        int sal = call.getInt("salawat", 0);
        if (sal > 0 && sal < 5) sal = 5; // values from 1 to 4 are raised to 5
        // Settings are stored before rescheduling because apply() updates the in-memory
        // preferences at once, which lets rescheduleAll read the new values right away.
        AlarmScheduler.getPrefs(ctx).edit()
            .putString("events", call.getString("events", "[]"))
            .putString("widget", call.getString("widget", "[]"))
            .putString("voice", call.getString("voice", "mecca"))
            .putInt("sal", sal)
            .putBoolean("salsnd", Boolean.TRUE.equals(call.getBoolean("salSound", true)))
            .apply();
        AlarmScheduler.rescheduleAll(ctx);
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        android.content.Context ctx = getContext();
        JSObject r = new JSObject();
        r.put("notif", androidx.core.app.NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(android.content.Context.ALARM_SERVICE);
        // Below API 31 exact alarms need no special grant, so this reports true.
        r.put("exact", Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms());
        PowerManager pm = (PowerManager) ctx.getSystemService(android.content.Context.POWER_SERVICE);
        r.put("battery", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        r.put("lastFire", AlarmScheduler.getPrefs(ctx).getLong("lastFire", 0));
        r.put("lastFireKind", AlarmScheduler.getPrefs(ctx).getString("lastFireKind", ""));
        r.put("salNext", AlarmScheduler.getPrefs(ctx).getLong("salNext", 0));
        // lastSkip holds the last recorded reason a reminder sound was not played, or is empty if
        // none was recorded.
        r.put("lastSkip", AlarmScheduler.getPrefs(ctx).getString("lastSkip", ""));
        call.resolve(r);
    }

    @PluginMethod
    public void stopAdhan(PluginCall call) {
        getContext().stopService(new Intent(getContext(), AdhanService.class));
        call.resolve();
    }

    @PluginMethod
    public void testAdhan(PluginCall call) {
        Intent svc = new Intent(getContext(), AdhanService.class);
        svc.putExtra("voice", call.getString("voice", "mecca"));
        svc.putExtra("name", "");
        // A refused service start is ignored, and the call resolves either way.
        try { ContextCompat.startForegroundService(getContext(), svc); }
        catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void testNotify(PluginCall call) {
        JSObject r = new JSObject();
        // Always resolve with a result object, also on failure
        try {
            android.content.Context ctx = getContext();
            boolean en = androidx.core.app.NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            r.put("enabled", en);
            AlarmReceiver.createChannels(ctx);
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // Must stay equal to AlarmReceiver.CH_AZKAR; a missing channel reports -1, and
                // below API 26 the key is left out.
                NotificationChannel ch = nm.getNotificationChannel("azkar_reminders_v4");
                r.put("channelImportance", ch == null ? -1 : ch.getImportance());
            }
            r.put("sdk", Build.VERSION.SDK_INT);
            // Uses id 3003, the same id as the salawat reminder, so it replaces a salawat
            // notification that is still showing.
            AlarmReceiver.postAzkarReminder(ctx, 3003, "اللهم صلِّ وسلِّم على نبينا محمد ﷺ", "إشعار تجريبي");
            // Mirrors the enabled flag read above, because postNotification returns nothing and
            // swallows SecurityException.
            r.put("posted", en);
        } catch (Throwable t) {
            r.put("error", String.valueOf(t));
        }
        call.resolve(r);
    }

    @PluginMethod
    public void testSalawat(PluginCall call) {
        // Same path as a scheduled salawat reminder
        AlarmReceiver.postSalawatReminder(getContext());
        call.resolve();
    }

    @PluginMethod
    public void testScheduled(PluginCall call) {
        android.content.Context ctx = getContext();
        String voice = AlarmScheduler.getPrefs(ctx).getString("voice", "mecca");
        // Sets an alarm of kind "test" 10000 ms from now; AlarmReceiver records it as the last
        // fire and posts the scheduling test notification.
        AlarmScheduler.setAlarm(ctx, 1997, System.currentTimeMillis() + 10000L,
            "test", "", voice);
        call.resolve();
    }

    // One-shot vibration; duration from the caller, clamped to 25–500 ms
    @PluginMethod
    public void vibrate(PluginCall call) {
        try {
            int ms = call.getInt("ms", 20);
            // Example: the default 20 becomes 25, and 1000 becomes 500.
            ms = Math.max(25, Math.min(500, ms));

            android.os.Vibrator v;
            if (Build.VERSION.SDK_INT >= 31) {
                // From API 31 the vibrator comes from VibratorManager; below API 26 the plain
                // millisecond overload is used.
                v = ((android.os.VibratorManager) getContext().getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
            } else {
                v = (android.os.Vibrator) getContext().getSystemService(android.content.Context.VIBRATOR_SERVICE);
            }
            if (v != null && v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    v.vibrate(android.os.VibrationEffect.createOneShot(ms, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(ms);
                }
            }
        } catch (Exception ignored) {}
        call.resolve();
    }
}
