/*
 * Callback contract that receives a file name and its new cache status.
 */
package com.alvaza.berbezakastayelseoffline.donate;

/**
 * Told of every status change of an AudioCacheMap entry.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
