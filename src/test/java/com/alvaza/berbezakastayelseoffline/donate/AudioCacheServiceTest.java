/*
 * Drives AudioCacheService directly under Robolectric: it covers channel creation, the downloader
 * broadcast receiver, the binder's item methods, deleting cached files, least-recently-used
 * eviction that deletes files and reports failures, and the blocking of downloads and deletes
 * while offline. Local broadcasts are delivered on the main looper, so tests idle the looper or
 * await a Recorder before they assert. cachedEntry sets up a downloaded entry backed by a real
 * file, so the delete paths have something to remove.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import static com.alvaza.berbezakastayelseoffline.donate.ServiceHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private AudioCacheService service;

    @Before
    public void startService() {
        service = ServiceHost.startCacheService();
    }

    @After
    public void finish() {
        ServiceHost.finish();
    }

    /** A downloaded entry whose file exists in the cache directory. */
    private String cachedEntry(String key, String fileName) throws IOException {
        // The name goes straight into the map so that getFilePath can resolve it under the cache
        // directory.
        service.cache.setFileName(key, fileName);
        service.setDownloaded(key, true);
        File file = new File(service.getFilePath(key));
        // Creates the parent directories first, because the file cannot be created without them.
        file.getParentFile().mkdirs();
        // Accepts either a newly created file or one that already exists.
        assertTrue(file.createNewFile() || file.exists());
        return key;
    }

    @Test
    public void startMakesChannelAndListensToDownloader() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Starting the service registers the notification channel with the id audio_cache.
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        // The extra names the service's current file, so the DOWNLOADING update applies to the
        // service's own map.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, "http://localhost/start.mp3")
                        .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, service.currentFileName));
        // Idling the main looper delivers the local broadcast before the status is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getItem("http://localhost/start.mp3").status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void itemsThroughTheBinderActOnTheCurrentMap() {
        ServiceHost.Recorder recorder = new ServiceHost.Recorder(AudioCacheService.ACTION_STATUS_CHANGE);
        // The binder hands back the same service instance, so calls through it act on
        // service.cache.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
        assertSame(service, bound);
        String key = "http://localhost/binder.mp3";

        assertFalse(bound.hasEntry(key));
        bound.setStatus(key, CacheItem.CacheStatus.QUEUED);
        bound.setProgress(key, 10);
        // The three-argument setStatus sets progress and status together, so 40 overrides the
        // earlier 10.
        bound.setStatus(key, 40, CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(bound.hasEntry(key));
        assertFalse(bound.isCached(key));
        bound.setDownloaded(key, true);
        service.cache.setFileName(key, "binder.mp3");

        CacheItem item = bound.getItem(key);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        assertEquals(40, item.progress);
        assertTrue(bound.isCached(key));
        assertEquals("binder.mp3", bound.getFileName(key));
        assertEquals(new File(bound.cacheDirectory(), "binder.mp3").getPath(), bound.getFilePath(key));

        shadowOf(Looper.getMainLooper()).idle();
        // Only the two setStatus calls broadcast STATUS_CHANGE; setProgress and setDownloaded send
        // none, so the second broadcast is the DOWNLOADING one.
        assertEquals(2, recorder.received.size());
        assertEquals(key, recorder.received.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("DOWNLOADING", recorder.received.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws IOException {
        ServiceHost.Recorder recorder = new ServiceHost.Recorder(AudioCacheService.ACTION_DELETED);
        String key = cachedEntry("http://localhost/delete.mp3", "delete.mp3");
        String path = service.getFilePath(key);

        // The delete goes through a start command and reports ACTION_DELETED with the key and the
        // path the file had.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, key), 0, 2);
        recorder.await(AudioCacheService.ACTION_DELETED);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
        // Deleting resets the entry to READY and not downloaded; it does not remove the entry.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(key).status);
        assertEquals(key, recorder.received.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, recorder.received.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // the file is gone already: the entry is reset, and nothing is broadcast
        service.setDownloaded(key, true);
        service.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        // With the file already gone, delete still returns true and resets the entry but sends no
        // DELETED broadcast, as the final count of 1 shows.
        assertTrue(service.delete(key));
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(key).status);

        // an unknown key does nothing
        assertFalse(service.delete("http://localhost/unknown.mp3"));
        assertFalse(service.hasEntry("http://localhost/unknown.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.received.size());
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws IOException {
        ServiceHost.Recorder recorder = new ServiceHost.Recorder(AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR);
        String first = cachedEntry("http://localhost/first.mp3", "first.mp3");
        String firstPath = service.getFilePath(first);
        // a non-empty directory where the second file should be: its delete fails
        String second = "http://localhost/second.mp3";
        // second has an entry but a non-empty directory at its path, so deleting it fails and its
        // eviction reports ERROR.
        service.cache.setFileName(second, "second.mp3");
        File stuck = new File(service.getFilePath(second));
        assertTrue(new File(stuck, "inside").mkdirs());

        // Adding defaultCacheSize new keys pushes both older entries out, first before second
        // because first is the least recently used.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("http://localhost/" + i, CacheItem.CacheStatus.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.hasEntry(first));
        assertFalse(service.hasEntry(second));
        assertTrue(service.hasEntry("http://localhost/0"));
        assertFalse(new File(firstPath).exists());
        // Expects exactly one DELETED broadcast, for first, followed by one ERROR, for second,
        // carrying the unable_to_delete_file message with the directory's path.
        assertEquals(2, recorder.received.size());
        assertEquals(AudioCacheService.ACTION_DELETED, recorder.received.get(0).getAction());
        assertEquals(first, recorder.received.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(firstPath, recorder.received.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(AudioCacheService.ACTION_ERROR, recorder.received.get(1).getAction());
        assertEquals(second, recorder.received.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(app().getString(R.string.unable_to_delete_file, stuck.getPath()),
                recorder.received.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void offlineStartsNoDownloadOrDelete() throws IOException {
        ServiceHost.Recorder recorder = new ServiceHost.Recorder(AudioCacheService.ACTION_DELETED);
        String key = cachedEntry("http://localhost/offline.mp3", "offline.mp3");
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the service treat
        // itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // While offline, download and delete both return false, start no service, add no entry and
        // leave the file in place.
        assertFalse(service.download("http://localhost/new.mp3"));
        assertFalse(service.delete(key));
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(service.hasEntry("http://localhost/new.mp3"));
        assertTrue(new File(service.getFilePath(key)).exists());

        // Restoring the saved network and broadcasting again turns them back on: download starts
        // FileDownloader and delete removes the file.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.download("http://localhost/new.mp3"));
        assertEquals(FileDownloader.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(service.delete(key));
        recorder.await(AudioCacheService.ACTION_DELETED);
        assertFalse(new File(service.getFilePath(key)).exists());
    }
}
