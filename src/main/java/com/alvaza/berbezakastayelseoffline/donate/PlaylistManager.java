/*
 * Coordinates playlist work for other components. LOAD reads a file through PlaylistLoader,
 * rejects it when it is older than the allowed age, and makes it currentPlaylist. EXPAND rebuilds
 * currentPlaylist from four string-array resources through PlaylistExpander and can save the
 * result. SAVE writes currentPlaylist to a file. CANCEL is acted on from the main thread by
 * setting flags and helper states that the worker checks, and every outcome is reported by a
 * broadcast whose EXTRA_STATUS repeats the stored status.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports each
 * result as a local broadcast. Every status change is also stored in shared preferences, so
 * readStatus can see it without a handle to this service.
 */
public class PlaylistManager extends IntentService {
  /**
   * Name of the preferences file that holds the single "STATUS" key.
   */
  private static final String PREFERENCES_NAME = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager";

  /**
   * Request actions; getActionPrefix matches these and the broadcast actions.
   */
  private static final String ACTION_LOAD = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this process get them.
   */
  private static final String ACTION_PLAYLIST_LOADED = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.broadcast.ERROR";

  /**
   * Keys used in both requests and broadcasts.
   */
  private static final String EXTRA_FILENAME = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.berbezakastayelseoffline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Set in onCreate, before any intent is handled.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * volatile because onStartCommand sets it on the main thread while the worker thread reads it.
   */
  private volatile boolean cancelled;
  /**
   * Written on the worker thread and read in onDestroy and the broadcasts, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by every load and every save; onStartCommand and onDestroy act on whichever loader is
   * current.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Replaced by each EXPAND that gets resources.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static so the playlist outlives this service instance; LOAD and EXPAND replace it and EXPAND
   * and SAVE read it.
   */
  private static Playlist currentPlaylist;

  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * Lets another component supply the playlist that EXPAND and SAVE use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Needed by every broadcast, all of which are sent after onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During SAVING, playlistLoader holds the playlist being written (see savePlaylist), so it
    // must not be marked cancelled.
    if(status != PlaylistStatus.SAVING) {
      if(playlistLoader != null && (
          playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING ||
          playlistLoader.state == Playlist.PlaylistLoader.LoadState.READING)) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }

