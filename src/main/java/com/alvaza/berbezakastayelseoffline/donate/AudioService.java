/*
 * Holds the last playlist handed over after a load or an expansion; the field is volatile, so
 * other threads see a write made on a worker thread.
 */
package com.alvaza.berbezakastayelseoffline.donate;

/**
 * Stand-in for the player service, which is not part of this code: it only keeps the playlist it
 * is handed as the one playback would use.
 */
public class AudioService {
  private static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
