/*
 * Records a completed download in a cache file. The registered map is preferred and changed in
 * place, so the in-memory copy and the file stay equal. Without one, the map is read from the
 * file, or started empty when the file is missing. The map is then rewritten in full. Like
 * AudioCacheSaver, the service goes to the foreground in onCreate before it handles intents.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: in the map registered
 * for EXTRA_AUDIO_CACHE_FILENAME, else the one read from that file, else a new one, EXTRA_KEY is
 * marked downloaded at EXTRA_PATH and the file is written. Sends SAVED, or ERROR when that fails,
 * with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The only action acted on; an intent with any other action is dropped without a broadcast.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.exampledev.berbezakastayelseoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.exampledev.berbezakastayelseoffline.donate.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        try {
            // A registered map is updated in place, so readers holding it see the new entry at
            // once.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // No delete listener, but evictions during read or the setters still delete the
                // evicted files.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // Only a missing file is tolerated here. Any other read failure goes to the outer
                // catch, and nothing is written.
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map starts it
                }
            }
            // Only the name part of the path is stored; pathOf later rebuilds the full path under
            // the Music directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // Written even for a registered map, so the file on disk reflects the change.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            }
            // Reached only when the write and close finished without an exception.
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies every extra of the request, so receivers get the key, path and file
        // name back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
