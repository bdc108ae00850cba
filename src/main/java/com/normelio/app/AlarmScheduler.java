package com.normelio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public abstract class AlarmScheduler {

    static void cancelAlarm(Context ctx, int req) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancellation matches on request code and intent action. Extras don't count for the
        // match, so empty values are enough here.
        am.cancel(buildAlarmIntent(ctx, req, "", "", "", 0));
    }

    static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("azk", Context.MODE_PRIVATE);
    }

    static PendingIntent buildAlarmIntent(Context ctx, int req, String kind, String name, String sheikh, long t) {
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        // A distinct action keeps each request code's PendingIntent separate from the others.
        intent.setAction("com.normelio.ALARM." + req); // أكشن فريد لكل رقم طلب
        intent.putExtra("kind", kind);
        intent.putExtra("name", name);
        intent.putExtra("voice", sheikh);
        intent.putExtra("t", t);
        return PendingIntent.getBroadcast(ctx, req, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** يقرأ الأوقات المحفوظة ويجدول الصلاة القادمة + الصلاة على النبي الدوّارة + منبّهات اليوم والتقليب، ثم يحدّث الودجت. */
    static void rescheduleAll(Context ctx) {
        SharedPreferences p = getPrefs(ctx);
        int n = p.getInt("count", 0);
        // The count saved below is at most 1, so only request 2000 is ever cancelled here.
        for (int i = 0; i < n; i++) cancelAlarm(ctx, 2000 + i);   // نظّف المنبّهات الفردية السابقة
        cancelAlarm(ctx, 1996);                                  // ألغِ منبّه التقليب السابق
        long now = System.currentTimeMillis();
        String sheikh = p.getString("voice", "mecca");

        // الصلوات اليومية: منبّه واحد (2000) لأقرب وقت قادم فقط.
        boolean prayerSet = false;
        try {
            org.json.JSONArray arr = new org.json.JSONArray(p.getString("events", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                long t = o.getLong("t");
                // Only the first event in array order that is strictly in the future is scheduled.
                if (t > now) { setAlarm(ctx, 2000, t, o.getString("k"), o.optString("n"), sheikh); prayerSet = true; break; }
            }
        } catch (Exception ignored) {}
        // عدد المنبّهات المضبوطة لإلغائها لاحقاً
        p.edit().putInt("count", prayerSet ? 1 : 0).apply();

        // الصلاة على النبي: تكرار كل iv دقيقة
        int iv = p.getInt("sal", 0);
        // Values from 1 to 4 are raised to 5. Zero or a negative value turns the reminder off.
        if (iv > 0 && iv < 5) iv = 5; // حدّ أدنى 5 دقائق
        long last = p.getLong("salNext", 0);
        // A changed interval drops the stored time, so the new interval counts from now.
        if (p.getInt("salInt", -1) != iv) last = 0;
        long next;
        if (iv <= 0) {
            last = 0; cancelAlarm(ctx, 1999);
        } else if (last <= now) {
            // The long multiplier keeps the millisecond value from overflowing an int. For
            // example, iv = 5 gives 300000 ms.
            next = now + iv * 60000L;
            setAlarm(ctx, 1999, next, "salawat", "", sheikh);
            last = next; // يُحفظ الموعد المضبوط
        } else {
            // A still-future stored time is reused, so rescheduling doesn't push the reminder
            // later.
            setAlarm(ctx, 1999, last, "salawat", "", sheikh);
        }
        // وسم الصيغة يُحفظ مع الموعد: تبديل الصيغة يعيد الاحتساب من الآن (لا موعداً قديماً مكتسباً)
        p.edit().putLong("salNext", last).putInt("salInt", iv).apply();

        // منبّه يومي بعد منتصف الليل (00:00:10) لتقليب اليوم
        java.util.Calendar mid = java.util.Calendar.getInstance();
        // The day is advanced before the time is set, which gives tomorrow at 00:00:10 local time.
        mid.add(java.util.Calendar.DAY_OF_YEAR, 1);
        mid.set(java.util.Calendar.HOUR_OF_DAY, 0); mid.set(java.util.Calendar.MINUTE, 0);
        mid.set(java.util.Calendar.SECOND, 10); mid.set(java.util.Calendar.MILLISECOND, 0);
        setAlarm(ctx, 1998, mid.getTimeInMillis(), "dayflip", "", sheikh);

        // منبّه التقليب بعد 3 دقائق
        setAlarm(ctx, 1996, now + 3 * 60000L, "flip", "", sheikh);

        PrayerWidget.updateAll(ctx); // تحديث الودجت فوراً
    }

    static void setAlarm(Context ctx, int req, long t, String kind, String name, String sheikh) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = buildAlarmIntent(ctx, req, kind, name, sheikh, t);
        // الأولوية لـ setAlarmClock، وإلا المنبّه الدقيق، وإلا الأدنى
        try {
            // setAlarmClock throws SecurityException when exact alarms aren't permitted. The
            // fallbacks then try an exact idle alarm, then an inexact one.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, null), pi);
            return;
        } catch (SecurityException ignored) {}
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        } catch (SecurityException ignored) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        }
    }
}
