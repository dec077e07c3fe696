/*
 * Models a playlist and the two ways of producing one. PlaylistLoader parses a properties file,
 * records when it was saved, and can also write a playlist back. PlaylistExpander zips four
 * parallel arrays into tracks. Both helpers expose a volatile state that another thread may set to
 * CANCELLED; their loops check it before each track and stop without producing a playlist.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, folder, metadata and tracks. PlaylistLoader reads and writes it in the app's
 * private files; PlaylistExpander builds it from string arrays.
 */
public class Playlist {
  /**
   * Immutable once built; its fields may be null when a file lacks them.
   */
  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  public final String playlistId;
  public final String folder;
  public String title;
  public String thumbnail;
  public String artist;
  public String album;
  /**
   * The reference is final, but the list itself is filled after construction by the loader, the
   * expander and the copying constructor.
   */
  public final List<Track> tracks = new ArrayList<>();

  /**
   * Private, so outside code gets playlists only through a loader or an expander.
   */
  private Playlist(String playlistId, String folder) {
    this.playlistId = playlistId;
    this.folder = folder;
  }

  /**
   * The playlist that the loader read.
   */
  public Playlist(PlaylistLoader loader, Context context) {
    // Precondition: the loader holds a playlist, from a finished load or from its constructor.
    // Otherwise loader.playlist is null and this throws NullPointerException.
    this(loader.playlist.playlistId, loader.playlist.folder);
    title = loader.playlist.title;
    thumbnail = loader.playlist.thumbnail;
    artist = loader.playlist.artist;
    album = loader.playlist.album;
    // Copies the list but shares the Track objects, which are immutable.
    tracks.addAll(loader.playlist.tracks);
  }

  /**
   * Reads a playlist from, or writes one to, a file in the app's private files, as properties:
   * the playlist's fields, the time it was saved and each track's fields under "track.N.".
   */
  public static class PlaylistLoader {
    public enum LoadState { LOADING, READING, LOADED, FAILED, CANCELLED }

    /**
     * volatile so a cancel written on another thread is seen by the reading loop.
     */
    public volatile LoadState state = LoadState.LOADING;
    /**
     * When the file that was read was saved, in milliseconds.
     */
    public long timestamp;
    /**
     * Set only by a load that reaches the end, or by the constructor; save writes it out.
     */
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    /**
     * Throws FileNotFoundException when there is no such file, IOException when it can't be read.
     * Returns early, with nothing read, once the state is set to CANCELLED.
     */
    public void load(Context context, String filename) throws IOException {
      state = LoadState.LOADING;
      Properties properties = new Properties();
      try {
        // A missing file raises FileNotFoundException from openFileInput. The IOException catch
        // below marks FAILED and rethrows it unchanged, so callers can still tell a missing file
        // apart.
        try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
          state = LoadState.READING;
          properties.load(reader);
        }
        // A missing "saved" or "tracks" key makes the parse throw NumberFormatException, an
        // IllegalArgumentException, which is reported as not a playlist file.
        timestamp = Long.parseLong(properties.getProperty("saved"));
        // Any other missing key leaves its field null.
        Playlist read = new Playlist(properties.getProperty("id"), properties.getProperty("folder"));
        read.title = properties.getProperty("title");
        read.thumbnail = properties.getProperty("thumbnail");
        read.artist = properties.getProperty("artist");
        read.album = properties.getProperty("album");
        int count = Integer.parseInt(properties.getProperty("tracks"));
        for (int i = 0; i < count; i++) {
          // Returns with playlist unchanged and the state still CANCELLED, so callers must check
          // isCancelled rather than rely on an exception.
          if (isCancelled()) return;
          String track = "track." + i + ".";
          // Missing track keys give null fields instead of failing the load.
          read.tracks.add(new Track(properties.getProperty(track + "file"), properties.getProperty(track + "title"),
            properties.getProperty(track + "description"), properties.getProperty(track + "type")));
        }
        // Assigned only after every track is read, so a cancelled or failed load never exposes a
        // partial playlist.
        playlist = read;
        state = LoadState.LOADED;
      }
      catch (IOException e) {
        state = LoadState.FAILED;
        throw e;
      }
      catch (IllegalArgumentException e) {
        state = LoadState.FAILED;
        throw new IOException("Not a playlist file: " + filename, e);
      }
    }

    public void save(Context context, String filename) throws IOException {
      Properties properties = new Properties();
      // Milliseconds since the epoch; PlaylistManager subtracts it from the current time to get
      // the playlist's age.
      properties.setProperty("saved", String.valueOf(System.currentTimeMillis()));
      // put skips null values because Properties rejects them; load then reads the absent keys
      // back as null.
      put(properties, "id", playlist.playlistId);
      put(properties, "folder", playlist.folder);
      put(properties, "title", playlist.title);
      put(properties, "thumbnail", playlist.thumbnail);
      put(properties, "artist", playlist.artist);
      put(properties, "album", playlist.album);
      // The count tells load how many track.N. groups to read.
      properties.setProperty("tracks", String.valueOf(playlist.tracks.size()));
      for (int i = 0; i < playlist.tracks.size(); i++) {
        Track track = playlist.tracks.get(i);
        put(properties, "track." + i + ".file", track.file);
        put(properties, "track." + i + ".title", track.title);
        put(properties, "track." + i + ".description", track.description);
        put(properties, "track." + i + ".type", track.type);
      }
      // MODE_PRIVATE replaces the earlier file content.
      try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
        properties.store(writer, null);
      }
    }

    private static void put(Properties properties, String key, String value) {
      if (value != null) properties.setProperty(key, value);
    }
  }

  /**
   * Builds a playlist with a track for each entry of the files array, taking its title,
   * description and type from the same index of the other arrays.
   */
  public static class PlaylistExpander {
    public enum ExpandState { PREPARING, EXPANDING, EXPANDED, FAILED, CANCELLED }

    /**
     * volatile so cancel() from another thread stops build between tracks.
     */
    public volatile ExpandState state = ExpandState.PREPARING;
    public String title;
    public String thumbnail;
    public String artist;
    public String album;
    private final String playlistId;
    private final String folder;
    /**
     * Set through setArrays; build needs all four to be non-null.
     */
    private String[] files, titles, descriptions, trackTypes;

    public PlaylistExpander(String playlistId, String folder) {
      this.playlistId = playlistId;
      this.folder = folder;
    }

    /**
     * Returns this, so build can be chained onto the call.
     */
    public PlaylistExpander setArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = trackTypes;
      return this;
    }

    /**
     * Null when the arrays differ in length or the expander is cancelled.
     */
    public Playlist build() {
      // A cancel before build keeps the state CANCELLED and yields null.
      if (isCancelled()) return null;
      state = ExpandState.EXPANDING;
      int count = files.length;
      // Example: three files and two titles set FAILED and return null.
      if (titles.length != count || descriptions.length != count || trackTypes.length != count) {
        state = ExpandState.FAILED;
        return null;
      }

      Playlist playlist = new Playlist(playlistId, folder);
      playlist.title = title;
      playlist.thumbnail = thumbnail;
      playlist.artist = artist;
      playlist.album = album;
      for (int i = 0; i < count; i++) {
        // A cancel during the loop returns null and leaves the state CANCELLED, not FAILED.
        if (isCancelled()) return null;
        playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      state = ExpandState.EXPANDED;
      return playlist;
    }

    /**
     * Safe to call from any thread; build checks the state before each track.
     */
    public void cancel() {
      state = ExpandState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpandState.CANCELLED;
    }
  }
}
