/*
 * Builds the home-screen widget's RemoteViews from a JSON list of timed entries stored under
 * "widget" in the preferences from AlarmScheduler.getPrefs, then pushes them through
 * AppWidgetManager. The system callbacks onUpdate and onAppWidgetOptionsChanged, and the static
 * updateAll that AlarmScheduler.rescheduleAll calls, all lead into updateWidgets. updateWidgets
 * makes one launch PendingIntent and runs buildViews per widget id, falling back to a layout that
 * shows the exception's class and message if building fails. buildViews picks the next entry for
 * the headline and countdown, fills six rows, and hides sections by the widget's maximum height.
 */
package com.normelio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

/**
 * ودجت "أوقات الصلاة" في الشاشة الرئيسية مع عدّاد تنازلي حي.
 * كل عمل الواجهة هنا مُغلَّف داخل try/catch ليبقى الودجت مرئياً حتى عند خطأ.
 */
public class PrayerWidget extends AppWidgetProvider {

    /**
     * Adds 1584 to each char from '0' to '9' and copies every other char unchanged, so in "4:05"
     * only 4, 0 and 5 shift and the colon stays.
     */
    static String toArabicDigits(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append((c >= '0' && c <= '9') ? (char) (c + 1584) : c);
        return sb.toString();
    }

