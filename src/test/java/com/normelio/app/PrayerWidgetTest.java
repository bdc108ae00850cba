/*
 * Renders PrayerWidget through the shadow AppWidgetManager. It checks the next-prayer header and
 * countdown, the six time rows, the hiding that depends on widget height, the flipper slide and
 * the error fallback. Prayer times come from the widget JSON array in AlarmScheduler's
 * preferences, where each entry has a time t in ms and a name n. @Before moves the default time
 * zone so that the current instant is local noon, which fixes the entries that count as today, and
 * @After restores the previous zone.
 */
package com.normelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget, in a time zone where the test runs at noon so that "today" is fixed. */
@RunWith(RobolectricTestRunner.class)
public class PrayerWidgetTest {
    private static final long HOUR = 3600000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AlarmScheduler.getPrefs(ctx);
    private final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
    private TimeZone saved;
    private long now;

    @Before
    public void atNoon() {
        saved = TimeZone.getDefault();
        now = System.currentTimeMillis();
        // The offset is noon minus the UTC time of day. For example, if now is 15:00 UTC, the
        // offset is 12h - 15h = -3h, so the local time is 12:00; an offset of at most 12 hours
        // fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % (24 * HOUR)), "Noon"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static String entry(long t, String name) {
        return "{\"t\":" + t + ",\"n\":\"" + name + "\"}";
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNextPrayerCountdownAndSixRows() {
        // At local noon, these entries fall at 16:00 the day before (Asr-1), 9:00 (Fajr), 13:00
        // (Dhuhr), 15:00 (Asr) and 12:00 the next day (Dhuhr+1).
        prefs.edit().putString("widget", "[" + entry(now - 20 * HOUR, "Asr-1") + "," + entry(now - 3 * HOUR, "Fajr") + ","
            + entry(now + HOUR, "Dhuhr") + "," + entry(now + 3 * HOUR, "Asr") + "," + entry(now + 24 * HOUR, "Dhuhr+1") + "]").apply();
        View v = shadowOf(mgr).getViewFor(shadowOf(mgr).createWidget(PrayerWidget.class, R.layout.widget_prayer));
        assertEquals("Dhuhr", text(v, R.id.wName));
        // Dhuhr is the next entry, one hour ahead, so the header shows 1:00 in Arabic-Indic digits
        // with a PM marker.
        assertEquals("١:٠٠ م", text(v, R.id.wTime));
        Chronometer chrono = v.findViewById(R.id.wChrono);
        assertEquals(View.VISIBLE, chrono.getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.wCountdown).getVisibility());
        assertTrue(chrono.isCountDown());
        long left = chrono.getBase() - SystemClock.elapsedRealtime();
        // The countdown base lies about one hour past elapsedRealtime, and up to a minute less is
        // allowed.
        assertTrue(left > HOUR - 60000L && left <= HOUR);
        // today's times in order, then completed from other days; the next one highlighted
        String[] names = {"Fajr", "Dhuhr", "Asr", "Asr-1", "Dhuhr+1", ""};
        String[] times = {"٩:٠٠", "١:٠٠", "٣:٠٠", "٤:٠٠", "١٢:٠٠", ""};
        int[] nIds = {R.id.wN0, R.id.wN1, R.id.wN2, R.id.wN3, R.id.wN4, R.id.wN5};
        int[] tIds = {R.id.wT0, R.id.wT1, R.id.wT2, R.id.wT3, R.id.wT4, R.id.wT5};
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], text(v, nIds[i]));
            assertEquals(times[i], text(v, tIds[i]));
            // Only row 1, Dhuhr as the next prayer, takes the highlight color; row 5 stays empty
            // because only five entries exist.
            assertEquals(i == 1 ? 0xFFD9B777 : 0xFFF1F1F1, ((TextView) v.findViewById(tIds[i])).getCurrentTextColor());
        }
    }

    @Test
    public void shortWidgetsHideTheMetaBlockThenTheFlipper() {
        int id = shadowOf(mgr).createWidget(PrayerWidget.class, R.layout.widget_prayer);
        View v = shadowOf(mgr).getViewFor(id);
        // With no widget data stored, the name field shows the Arabic prompt instead of a prayer.
        assertEquals("افتح التطبيق لمزامنة المواقيت", text(v, R.id.wName));
        Bundle size = new Bundle();
        // A max height of 150 hides the meta block but keeps the flipper visible; 100 hides the
        // flipper as well.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
        mgr.updateAppWidgetOptions(id, size);
        assertEquals(View.GONE, v.findViewById(R.id.wMeta).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.wFlip).getVisibility());
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
        mgr.updateAppWidgetOptions(id, size);
        assertEquals(View.GONE, v.findViewById(R.id.wFlip).getVisibility());
    }

    @Test
    public void flipperShowsSlideFromFlipIdxElseDayOfYear() {
        int id = shadowOf(mgr).createWidget(PrayerWidget.class, R.layout.widget_prayer);
        ViewFlipper flip = shadowOf(mgr).getViewFor(id).findViewById(R.id.wFlip);
        // Twenty-seven child views give the flipper slides to index, and the index is taken modulo
        // 27.
        for (int i = 0; i < 27; i++) flip.addView(new View(ctx)); // the slides
        PrayerWidget.updateAll(ctx);
        // With flipIdx unset, the slide is the day of year modulo 27; after that, flipIdx 30 gives
        // 30 % 27 = 3.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 27, flip.getDisplayedChild());
        prefs.edit().putInt("flipIdx", 30).apply();
        PrayerWidget.updateAll(ctx);
        assertEquals(3, flip.getDisplayedChild());
    }

    @Test
    public void fallbackShowsTheErrorWhenBuildingFails() {
        int id = shadowOf(mgr).createWidget(PrayerWidget.class, R.layout.widget_prayer);
        // getSharedPreferences throws an Error rather than an Exception, and the fallback must
        // still show the error's class name and message.
        Context failing = new ContextWrapper(ctx) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new OutOfMemoryError("prefs");
            }
        };
        new PrayerWidget().onUpdate(failing, mgr, new int[] {id});
        assertEquals("خطأ: OutOfMemoryError — prefs", text(shadowOf(mgr).getViewFor(id), R.id.fbText));
    }
}
