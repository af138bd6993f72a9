/*
 * Callback for cache entry state changes, keyed by the entry's key.
 */
package com.mivorio.dev130378.app146358;

import com.mivorio.dev130378.app146358.CacheItem.CacheState;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheState status);
}
