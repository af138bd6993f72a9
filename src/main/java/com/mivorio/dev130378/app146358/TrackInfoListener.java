/*
 * Single-method callback through which the tag-reading tasks report their result.
 */
package com.mivorio.dev130378.app146358;

/** Receives, on the main thread, what RemoteInfoTask or AssetInfoTask read: null when no tags could be read. */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