    static RemoteViews buildViews(Context ctx, AppWidgetManager mgr, int id, PendingIntent pi) {
        String nextName = "افتح التطبيق لمزامنة المواقيت";
        long nextT = 0; String nextTime = ""; String countdown = "";
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        java.util.ArrayList<Long> times = new java.util.ArrayList<>();
        // A parse failure here (bad JSON, missing "t" or "n") keeps whatever was set before it:
        // the sync prompt as name, nextT 0, and any rows already collected.
        try {
            org.json.JSONArray arr = new org.json.JSONArray(AlarmScheduler.getPrefs(ctx).getString("widget", "[]"));
            long now = System.currentTimeMillis();
            // Two times count as the same day when their year and day-of-year strings match, in
            // the device's default time zone.
            java.text.SimpleDateFormat dayFmt = new java.text.SimpleDateFormat("yyyy-DDD", java.util.Locale.US);
            java.text.SimpleDateFormat timeFmt = new java.text.SimpleDateFormat("h:mm", java.util.Locale.US);
            java.text.SimpleDateFormat ampmFmt = new java.text.SimpleDateFormat("a", java.util.Locale.US);
            String today = dayFmt.format(new java.util.Date(now));
            // التايمر يعدّ لأقرب وقت صلاة لم يحن (مع سماح دقيقة)
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                long t = o.getLong("t");
                // The first entry in array order that is later than one minute ago wins, not the
                // smallest time; an entry 30 s past still qualifies and its countdown clamps to 0.
                if (nextT == 0 && t > now - 60000) {
                    nextT = t;
                    nextName = o.getString("n");
                    String td = timeFmt.format(new java.util.Date(t));
                    // The US-locale marker decides the suffix: text starting with "A" gives ص,
                    // anything else م.
                    String ap = ampmFmt.format(new java.util.Date(t)).startsWith("A") ? " ص" : " م";
                    nextTime = toArabicDigits(td) + ap;
                    // Integer division floors: 125 minutes 59 s ahead gives mins 125, shown as
                    // 2:05 before the digits are shifted.
                    long mins = Math.max(0, (t - now) / 60000);
                    countdown = "بعد " + toArabicDigits((mins / 60) + ":" + String.format(java.util.Locale.US, "%02d", (mins % 60)));
                }
                // مواقيت اليوم فقط (وإن مضى بعضها)
                if (today.equals(dayFmt.format(new java.util.Date(t)))) {
                    names.add(o.getString("n")); times.add(t);
                }
            }
            // قائمة ناقصة → كمّل من الأيام الأخرى حتى 6
            for (int i = 0; i < arr.length() && names.size() < 6; i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                long t = o.getLong("t");
                if (today.equals(dayFmt.format(new java.util.Date(t)))) continue;
                names.add(o.getString("n")); times.add(t);
            }
        } catch (Exception ignored) {}

        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);
        // إخفاء الأقسام حسب أقصى ارتفاع للودجت
        int maxH = 250;
        try {
            android.os.Bundle ob = mgr.getAppWidgetOptions(id);
            if (ob != null) maxH = ob.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
        } catch (Throwable ignored) {}
        // With no options the height defaults to 250, so both wMeta (needs 170) and wFlip (needs
        // 110) are shown.
        views.setViewVisibility(R.id.wMeta, maxH >= 170 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.wFlip, maxH >= 110 ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.wName, nextName);
        views.setTextViewText(R.id.wTime, nextTime);
        // Android 7.0+: عدّاد حي يدقّ تلقائياً (Chronometer نظامي)
        boolean liveCounter = nextT > 0 && Build.VERSION.SDK_INT >= 24;
        // From API 24 the chronometer ticks by itself; below that a fixed countdown text is shown,
        // and with no next entry both stay hidden.
        views.setViewVisibility(R.id.wChrono, liveCounter ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.wCountdown, (!liveCounter && nextT != 0) ? View.VISIBLE : View.GONE);
        if (liveCounter) {
            // The chronometer base is on the elapsedRealtime clock, so the wall-clock gap to nextT
            // is added to the current elapsed time.
            views.setChronometer(R.id.wChrono,
                    android.os.SystemClock.elapsedRealtime() + (nextT - System.currentTimeMillis()), null, true);
            views.setChronometerCountDown(R.id.wChrono, true);
        } else {
            views.setTextViewText(R.id.wCountdown, countdown);
        }
        // صفوف المواقيت (حتى 6)، مع إبراز الوقت القادم
        int[] rowIds = { R.id.wRow0, R.id.wRow1, R.id.wRow2, R.id.wRow3, R.id.wRow4, R.id.wRow5 };
        int[] nIds = { R.id.wN0, R.id.wN1, R.id.wN2, R.id.wN3, R.id.wN4, R.id.wN5 };
        int[] tIds = { R.id.wT0, R.id.wT1, R.id.wT2, R.id.wT3, R.id.wT4, R.id.wT5 };
        java.text.SimpleDateFormat tf = new java.text.SimpleDateFormat("h:mm", java.util.Locale.US);
        int cols = Math.min(6, names.size());
        for (int i = 0; i < 6; i++) {
            // A row is highlighted only when its time equals nextT exactly; rows past cols get
            // empty text and the normal colours.
            boolean active = nextT > 0 && i < cols && times.get(i) == nextT;
            views.setTextViewText(nIds[i], i < cols ? names.get(i) : "");
            views.setTextViewText(tIds[i], i < cols ? toArabicDigits(tf.format(new java.util.Date(times.get(i)))) : "");
            views.setTextColor(tIds[i], active ? 0xFFD9B777 : 0xFFF1F1F1);
            views.setTextColor(nIds[i], active ? 0xFFD9B777 : 0xFF9A9A9F);
            views.setInt(rowIds[i], "setBackgroundResource", active ? R.drawable.widget_row : R.drawable.widget_div);
        }
        // شريحة الـ ViewFlipper: من flipIdx المحفوظ، وإلا من رقم اليوم في السنة
        try {
            android.content.SharedPreferences pp = AlarmScheduler.getPrefs(ctx);
            int fi = pp.getInt("flipIdx", -1);
            // Without a stored flipIdx the day of the year picks the child, e.g. day 30 gives 30 %
            // 27 = 3, so it changes once a day.
            if (fi < 0) fi = Integer.parseInt(new java.text.SimpleDateFormat("D", java.util.Locale.US).format(new java.util.Date()));
            views.setInt(R.id.wFlip, "setDisplayedChild", fi % 27);
        } catch (Throwable ignored) {}
        views.setOnClickPendingIntent(R.id.wRoot, pi);
        return views;
    }

    static void updateAll(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidget.class));
            if (ids.length > 0) updateWidgets(ctx, mgr, ids);
        } catch (Throwable ignored) {}
    }

    static void updateWidgets(Context ctx, AppWidgetManager mgr, int[] ids) {
        Intent launch = new Intent(ctx, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every widget, each
        // opening MainActivity.
        PendingIntent pi = PendingIntent.getActivity(ctx, 7, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int id : ids) {
            RemoteViews views;
            try {
                views = buildViews(ctx, mgr, id, pi);
            } catch (Throwable e) {
                // شبكة أمان: ودجت بنصّ سبب الخطأ بدل شاشة فارغة
                views = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer_fallback);
                try {
                    views.setTextViewText(R.id.fbText, "خطأ: " + e.getClass().getSimpleName()
                            + (e.getMessage() != null ? " — " + e.getMessage() : ""));
                    views.setOnClickPendingIntent(R.id.fbRoot, pi);
                } catch (Throwable ignored) {}
            }
            // Each id is updated on its own so one failing update doesn't stop the rest.
            try { mgr.updateAppWidget(id, views); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, android.os.Bundle newOptions) {
        // Resizing changes the maximum height, so only this widget is rebuilt to recompute which
        // sections show.
        try { updateWidgets(ctx, mgr, new int[]{ id }); } catch (Throwable ignored) {}
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        try { updateWidgets(ctx, mgr, ids); } catch (Throwable ignored) {} // شبكة أمان: لا crash أبداً
    }
}
