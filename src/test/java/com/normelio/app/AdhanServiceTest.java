/*
 * Drives AdhanService under Robolectric by starting it with a voice and a prayer name. It then
 * checks the foreground notification, which sound source the MediaPlayer was given, and that stop,
 * completion, a playback error and a failed prepare each stop the service. The outcome is read
 * from AlarmScheduler's preferences, where lastSkip is removed on a good start and holds a message
 * on failure. The @Before hook gives every source a 1000 ms length so that preparation succeeds
 * unless a test installs another provider.
 */
package com.normelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AlarmScheduler.getPrefs(ctx);

    @Before
    public void playableSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private ServiceController<AdhanService> start(String voice, String name) {
        Intent intent = new Intent(ctx, AdhanService.class).putExtra("voice", voice).putExtra("name", name);
        // buildService, create and startCommand(0, 1) run onCreate and a first onStartCommand with
        // start id 1, so each caller sees the service as it is after that first command.
        return Robolectric.buildService(AdhanService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void playsTheVoiceElseMeccaUnderAForegroundNotificationWithStop() {
        // A leftover lastSkip is planted first, so the final assertion shows that a successful
        // start removes it.
        prefs.edit().putString("lastSkip", "earlier").apply();
        AdhanService service = start("medina", "Dhuhr").get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(4001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("حان الآن موعد أذان Dhuhr", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("إيقاف", n.actions[0].title);
        assertEquals("STOP", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        // Starting with voice medina is expected to load R.raw.adhan_mecca as the player's
        // resource.
        assertEquals(R.raw.adhan_mecca, shadowOf(service.mediaPlayer).getSourceResId());
        assertTrue(service.mediaPlayer.isPlaying());
        assertFalse(prefs.contains("lastSkip"));
    }

    @Test
    public void salawatAndBeepPlayTheirSoundsOnTheAlarmStream() {
        assertEquals(R.raw.salawat, shadowOf(start("salawat", "").get().mediaPlayer).getSourceResId());
        // The usage only takes effect when it is set before the source is prepared.
        ShadowMediaPlayer[] made = new ShadowMediaPlayer[1];
        AudioAttributes[] atSource = new AudioAttributes[1];
        // The create listener keeps the shadow of the next player that is built, and the provider
        // below reads from it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The provider runs when the source is set up, so this snapshot holds the attributes
            // as they were at that moment rather than after playback started.
            atSource[0] = made[0].getAudioAttributes();
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        AdhanService beep = start("beep", "").get();
        assertEquals(AudioAttributes.USAGE_ALARM, atSource[0].getUsage());
        // The beep voice plays the default notification URI rather than a raw resource.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shadowOf(beep.mediaPlayer).getSourceUri());
        assertEquals("تذكير الأذكار", shadowOf(beep).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopCompletionAndErrorsStopTheService() {
        ServiceController<AdhanService> stopped = start("mecca", "");
        // A second command on the same service, with action STOP and start id 2, must make it stop
        // itself.
        stopped.withIntent(new Intent(ctx, AdhanService.class).setAction("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
        AdhanService completed = start("mecca", "").get();
        shadowOf(completed.mediaPlayer).invokeCompletionListener();
        assertTrue(shadowOf(completed).isStoppedBySelf());
        AdhanService failed = start("mecca", "").get();
        // Error what=1, extra=0 must stop the service and store a message in lastSkip that ends
        // with the voice in parentheses.
        shadowOf(failed.mediaPlayer).invokeErrorListener(1, 0);
        assertTrue(shadowOf(failed).isStoppedBySelf());
        assertEquals("خطأ أثناء تشغيل الصوت (mecca)", prefs.getString("lastSkip", ""));
        // onDestroy is called directly here and must leave the mediaPlayer field null.
        failed.onDestroy();
        assertNull(failed.mediaPlayer);
    }

    @Test
    public void aSoundThatCannotBePreparedIsRecorded() {
        // With no media info for any source the player cannot be set up, so the service must stop
        // itself and record the failure message in lastSkip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        AdhanService service = start("mecca", "").get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("تعذر تجهيز مشغل الصوت على الجهاز", prefs.getString("lastSkip", ""));
    }
}
