/*
 * Loads one saved cache file per queued intent on the IntentService worker thread. The private
 * file is parsed by AudioCacheMap.read into a fresh map sized by
 * AudioCacheService.defaultCacheSize, and the finished map is registered under the same file name.
 * A local broadcast then reports the outcome, so callers wait for it rather than for a return
 * value.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file EXTRA_FILENAME into a new map, registers it with AudioCacheService
 * and sends LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 * EXTRA_MERGE_AND_DELETE rides on from the start intent to the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix of the reply action; LOADED, FILE_NOT_FOUND or ERROR is appended, so receivers filter
     * on the full string.
     */
    private static final String BROADCAST = "com.exampledev.berbezakastayelseoffline.donate.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // FileNotFoundException is caught before IOException because it is a subclass; this is how
        // a missing file is told apart from a read failure. The stream is closed on every path.
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(in);
            // Reached only after read returns without throwing, so a file that fails midway never
            // registers a half-filled map.
            AudioCacheService.putCache(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent on every path, failures included. The file name lets a receiver match the reply to
        // its request, and the merge flag comes back false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
