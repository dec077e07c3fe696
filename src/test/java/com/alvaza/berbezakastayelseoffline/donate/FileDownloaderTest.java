/*
 * Exercises the download path of AudioCacheService against a local HTTP server. The service is
 * asked to download and starts a FileDownloader, whose broadcasts the Recorder collects, and the
 * tests check the cached file, the cache entries and the foreground state. setUp starts a server
 * and a cache service for each test and tearDown stops both, so every test sees an empty recorder
 * and a fresh service. Waiting goes through ServiceHost, which runs the main looper and starts
 * each service that was asked for.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static com.alvaza.berbezakastayelseoffline.donate.ServiceHost.app;
import static com.alvaza.berbezakastayelseoffline.donate.ServiceHost.readCacheFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * This is the body for every non-HTML path, and its 50000 bytes are what the progress
     * notification must report as its maximum.
     */
    private static final byte[] SONG = new byte[50000];

    static {
        Arrays.fill(SONG, (byte) 7);
    }

    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private ServiceHost.Recorder recorder;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get an HTML body and content type, and everything else gets
            // the audio bytes. A path starting with /missing is answered 404 either way, with the
            // body length sent as Content-Length.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The cache service's first start uses start id 1, so the tests' own onStartCommand calls
        // begin at 2.
        service = ServiceHost.startCacheService();
        // The Recorder registers when it is constructed, so it sees only broadcasts sent after
        // this point.
        recorder = new ServiceHost.Recorder(AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_ERROR);
    }

    @After
    public void tearDown() {
        server.stop(0);
        ServiceHost.finish();
    }

    private Intent downloadIntent(String uri) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private int count(String action) {
        int n = 0;
        // Counting is needed where await would return at once because an earlier broadcast of the
        // same action is still recorded.
        for (String received : recorder.actions()) if (received.equals(action)) n++;
        return n;
    }

    private static byte[] read(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadFillsTheCacheAndAutoplays() throws IOException {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // A one-element array lets the anonymous receiver store the notification it sees.
        final Notification[] progress = new Notification[1];
        IntentFilter progressFilter = new IntentFilter("com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the download notification as it stands at the moment progress is reported.
        ServiceHost.register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            }
        }, progressFilter);
        String uri = base + "/song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(downloadIntent(uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 2);
        recorder.await(AudioCacheService.ACTION_DOWNLOADED);

        // Exactly these two broadcasts arrive, in this order, with no ALREADY_IN_CACHE and no
        // ERROR.
        assertEquals(Arrays.asList(AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED), recorder.actions());
        assertNotNull(progress[0]);
        assertEquals(SONG.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Intent downloaded = recorder.first(AudioCacheService.ACTION_DOWNLOADED);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(service.getFilePath(uri), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(SONG, read(service.getFilePath(uri)));
        assertTrue(service.isCached(uri));
        // The autoplay PendingIntent is sent as an ordinary broadcast, not a local one, so it
        // shows up in the application's broadcast list.
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsKeptUnlessOverwritten() throws IOException {
        String uri = base + "/again.mp3";
        service.onStartCommand(downloadIntent(uri), 0, 2);
        recorder.await(AudioCacheService.ACTION_DOWNLOADED);
        String path = service.getFilePath(uri);
        // Replacing the cached bytes shows whether the next request downloads again or keeps the
        // file.
        Files.write(new File(path).toPath(), "old".getBytes());

        // With start id 3 the uri is already cached, so the service answers from the cache without
        // starting another download service.
        service.onStartCommand(downloadIntent(uri), 0, 3);
        recorder.await(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        assertNull(shadowOf(app()).getNextStartedService());
        assertArrayEquals("old".getBytes(), read(path));

        service.onStartCommand(downloadIntent(uri).putExtra(AudioCacheService.EXTRA_OVERWRITE, true), 0, 4);
        // await would return at once on the first DOWNLOADED still recorded, so this waits for a
        // second one.
        ServiceHost.runUntil(() -> count(AudioCacheService.ACTION_DOWNLOADED) == 2);
        assertEquals(path, service.getFilePath(uri));
        assertArrayEquals(SONG, read(path));
        // the answer from the cache left no download counted: the last one ends the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedResponsesEndInErrorAndLeaveNoFile() {
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            // Clearing for each uri makes await and first see only this uri's error.
            recorder.received.clear();
            service.onStartCommand(downloadIntent(uri), 0, 2);
            recorder.await(AudioCacheService.ACTION_ERROR);

            Intent error = recorder.first(AudioCacheService.ACTION_ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            // Neither the final file nor the .part file remains after a refused response.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String uri = base + "/elsewhere.mp3";
        // The download is requested while first.cache is the current cache file.
        service.setCurrent("first.cache", false);
        shadowOf(app()).clearStartedServices();
        service.onStartCommand(downloadIntent(uri), 0, 2);
        // The download intent is taken off the queue rather than handed on, so it can run after
        // the current cache file has been switched.
        Intent download = shadowOf(app()).getNextStartedService();
        service.setCurrent("second.cache", false);
        // Clearing the queue leaves only the manually built FileDownloader to run the download.
        shadowOf(app()).clearStartedServices();

        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        recorder.await(AudioCacheService.ACTION_DOWNLOADED);

        AudioCacheMap recorded = readCacheFile("first.cache");
        assertTrue(recorded.isCached(uri));
        assertEquals(recorder.first(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH),
                recorded.getFilePath(uri));
        // The entry went to the cache file that was current when the download was asked for, not
        // the one current when it finished, and the service's own map has no entry.
        assertFalse(service.hasEntry(uri));
        // One round of the looper and of started services lets any late second DOWNLOADED
        // broadcast be counted.
        ServiceHost.runUntil(() -> true);
        assertEquals(1, count(AudioCacheService.ACTION_DOWNLOADED));
    }
}
