/*
 * Checks AudioCacheMap without the service: least-recently-used eviction with its delete callback,
 * merging another map together with unique file-name creation, and a round trip of writing and
 * reading through byte streams, including a malformed line.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void evictsTheLeastRecentlyUsedEntry() {
        final List<String> deleted = new ArrayList<>();
        // With a capacity of 2 the third insert evicts one entry, and the listener records the
        // evicted key.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key));
        map.setFileName("a", "a.mp3");
        map.setFileName("b", "b.mp3");
        // Reading a touches it, so b becomes the least recently used entry and is the one evicted
        // when c arrives.
        map.getItem("a");
        map.setFileName("c", "c.mp3");

        assertTrue(map.hasEntry("a"));
        assertFalse(map.hasEntry("b"));
        assertEquals(List.of("b"), deleted);
    }

    @Test
    public void mergedEntriesWinAndNewNamesStayUnique() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("http://localhost/x/song.mp3", "mine.mp3");
        map.setFileName("http://localhost/only-mine.mp3", "only-mine.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFileName("http://localhost/x/song.mp3", "song.mp3");
        other.setDownloaded("http://localhost/x/song.mp3", true);

        // Entries from other replace entries here with the same key, and keys found only here are
        // kept.
        map.mergeFrom(other);
        assertEquals("song.mp3", map.getFileName("http://localhost/x/song.mp3"));
        assertTrue(map.isCached("http://localhost/x/song.mp3"));
        assertTrue(map.hasEntry("http://localhost/only-mine.mp3"));

        // A key that is already mapped gets its existing name back; another URL with the same last
        // segment gets a suffix: song.mp3 is taken, so y/song.mp3 becomes song-1.mp3.
        assertEquals("song.mp3", map.createFileName("http://localhost/x/song.mp3"));
        assertEquals("song-1.mp3", map.createFileName("http://localhost/y/song.mp3"));
    }

    @Test
    public void cacheFileRoundTripAndBadLine() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query string shows that keys containing ? and = survive the round trip.
        map.setFileName("http://localhost/a.mp3?x=1", "a.mp3");
        map.setDownloaded("http://localhost/a.mp3?x=1", true);
        // A QUEUED entry with no download is written and read back as an entry that is present but
        // not cached.
        map.setStatus("http://localhost/b.mp3", CacheItem.CacheStatus.QUEUED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(read.isCached("http://localhost/a.mp3?x=1"));
        assertEquals("a.mp3", read.getFileName("http://localhost/a.mp3?x=1"));
        assertTrue(read.hasEntry("http://localhost/b.mp3"));
        assertFalse(read.isCached("http://localhost/b.mp3"));

        try {
            // Each line needs tab-separated fields, so a line without tabs makes read throw
            // IOException.
            read.read(new ByteArrayInputStream("no tabs here\n".getBytes()));
            throw new AssertionError("read a bad line");
        } catch (IOException expected) {
        }
    }
}
