/*
 * Holds one track's cache record as public fields that callers read and change directly; a new
 * item starts in NONE with no file, downloaded false and progress 0.
 */
package com.mivorio.dev130378.app146358;

/**
 * One entry of the audio cache: the state of a track URL, whether its file is downloaded, the
 * downloaded file's path and the download progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** Full path of the cached file, or null. */
    public String fileName;
    public int progress;

    /** A fresh item in state NONE, not downloaded. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
