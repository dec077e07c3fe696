/*
 * Keeps per-URI download records in an LruCache whose capacity counts entries, since sizeOf is not
 * overridden. Readers such as isCached and getItem go through find, which tolerates a null key.
 * Setters go through entry, which creates a record on first use, so touching an unknown key adds
 * it and can evict the oldest record and delete its file. write and read persist the records as
 * tab-separated lines, and mergeFrom copies records across maps.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.net.Uri;
import android.os.Environment;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache's entries keyed by URI. Past its capacity the least recently used entry is
 * dropped, its file deleted and deleteListener told. The files live in the shared Music
 * directory. Every status change is told to statusListener.
 */
public class AudioCacheMap {
    /**
     * The first argument receives the evicted entry's key, as entryRemoved passes it. success is
     * true when the file was already gone or was deleted.
     */
    public interface CacheDeleteListener {
        void onDeleted(String fileName, String filePath, boolean success);
    }

    /**
     * A shared map of capacity one with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

    /**
     * setStatus copies this into a local before checking it, so the listener can be swapped or
     * cleared between the check and the call.
     */
    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final LruCache<String, CacheItem> entries;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        entries = new LruCache<String, CacheItem>(capacity) {
            @Override
            protected void entryRemoved(boolean evicted, String key, CacheItem oldValue, CacheItem newValue) {
                // Only evictions delete files; a replacing put or a remove reports evicted as
                // false and keeps the file. Entries with an empty file name have no file and are
                // skipped.
                if (evicted && oldValue.fileName.length() > 0) {
                    File file = new File(pathOf(oldValue.fileName));
                    // Example: an entry whose file was already removed reports success because
                    // exists() is false.
                    boolean success = !file.exists() || file.delete();
                    // Read at eviction time, so a listener assigned after construction also hears
                    // evictions.
                    CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) listener.onDeleted(key, file.getPath(), success);
                }
            }
        };
    }

    private CacheItem find(String key) {
        // LruCache.get throws NullPointerException for a null key; this guard turns that case into
        // a miss.
        return key != null ? entries.get(key) : null;
    }

    /**
     * Returns the key's entry, created when missing.
     */
    private CacheItem entry(String key) {
        // get also moves the key to most recently used, so every setter refreshes the key's place
        // in the eviction order.
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            // When the map is full, this put evicts the least recently used entry and deletes its
            // file through entryRemoved.
            entries.put(key, item);
        }
        return item;
    }

    public boolean hasEntry(String key) {
        return find(key) != null;
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // Unknown keys get a new blank item rather than null; changes made to it are not stored in
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public String getFileName(String key) {
        CacheItem item = find(key);
        // An empty string stands for no file; pathOf relies on this.
        return item != null ? item.fileName : "";
    }

    public void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * The directory plus the entry's file name; empty when the entry has no file name.
     */
    public String getFilePath(String key) {
        return pathOf(getFileName(key));
    }

    private String pathOf(String fileName) {
        // Example: the name song.mp3 gives the Music directory joined with song.mp3. An empty name
        // gives an empty path rather than the directory itself.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        // Recomputed on every call, so paths follow the current external storage location.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The URI's last path segment, with characters unsafe in a file name replaced, and a number
     * put before the extension while another entry uses the name.
     */
    public String createFileName(String uri) {
        // Example: a URI whose last segment is a b.mp3 becomes a_b.mp3. If two other keys already
        // use a_b.mp3 and a_b-1.mp3, the loop below returns a_b-2.mp3.
        String name = Uri.parse(uri).getLastPathSegment();
        // getLastPathSegment gives null for a URI with no path segment.
        if (name == null || name.length() == 0) name = "audio";
        // Every character other than letters, digits, underscore, dot and hyphen becomes an
        // underscore.
        name = name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as .mp3, whole as the base with
        // no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        // The URI's own entry is left out, so asking again for the same URI returns the name it
        // already has.
        Set<String> used = new HashSet<>();
        // snapshot copies the entries without changing their recency order.
        for (Map.Entry<String, CacheItem> e : entries.snapshot().entrySet()) {
            if (!e.getKey().equals(uri)) used.add(e.getValue().fileName);
        }
        String fileName = name;
        // Counts up from 1 until the numbered name is unused.
        for (int i = 1; used.contains(fileName); i++) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }

    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Creates the entry if needed and then notifies the listener on the calling thread.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Progress is stored before setStatus notifies, so a listener that reads the item sees the new
     * progress.
     */
    public void setStatus(String key, int progress, CacheItem.CacheStatus status) {
        entry(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Puts the other map's entries in this one; where both have a key, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are put in the other map's least-recently-used order, so its recency order
        // carries over on top of this map's. Each put can evict this map's oldest entries and
        // delete their files. The same CacheItem objects are put, so both maps then share them.
        for (Map.Entry<String, CacheItem> e : other.entries.snapshot().entrySet()) {
            entries.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Writes the entries, least recently used first, a line each: key, file name and downloaded
     * flag, separated by tabs.
     */
    public void write(OutputStream out) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        // progress and status are not written, so after read they start at 0 and READY.
        for (Map.Entry<String, CacheItem> e : entries.snapshot().entrySet()) {
            writer.write(e.getKey() + "\t" + e.getValue().fileName + "\t" + e.getValue().downloaded + "\n");
        }
        // Flushes but does not close; the caller owns and closes the stream.
        writer.flush();
    }

    /**
     * Reads entries in the form write gives them; an IOException for a line of another form.
     */
    public void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // The limit of -1 keeps trailing empty fields. Example: the line k, empty, false
            // splits into three fields, "k", "" and "false", and so counts as an entry.
            String[] fields = line.split("\t", -1);
            if (fields.length != 3) throw new IOException("Not a cache entry: " + line);
            // entry() lets a later line for the same key overwrite an earlier one. Lines are
            // applied in file order, so the last line ends up most recent. If the file has more
            // lines than the capacity, the earliest entries are evicted as the reading goes on,
            // and their files are deleted.
            CacheItem item = entry(fields[0]);
            item.fileName = fields[1];
            // Anything other than "true", ignoring case, reads as false.
            item.downloaded = Boolean.parseBoolean(fields[2]);
        }
    }
}
