package com.alvaza.berbezakastayelseoffline.donate;

/**
 * Marks a component that keeps an audio cache.
 */
public interface CacheListener {
}
