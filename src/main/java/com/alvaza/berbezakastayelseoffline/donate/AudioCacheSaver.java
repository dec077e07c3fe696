/*
 * Writes a registered cache map to private storage in the background. onCreate puts the service in
 * the foreground first; then each queued intent looks up the map by file name, writes it with
 * AudioCacheMap.write, and broadcasts the result. foregroundNotification is package-visible so
 * AudioCacheUpdater can show the same notification.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService holds for EXTRA_FILENAME to the app's private file of that
 * name, then sends SAVED or ERROR. Started with startForegroundService, so it goes to the
 * foreground first.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix of the reply action; SAVED or ERROR is appended.
     */
    private static final String BROADCAST = "com.exampledev.berbezakastayelseoffline.donate.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled. A service started with startForegroundService must
        // call startForeground promptly or the system stops it.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    /**
     * The notification that a service writing a cache file shows while it is in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // On Android 8 and later the notification shows only if "audio_cache" names an existing
        // notification channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR stays the result both when no map is registered and when the write throws.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces whatever the file held before.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the file name goes back; the request's other extras are not copied.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}
