/*
 * Exercises the cache service's file handling: saving the current map, loading a saved file into
 * it, failing on missing or malformed files, and a loader that merges an old file in and deletes
 * it. Each test starts the service through ServiceHost and records the SAVED, LOADED and ERROR
 * broadcasts with a Recorder, waiting on them before it checks the map or the files. Started
 * services are inspected through the Robolectric shadow of the application, so a test clears them
 * before a step to see only what that step started.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;

import static com.alvaza.berbezakastayelseoffline.donate.ServiceHost.app;
import static com.alvaza.berbezakastayelseoffline.donate.ServiceHost.readCacheFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private AudioCacheService service;
    private ServiceHost.Recorder recorder;

    @Before
    public void startService() {
        service = ServiceHost.startCacheService();
        // Listens only for these three actions, so status-change broadcasts do not crowd the
        // received list.
        recorder = new ServiceHost.Recorder(AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_ERROR);
    }

    @After
    public void finish() {
        ServiceHost.finish();
    }

    /**
     * Arguments come in pairs, key then file name, and every entry is marked downloaded, so
     * loading the file yields cached entries.
     */
    private static void writeCacheFile(String name, String... keysAndFileNames) throws IOException {
        // A capacity of 10 and no eviction listener are enough for the few entries written here.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (int i = 0; i < keysAndFileNames.length; i += 2) {
            map.setFileName(keysAndFileNames[i], keysAndFileNames[i + 1]);
            map.setDownloaded(keysAndFileNames[i], true);
        }
        // MODE_PRIVATE writes into the app's files directory, the same place getFileStreamPath
        // checks later.
        try (OutputStream out = app().openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void saveWritesTheCurrentCache() throws IOException, InterruptedException {
        // no file name and none current: nothing happens
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
        // With no current file the save starts no service, so the shadow's queue of started
        // services stays empty.
        assertNull(shadowOf(app()).getNextStartedService());

        service.setCurrent("save.cache", false);
        // Drops any service started by setCurrent, so the checks after the save see only what the
        // save started.
        shadowOf(app()).clearStartedServices();
        service.setStatus("http://localhost/1.mp3", CacheItem.CacheStatus.READY);
        service.setStatus("http://localhost/2.mp3", CacheItem.CacheStatus.QUEUED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 3);
        recorder.await(AudioCacheService.ACTION_SAVED);
        assertEquals("save.cache", recorder.first(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap saved = readCacheFile("save.cache");
        assertTrue(saved.hasEntry("http://localhost/1.mp3"));
        // Both the READY and the QUEUED entry are written, not only downloaded ones.
        assertTrue(saved.hasEntry("http://localhost/2.mp3"));

        // nothing changed since: nothing is written
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 4);
        // EXTRA_ONLY_IF_CHANGED with no change since the last save starts nothing.
        assertNull(shadowOf(app()).getNextStartedService());

        // a change made while a save runs is still unsaved when the save ends
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 5);
        // The short sleep lets the save begin before the next change, so the change lands while
        // the save is running.
        Thread.sleep(5);
        service.setStatus("http://localhost/3.mp3", CacheItem.CacheStatus.READY);
        // Clearing the earlier SAVED broadcast makes await wait for this save's own broadcast.
        recorder.received.clear();
        recorder.await(AudioCacheService.ACTION_SAVED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 6);
        // A started service here shows that the change made during the save left the map marked as
        // changed.
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void switchingToASavedFileLoadsItsEntries() throws IOException {
        writeCacheFile("load.cache", "http://localhost/saved.mp3", "saved.mp3");
        service.setCurrent("load.cache", false);
        // Set while the load is still running, to show that loading does not wipe entries added in
        // the meantime.
        service.setStatus("http://localhost/meanwhile.mp3", CacheItem.CacheStatus.QUEUED);
        recorder.await(AudioCacheService.ACTION_LOADED);
        assertTrue(service.isCached("http://localhost/saved.mp3"));
        // The loaded entries are merged into the current map rather than replacing it, so the
        // entry set during loading survives.
        assertTrue(service.hasEntry("http://localhost/meanwhile.mp3"));
        // The service's map is the same object that the static registry holds under the file name.
        assertSame(service.cache, AudioCacheService.getCache("load.cache"));

        // Rewriting the file with a different entry and reloading shows that a reload adds the new
        // entry and keeps the old one.
        writeCacheFile("load.cache", "http://localhost/later.mp3", "later.mp3");
        recorder.received.clear();
        // ACTION_LOAD_CACHE carries no file name here, so the reload acts on the current file.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 2);
        recorder.await(AudioCacheService.ACTION_LOADED);
        assertTrue(service.isCached("http://localhost/later.mp3"));
        assertTrue(service.isCached("http://localhost/saved.mp3"));
    }

    @Test
    public void missingOrUnreadableFileEndsInError() throws IOException {
        try (OutputStream out = app().openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            // A line with no tabs cannot be parsed as an entry, so reading this file fails.
            out.write("not a cache entry\n".getBytes());
        }
        // Runs the same checks for a file that does not exist and for one that fails to parse.
        for (String name : new String[] {"missing.cache", "bad.cache"}) {
            recorder.received.clear();
            service.setCurrent(name, false);
            // Captures the map that setCurrent installed before the load finished.
            AudioCacheMap placeholder = service.cache;
            recorder.await(AudioCacheService.ACTION_ERROR);
            // After the error the placeholder map stays registered under the name, and no LOADED
            // broadcast follows.
            assertSame(placeholder, AudioCacheService.getCache(name));
            assertFalse(recorder.actions().contains(AudioCacheService.ACTION_LOADED));
        }
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIn() throws IOException {
        // both.mp3 is in the old file and in the current map with different file names, to show
        // which side wins the merge.
        writeCacheFile("old.cache", "http://localhost/old.mp3", "old.mp3", "http://localhost/both.mp3", "both-old.mp3");
        service.setCurrent("current.cache", false);
        shadowOf(app()).clearStartedServices();
        service.cache.setFileName("http://localhost/both.mp3", "both-new.mp3");

        startMergeLoader("old.cache");
        recorder.await(AudioCacheService.ACTION_LOADED);
        assertTrue(service.isCached("http://localhost/old.mp3"));
        // The current map's file name for a shared key is kept over the old file's, unlike
        // AudioCacheMap.mergeFrom, where the incoming entry wins.
        assertEquals("both-new.mp3", service.getFileName("http://localhost/both.mp3"));
        assertSame(service.cache, AudioCacheService.getCache("current.cache"));
        // After the merge no map stays registered under the old file's name, and the old file is
        // flagged as not found.
        assertNull(AudioCacheService.getCache("old.cache"));
        assertTrue(notFound("old.cache"));
        // The file is deleted asynchronously, so the test polls until it is gone.
        ServiceHost.runUntil(() -> !app().getFileStreamPath("old.cache").exists());

        // a missing old file is only recorded as not found
        recorder.received.clear();
        startMergeLoader("gone.cache");
        ServiceHost.runUntil(() -> notFound("gone.cache"));
        // A missing old file only sets the not-found preference; no broadcast is recorded.
        assertTrue(recorder.received.isEmpty());
    }

    /**
     * Starts AudioCacheLoader on its own, with the merge-and-delete flag set for the given file
     * name.
     */
    private static void startMergeLoader(String name) {
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true)).create().startCommand(0, 1);
    }

    private static boolean notFound(String name) {
        // Reads the per-file flag that is kept in the AudioCacheService shared preferences.
        return app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + name, false);
    }
}