    // Only a PREPARING or EXPANDING expander is cancelled; a finished one keeps EXPANDED or
    // FAILED.
    if(playlistExpander != null && (
        playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING ||
        playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PREPARING)) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here because onStartCommand runs on the main thread at once, while
    // onHandleIntent would queue it behind the running load or expand.
    if(intent != null) {
      // Checked before the base class queues the intent, so this runs while the worker may still
      // be busy.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        // Nothing resets this flag, so later LOAD and EXPAND intents handled by this same instance
        // also report cancelled.
        cancelled = true;

        // Marking the live loader makes load() return at its next track check.
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // Stops the service; onDestroy then runs its own cancellation checks.
        stopSelf();
      }
    }

    // The CANCEL intent is still queued here and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Stored before the extras are checked, so readStatus reports LOADING during validation as
        // well.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // A missing filename arrives as null; broadcastError leaves the filename extra out in that
        // case.
        if(filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // loadPlaylist has already stored its status, and may already have told AudioService,
        // before the cancel check below.
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Any cancellation source wins over the load result, even if a playlist was read.
        if(
          cancelled ||
            playlistLoader != null && playlistLoader.isCancelled() ||
            playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // EXTRA_STATUS carries what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING. It stays
        // LOADING if the loader failed or was cancelled without throwing.
        if(playlist == null) {
          Intent bIntent = new Intent();

          bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          bIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // status.name() is read here, after loadPlaylist set it.
          bIntent.putExtra(EXTRA_STATUS, status.name());
          bIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(bIntent);
          return;
        }

        Intent bIntent = new Intent();

        bIntent.setAction(ACTION_PLAYLIST_LOADED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before broadcasting so receivers can call getCurrentPlaylist right away.
        currentPlaylist = playlist;

        bIntent.putExtra(EXTRA_FILENAME, filename);
        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcastManager.sendBroadcast(bIntent);
      }
      else if (ACTION_EXPAND.equals(action)) {
        Playlist expandedPlaylist = null;

        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local, so the whole expansion works on one playlist even if
        // currentPlaylist changes meanwhile.
        Playlist playlist = currentPlaylist;

        if(playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        final String playlistId = playlist.playlistId;
        // All four array ids are required; getStringArray throws Resources.NotFoundException for
        // the default of 0.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID , 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist then broadcasts ERROR_SAVING.
        final boolean savePlaylistAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Checked before the arrays are read, so a cancel already received skips the resource
        // loading.
        if(cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.playlistId);
          return;
        }
        else {
          final Resources resources = getResources();
          // When resources is null, expandedPlaylist stays null and the ERROR_EXPANDING branch
          // below runs.
          if(resources != null) {
            // Assigned before the arrays are loaded, so a CANCEL arriving now can reach this
            // expander.
            playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);

            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            // The expander only receives the id and folder, so the metadata is copied over to
            // keep it in the expanded playlist.
            playlistExpander.title = playlist.title;
            playlistExpander.thumbnail = playlist.thumbnail;
            playlistExpander.artist = playlist.artist;
            playlistExpander.album = playlist.album;
            // build returns null on mismatched array lengths or on cancel; the cancel case is told
            // apart just below.
            expandedPlaylist = playlistExpander.setArrays(files, titles, descriptions, trackTypes).build();
          }
        }

        // A cancel that arrives while build() runs takes priority over its result.
        if(playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if(expandedPlaylist != null) {
          // EXPANDED is stored before the broadcast, so readStatus inside a receiver already
          // reports it.
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService is notified with the pre-expansion playlist, before currentPlaylist
          // switches to the expanded one.
          AudioService.onPlaylistExpanded(playlist);

          Intent bIntent = new Intent();
          bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
          bIntent.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = expandedPlaylist;

          bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
          broadcastManager.sendBroadcast(bIntent);

          // Saving runs after the EXPANDED broadcast, so receivers always see EXPANDED before
          // SAVED or ERROR.
          if(savePlaylistAfterExpand) {
            // savePlaylist moves the status to SAVING and then to SAVED or ERROR_SAVING, replacing
            // EXPANDED.
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if(ACTION_SAVE.equals(action)) {
        // Stored at once so readStatus reports SAVING before savePlaylist checks its arguments.
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever is current; with no playlist loaded this ends in ERROR_SAVING.
        Playlist playlist = currentPlaylist;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Returns null for a stale, missing, unreadable, failed or cancelled file; the stored status
   * tells which, except that a loader cancelled without throwing leaves it at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // Assigned before load() starts, so onStartCommand can cancel this loader while it reads.
    playlistLoader = new Playlist.PlaylistLoader();

    try {
      // Taken before load() so reading time does not count toward the playlist's age.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, filename);

      // A cancelled load returns without throwing, so this check keeps it from being taken as a
      // result.
      if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
        long age = now - playlistLoader.timestamp;

        // A maxAgeMillis of 0 or less turns the check off. A timestamp in the future counts as
        // stale. Example: with a max of 86400000 (one day), a file saved 25 hours ago has an age
        // of 90000000 and is STALE, so null is returned.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          // Copies the loaded playlist out of the loader, which the next load or save replaces.
          playlist = new Playlist(playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);

          // Only a fresh playlist is handed to AudioService; a stale one is not.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    }
    catch (FileNotFoundException e) {
      // Caught before IOException because FileNotFoundException is its subclass.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Every path that does not reach broadcastSaved (null playlist, null or empty filename,
   * IOException) ends in ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    try {
      if(playlist != null) {
        if(filename != null && ! "".equals(filename)) {
          // SAVING stops onDestroy from cancelling the loader reused below.
          setStatus(PlaylistStatus.SAVING);

          // A fresh loader wraps the playlist just for writing, replacing the loader from the last
          // load.
          playlistLoader = new Playlist.PlaylistLoader(playlist);

          playlistLoader.save(this, filename);

          // Stored before broadcastSaved, so receivers already read SAVED.
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        }
      }
    }
    catch(IOException e) {
      e.printStackTrace();
    }

    // Also reached when the playlist is null or the filename is null or empty, without an
    // exception.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field and the preference equal, at the cost of a synchronous disk write for every
   * status change.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

    if(sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();

      if(editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously, so readStatus in another component sees the new value at
        // once. Blocking here is acceptable on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Works from any context in the process; returns UNKNOWN when no status has ever been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

    if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading and as saving, so both checks are true for the whole expansion.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    final Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
    // A null filename is stored as given; the LOAD handler then reports ERROR_LOADING.
    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check, so loads started this way accept a file of any
    // age.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return i;
  }

  private void broadcastSaved(String filename) {
    Intent bIntent = new Intent();
    // Carries only the filename; the playlist id is not included.
    bIntent.setAction(ACTION_PLAYLIST_SAVED);
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(bIntent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent bIntent = new Intent();
    bIntent.setAction(ACTION_ERROR);
    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the status as it stands when sent, so every caller stores the error status first.
    bIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) {
      bIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null) {
      bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(bIntent);
  }

  /**
   * Matches the ACTION_ constants only. The EXTRA_ keys use a shorter prefix.
   */
  public static String getActionPrefix() {
    return "com.sampledev.berbezakastayelseoffline.donate.Audioplayer_1596089457_dea4a637e8.PlaylistManager.";
  }
}
