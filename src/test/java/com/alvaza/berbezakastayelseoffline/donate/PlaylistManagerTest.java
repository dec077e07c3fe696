/*
 * Drives PlaylistManager's expand, save, load and cancel actions through onStartCommand and checks
 * the broadcasts it sends, the current playlist, the saved files and the persisted status. Each
 * test starts from a new service and a current playlist that has header fields but no tracks.
 * Expanding fills its tracks from four string-array resources, saving writes it to the app's
 * private files, and loading reads it back. Results come as local broadcasts collected by a
 * Recorder, and failures carry a PlaylistStatus name in the STATUS extra of the ERROR or
 * NOT_LOADED broadcast.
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

import java.io.OutputStream;
import java.util.Arrays;

import static com.alvaza.berbezakastayelseoffline.donate.PlaylistManager.*;
import static com.alvaza.berbezakastayelseoffline.donate.ServiceHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share the prefix the class reports, while extras use their own fixed
     * prefix.
     */
    private static final String PREFIX = getActionPrefix();
    private static final String EXTRA = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private PlaylistManager manager;
    private ServiceHost.Recorder recorder;
    private int startId;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        recorder = new ServiceHost.Recorder(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("album-1", "music/album-1");
        expander.title = "Title";
        expander.thumbnail = "cover.png";
        expander.artist = "Artist";
        expander.album = "Album";
        String[] none = new String[0];
        // Empty arrays give a playlist with no tracks, which expanding must fill.
        setCurrentPlaylist(expander.setArrays(none, none, none, none).build());
    }

    @After
    public void finish() {
        ServiceHost.finish();
    }

    private void start(Intent intent) {
        // Start ids keep increasing across calls within a test, as they would when delivered by
        // Android.
        manager.onStartCommand(intent, 0, ++startId);
    }

    private static Intent intent(String action) {
        // The explicit component makes the intent name PlaylistManager, as a started-service
        // intent would.
        return new Intent(PREFIX + "action." + action, null, app(), PlaylistManager.class);
    }

    private static Intent expandIntent(int titlesResId) {
        // Only the titles array varies, so a test can pass one whose length differs from the files
        // array.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void expandAndSave(String filename) {
        start(expandIntent(R.array.playlist_titles).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", filename));
        recorder.await(SAVED);
    }

    private String awaitErrorStatus() {
        recorder.await(ERROR);
        return recorder.first(ERROR).getStringExtra(EXTRA + "STATUS");
    }

    private static void assertExpanded(Playlist playlist) {
        // Expanding keeps the header fields and makes one track per file. The last track's four
        // fields come from the last element of each array, so arrays of equal length are lined up
        // index by index.
        String[] files = app().getResources().getStringArray(R.array.playlist_files);
        assertEquals("album-1", playlist.playlistId);
        assertEquals("music/album-1", playlist.folder);
        assertEquals(Arrays.asList("Title", "cover.png", "Artist", "Album"),
                Arrays.asList(playlist.title, playlist.thumbnail, playlist.artist, playlist.album));
        assertEquals(files.length, playlist.tracks.size());
        Playlist.Track last = playlist.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.file);
        assertEquals(app().getResources().getStringArray(R.array.playlist_titles)[files.length - 1], last.title);
        assertEquals(app().getResources().getStringArray(R.array.playlist_descriptions)[files.length - 1], last.description);
        assertEquals(app().getResources().getStringArray(R.array.playlist_track_types)[files.length - 1], last.type);
    }

    @Test
    public void expandBuildsTracksAndSaves() {
        expandAndSave("expanded.playlist");
        // Expanding and saving each broadcast once, in that order.
        assertEquals(Arrays.asList(EXPANDED, SAVED), recorder.actions());
        assertEquals("album-1", recorder.first(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertExpanded(getCurrentPlaylist());
        assertTrue(app().getFileStreamPath("expanded.playlist").exists());
        // The persisted status is SAVED, and the saving flag is cleared once the save is done.
        assertEquals(PlaylistStatus.SAVED, readStatus(app()));
        assertFalse(isSaving(app()));
    }

    @Test
    public void expandFailsOnUnequalArraysOrNoPlaylist() {
        // four email address types against two files
        start(expandIntent(android.R.array.emailAddressTypes));
        // The failed expand leaves the current playlist as it was, still without tracks.
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), awaitErrorStatus());
        assertTrue(getCurrentPlaylist().tracks.isEmpty());

        recorder.received.clear();
        // With no current playlist there is nothing to expand into, even when the arrays have
        // equal length.
        setCurrentPlaylist(null);
        start(expandIntent(R.array.playlist_titles));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), awaitErrorStatus());
        // The expanding flag is cleared after an error too.
        assertFalse(isExpanding(app()));
    }

    @Test
    public void saveNeedsANameAndAPlaylist() {
        // A name plus a current playlist is enough to save.
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"));
        recorder.await(SAVED);
        assertTrue(app().getFileStreamPath("saved.playlist").exists());

        for (String filename : new String[] {"", "unsaved.playlist"}) {
            // The first pass keeps the playlist and fails on the empty name, while the second
            // clears the playlist and fails despite a valid name.
            if (filename.length() > 0) setCurrentPlaylist(null);
            recorder.received.clear();
            start(intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
            assertEquals(PlaylistStatus.ERROR_SAVING.name(), awaitErrorStatus());
        }
        // Neither failed save wrote a file.
        assertFalse(app().getFileStreamPath("unsaved.playlist").exists());
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception {
        expandAndSave("load.playlist");
        setCurrentPlaylist(null);
        start(createLoadIntent(app(), "load.playlist"));
        recorder.await(LOADED);
        assertEquals("album-1", recorder.first(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertExpanded(getCurrentPlaylist());
        // A load that succeeds records FRESH as the status.
        assertEquals(PlaylistStatus.FRESH, readStatus(app()));

        recorder.received.clear();
        start(createLoadIntent(app(), "none.playlist"));
        recorder.await(NOT_LOADED);
        assertEquals(PlaylistStatus.NOT_FOUND.name(), recorder.first(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        // A file whose content is not a saved playlist makes the load fail with ERROR_LOADING
        // rather than NOT_FOUND.
        try (OutputStream out = app().openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
            out.write("saved=yesterday\n".getBytes());
        }
        recorder.received.clear();
        start(createLoadIntent(app(), "bad.playlist"));
        recorder.await(NOT_LOADED);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), recorder.first(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        // Sleeping 20 ms makes the file saved earlier older than the 10 ms maximum age, so the
        // load reports STALE.
        Thread.sleep(20);
        recorder.received.clear();
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "load.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        recorder.await(NOT_LOADED);
        assertEquals(PlaylistStatus.STALE.name(), recorder.first(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsARunningLoadOrExpand() {
        expandAndSave("cancel.playlist");
        recorder.received.clear();
        start(createLoadIntent(app(), "cancel.playlist"));
        // The cancel is sent before await runs the main looper, so the load never gets to
        // broadcast LOADED.
        start(intent("CANCEL"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), awaitErrorStatus());
        assertFalse(recorder.actions().contains(LOADED));
        // The cancellation is also persisted as the status that readStatus returns.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app()));

        // A new service instance runs the expand part, while start ids continue from the same
        // counter.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        recorder.received.clear();
        start(expandIntent(R.array.playlist_titles));
        // As with the load, the cancel arrives before the looper runs, so EXPANDED is never sent.
        start(intent("CANCEL"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), awaitErrorStatus());
        assertFalse(recorder.actions().contains(EXPANDED));
    }
}
