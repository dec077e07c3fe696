/*
 * Groups the states by operation: loading, expanding and saving each have an in-progress value and
 * several outcomes, and UNKNOWN comes before any of them.
 */
package com.alvaza.berbezakastayelseoffline.donate;

/**
 * The state of the playlist manager's last LOAD, EXPAND or SAVE.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
