package com.normelio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Dispatches alarm broadcasts by their "kind" extra. Every non-null kind is handled, then all
 * alarms are rearmed, so each delivery schedules the next one.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * A channel's sound and importance cannot be changed by the app once created, so changed
     * settings need a new id and the old ids are deleted below.
     */
    static final String CH_AZKAR = "azkar_reminders_v4";
    static final String CH_SALAWAT = "salawat_v4";

    static void createChannels(Context ctx) {
        // Channels exist only from API 26; older versions use the builder's priority and category.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Drop superseded channel ids
        nm.deleteNotificationChannel("azkar_reminders");
        nm.deleteNotificationChannel("azkar_reminders_v2");
        nm.deleteNotificationChannel("azkar_reminders_v3");
        nm.deleteNotificationChannel("salawat_v2");
        nm.deleteNotificationChannel("salawat_v2_quiet");
        nm.deleteNotificationChannel("salawat_v3");
        nm.deleteNotificationChannel("salawat_v3_quiet");
        boolean policy = nm.isNotificationPolicyAccessGranted();
        // With DND access, resubmit existing channels that cannot bypass DND with bypass on
        if (policy) {
            // A deleted channel comes back with its old settings, so the channel is updated in
            // place; the system takes bypass from an app with DND access unless the user changed it.
            android.app.NotificationChannel eAz = nm.getNotificationChannel(CH_AZKAR);
            if (eAz != null && !eAz.canBypassDnd()) { eAz.setBypassDnd(true); nm.createNotificationChannel(eAz); }
            android.app.NotificationChannel eSa = nm.getNotificationChannel(CH_SALAWAT);
            if (eSa != null && !eSa.canBypassDnd()) { eSa.setBypassDnd(true); nm.createNotificationChannel(eSa); }
        }
        // Created only when missing, so user changes to an existing channel are kept.
        if (nm.getNotificationChannel(CH_AZKAR) == null) {
            NotificationChannel c = new NotificationChannel(CH_AZKAR, "تذكيرات الأذكار", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("أذكار الصباح والمساء — الصوت يُشغَّل من التطبيق على قناة المنبهات");
            c.setSound(null, null); // the sound is played by the app, not by the channel
            c.enableVibration(true);
            if (policy) c.setBypassDnd(true);
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH_SALAWAT) == null) {
            NotificationChannel c = new NotificationChannel(CH_SALAWAT, "تذكير الصلاة على النبي", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("الصوت يُشغَّل من التطبيق على قناة المنبهات ليعمل في وضع الصامت");
            c.setSound(null, null);
            c.enableVibration(true);
            if (policy) c.setBypassDnd(true);
            nm.createNotificationChannel(c);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String kind = intent.getStringExtra("kind");
        // A missing kind is ignored completely: nothing is recorded and nothing is rearmed.
        if (kind == null) return;
        String voice = intent.getStringExtra("voice");
        if (voice == null) voice = "mecca";
        String name = intent.getStringExtra("name");
        // Record the last delivered alarm for the status check; widget flips are not recorded
        if (!kind.equals("flip")) {
            // Any unrecognised kind, like "test", is recorded with the scheduling-test label.
            String label = kind.equals("salawat") ? "تذكير الصلاة على النبي" :
                kind.equals("morning") ? "أذكار الصباح" :
                kind.equals("evening") ? "أذكار المساء" :
                kind.equals("adhan") ? "أذان " + (name != null ? name : "") :
                kind.equals("dayflip") ? "تحديث الويدجت اليومي" : "اختبار الجدولة";
            AlarmScheduler.getPrefs(ctx).edit().putLong("lastFire", System.currentTimeMillis())
                .putString("lastFireKind", label).apply();
        }
        if (kind.equals("adhan")) {
            Intent svc = new Intent(ctx, AdhanService.class);
            svc.putExtra("voice", voice);
            svc.putExtra("name", name);
            try { ContextCompat.startForegroundService(ctx, svc); }
            catch (Exception e) {
                // The service could not be started: post a notification instead
                postNotification(ctx, 3000, "حان الآن موعد أذان " + name, "اضغط لفتح التطبيق", CH_AZKAR);
            }
            // The widget is refreshed even when the service failed to start.
            PrayerWidget.updateAll(ctx);
        } else if (kind.equals("test")) {
            postNotification(ctx, 3005, "اختبار الجدولة", "وصل الإشعار بعد ١٠ ثوانٍ — مسار الجدولة والتنبيه سليم", CH_AZKAR);
        } else if (kind.equals("dayflip")) {
            PrayerWidget.updateAll(ctx);
        } else if (kind.equals("morning")) {
            // Ids 3000 to 3005 are distinct per kind, so reminders of different kinds do not
            // replace each other.
            postNotification(ctx, 3001, "أذكار الصباح", "حان وقت أذكار الصباح، اضغط للبدء", CH_AZKAR);
            startAdhanService(ctx, "beep", "أذكار الصباح");
        } else if (kind.equals("evening")) {
            postNotification(ctx, 3002, "أذكار المساء", "حان وقت أذكار المساء، اضغط للبدء", CH_AZKAR);
            startAdhanService(ctx, "beep", "أذكار المساء");
        } else if (kind.equals("flip")) {
            try {
                // Advance the widget only while the screen is on
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                // A missing PowerManager is treated as screen on.
                if (pm == null || pm.isInteractive()) {
                    // flipIdx starts at -1, so the first flip stores 0.
                    AlarmScheduler.getPrefs(ctx).edit().putInt("flipIdx",
                        AlarmScheduler.getPrefs(ctx).getInt("flipIdx", -1) + 1).apply();
                    PrayerWidget.updateAll(ctx);
                }
            } catch (Throwable ignored) {
            }
        } else if (kind.equals("salawat")) {
            postSalawatReminder(ctx);
        }
        // Rearm all alarms; a failure here must not crash the receiver
        try { AlarmScheduler.rescheduleAll(ctx); } catch (Throwable ignored) {}
    }

    /**
     * The notification is always posted; only the sound is skipped when it is off or the file is
     * absent.
     */
    static void postSalawatReminder(Context ctx) {
        android.content.SharedPreferences prefs = AlarmScheduler.getPrefs(ctx);
        boolean snd = prefs.getBoolean("salsnd", true);
        // getIdentifier returns 0 when no raw resource has that name.
        boolean hasFile = ctx.getResources().getIdentifier("salawat", "raw", ctx.getPackageName()) != 0;
        postNotification(ctx, 3003, "اللهم صلِّ وسلِّم وبارك على سيدنا محمد ﷺ", "", CH_SALAWAT);
        // Record why no sound was played, for the status check
        if (!snd) { prefs.edit().putString("lastSkip", "صوت الصلاة على النبي مغلق من إعدادات التطبيق").apply(); return; }
        if (!hasFile) { prefs.edit().putString("lastSkip", "ملف صوت الصلاة على النبي غير موجود في هذه النسخة").apply(); return; }
        startAdhanService(ctx, "salawat", "");
    }

    static void postAzkarReminder(Context ctx, int id, String title, String text) {
        postNotification(ctx, id, title, text, CH_AZKAR);
    }

    static void postNotification(Context ctx, int id, String title, String text, String channel) {
        // Called on every post, so posting works even if channels were never set up or were
        // deleted.
        createChannels(ctx); // make sure the channels exist before posting
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id doubles as the request code, so each notification keeps its own PendingIntent.
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setContentIntent(pi)
            // pre-26 has no channels and relies on priority and category
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER);
        // Empty or null text leaves the notification with a title only.
        if (text != null && text.length() > 0) b.setContentText(text);
        try {
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted — nothing to do
        }
    }

    /**
     * Unlike the adhan path, a failure here posts no fallback notification and is only recorded.
     */
    static void startAdhanService(Context ctx, String voice, String name) {
        Intent svc = new Intent(ctx, AdhanService.class);
        svc.putExtra("voice", voice);
        svc.putExtra("name", name);
        try { ContextCompat.startForegroundService(ctx, svc); }
        catch (Exception e) {
            // Record the failure for the status check
            AlarmScheduler.getPrefs(ctx).edit().putString("lastSkip",
                "النظام رفض بدء خدمة الصوت (" + e.getClass().getSimpleName() + ")").apply();
        }
    }
}
