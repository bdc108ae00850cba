/*
 * Plays an adhan, a salawat recording or a notification beep inside a foreground service. The
 * service shows a notification with an open action and a stop action. Each start command releases
 * any earlier player and then picks a title and a sound from the "voice" and "name" extras.
 * Playback ends when the sound completes, on a player error, or when the STOP action arrives. Each
 * failure stores a reason under "lastSkip" in AlarmScheduler's preferences, and a successful start
 * clears it.
 */
package com.normelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

public class AdhanService extends Service {
    /**
     * Holds at most one player at a time; releasePlayer disposes of it before a replacement is
     * made and when the service is destroyed.
     */
    MediaPlayer mediaPlayer;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Stopping the service leads to onDestroy, which releases the player.
     */
    private void onPlaybackComplete(MediaPlayer mp) { stopSelf(); }

    private boolean onPlaybackError(String voiceName, MediaPlayer mp, int what, int extra) {
        AlarmScheduler.getPrefs(this).edit()
            .putString("lastSkip", "خطأ أثناء تشغيل الصوت (" + voiceName + ")").apply();
        stopSelf();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    void releasePlayer() {
        try {
            if (mediaPlayer != null) mediaPlayer.release();
        } catch (Exception ignored) {}
        // The field is cleared even when release throws, so a broken player is never reused.
        mediaPlayer = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This action comes from the stop button's PendingIntent built below.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String voiceName = intent != null ? intent.getStringExtra("voice") : null;
        // With no intent or no extra, the voice defaults to "mecca" and the prayer name to an
        // empty string.
        if (voiceName == null) voiceName = "mecca";
        String prayerName = intent != null ? (intent.getStringExtra("name") != null ? intent.getStringExtra("name") : "") : "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel("azkar_adhan") == null) {
                NotificationChannel channel = new NotificationChannel(
                    "azkar_adhan", "الأذان", NotificationManager.IMPORTANCE_LOW);
                // The channel itself is silent, so the only sound heard is the MediaPlayer's. The
                // channel is created once and reused after that.
                channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }
        }

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request codes 1 and 2 keep the open and stop PendingIntents distinct from each
        // other.
        PendingIntent openPi = PendingIntent.getActivity(this, 1, openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, AdhanService.class);
        stopIntent.setAction("STOP");
        PendingIntent stopPi = PendingIntent.getService(this, 2, stopIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title;
        // For "beep" with no prayer name, the title is the generic reminder title. For "mecca"
        // with a name, the title is the adhan text followed by that name.
        if (voiceName.equals("salawat")) {
            title = "\u0627\u0644\u0644\u0647\u0645 \u0635\u0644\u0650\u0651 \u0648\u0633\u0644\u0650\u0651\u0645 \u0639\u0644\u0649 \u0646\u0628\u064a\u0646\u0627 \u0645\u062d\u0645\u062f \ufdfa";
        } else if (voiceName.equals("beep")) {
            if (prayerName.isEmpty()) {
                title = "تذكير الأذكار";
            } else {
                title = prayerName;
            }
        } else {
            if (prayerName.isEmpty()) {
                title = "الأذان";
            } else {
                title = "حان الآن موعد أذان " + prayerName;
            }
        }

        Notification notification = new NotificationCompat.Builder(this, "azkar_adhan")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText("اضغط لفتح التطبيق")
            .setOngoing(true)
            .setContentIntent(openPi)
            .addAction(0, "إيقاف", stopPi)
            .setCategory(Notification.CATEGORY_ALARM)
            .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // If startForeground throws, the service stops before any audio is prepared.
                startForeground(4001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(4001, notification);
            }
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A second start command replaces the current playback instead of overlapping it.
        releasePlayer();

        try {
            // create prepares the player, so the alarm usage is passed in to apply before prepare.
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(voiceName.equals("salawat") ? AudioAttributes.CONTENT_TYPE_SONIFICATION : AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            if (voiceName.equals("beep")) {
                Uri beepUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                mediaPlayer = MediaPlayer.create(this, beepUri, null, attrs, AudioManager.AUDIO_SESSION_ID_GENERATE);
            } else {
                String resName = voiceName.equals("salawat") ? "salawat" : "adhan_" + voiceName;
                // For example, voice "medina" looks up raw resource "adhan_medina", and
                // getIdentifier returns 0 when no such resource exists.
                int resId = getResources().getIdentifier(resName, "raw", getPackageName());
                // Fall back to the Mecca adhan when the requested voice is not bundled
                if (resId == 0) {
                    resId = getResources().getIdentifier("adhan_mecca", "raw", getPackageName());
                }
                mediaPlayer = MediaPlayer.create(this, resId, attrs, AudioManager.AUDIO_SESSION_ID_GENERATE);
            }

            // MediaPlayer.create returns null when it cannot prepare the source.
            if (mediaPlayer == null) {
                AlarmScheduler.getPrefs(this).edit()
                    .putString("lastSkip", "تعذر تجهيز مشغل الصوت على الجهاز").apply();
                stopSelf();
                return START_NOT_STICKY;
            }

            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(mp));
            // A copy is needed because voiceName is reassigned above, and the lambda can only
            // capture an effectively final variable.
            final String playedVoice = voiceName;
            mediaPlayer.setOnErrorListener((mp, what, extra) -> onPlaybackError(playedVoice, mp, what, extra));
            mediaPlayer.start();
            AlarmScheduler.getPrefs(this).edit().remove("lastSkip").apply();
        } catch (Exception e) {
            AlarmScheduler.getPrefs(this).edit()
                .putString("lastSkip", "فشل تشغيل الصوت (" + e.getClass().getSimpleName() + ")").apply();
            stopSelf();
        }
        // START_NOT_STICKY means the system does not restart the service if it is killed.
        return START_NOT_STICKY;
    }
}
