/*
 * Streams an HTTP response body into a ".part" file beside the target and renames it into place
 * only when the body has been fully read. Any IOException, whether from the connection, a rejected
 * status or MIME type, the copy or the rename, ends in deleting the part file and an ERROR
 * broadcast. Optional extras set the Accept header and list MIME types to refuse. Every broadcast
 * copies the request's extras so receivers can tell which download it concerns.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED or ERROR as local broadcasts that carry the extras it was started with. The body is
 * written beside the destination first, so a refused or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of the reply actions; the status name is appended.
     */
    private static final String BROADCAST = "com.exampledev.berbezakastayelseoffline.donate.FileDownloader.broadcast.";
    /**
     * Prefix of this service's own optional extras and of the progress extras it adds.
     */
    private static final String EXTRA = "com.exampledev.berbezakastayelseoffline.donate.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Example: a target of song.mp3 is first written to song.mp3.part.
        File part = new File(toPath + ".part");
        // Sent before connecting, so listeners learn that the request started even when the
        // connection then fails.
        send(result(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // When the request has no such extra, null is passed as the header value.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division accepts the whole 2xx range. Example: 206 / 100 is 2 and passes,
            // while 404 / 100 is 4 and throws.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            // Parameters after ';' are dropped: "audio/mpeg; charset=x" becomes "audio/mpeg". A
            // missing Content-Type becomes "" and is refused only if the list contains "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }

            // -1 when the server sends no length; it goes out unchanged in TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0, lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    // At most one progress broadcast per 250 ms. The first chunk always reports,
                    // because lastProgressTime starts at 0. The final byte count may go unreported
                    // before DOWNLOADED.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        send(result(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // A failed rename is handled like any other I/O error, so the part file is then
            // deleted.
            if (!part.renameTo(new File(toPath))) throw new IOException("Unable to write " + toPath);
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Also runs for HTTP and MIME rejections, when no part file exists yet; delete then
            // just returns false.
            part.delete();
            send(result(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            // Runs on success and failure, releasing the connection after each request.
            if (connection != null) connection.disconnect();
        }
    }

    private static Intent result(Intent request, String name) {
        // Copies the request's extras into each broadcast, so receivers get back the URI and path
        // they asked for.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
