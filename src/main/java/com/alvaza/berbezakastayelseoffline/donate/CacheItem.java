/*
 * A mutable record. fileName starts empty, meaning no file, and status starts at READY.
 * AudioCacheMap persists only fileName and downloaded.
 */
package com.alvaza.berbezakastayelseoffline.donate;

/**
 * One entry of an AudioCacheMap: the cached file's name, whether it is downloaded, and the state
 * of its download.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    /**
     * Each call returns a new instance, so a caller can change it without affecting anyone else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
