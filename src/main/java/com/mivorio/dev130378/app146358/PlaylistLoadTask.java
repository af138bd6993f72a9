package com.mivorio.dev130378.app146358;

/**
 * Marks a component that loads playlist data in the background (AudioCacheService). Stations only
 * hold references of this type.
 */
public interface PlaylistLoadTask {
}
