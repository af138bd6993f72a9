/*
 * Bridges a StreamInfoTask to a Radio52292 owner: stream info for the bound AudioItem goes to the
 * owner's showTrackInfo, and on some errors the owner records the failing playlist URI in
 * lastBadUrl.
 */
package com.mivorio.dev130378.app146358;

final class FetchStreamInfoListener implements StreamInfoTask.FetchListener
{
    final AudioItem item;
    final Radio52292 owner;

    FetchStreamInfoListener(final Radio52292 r, final AudioItem i)
    {
        owner = r;
        item = i;
    }

    @Override
    public void onStreamInfo(StreamInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String playlisturi, int error)
    {
        // Only error codes -3 and -1 record the failing URI
        switch (error)
        {
        case -3:
        case -1:
            owner.lastBadUrl = playlisturi;
            return;
        default:
            return;
        }
    }
}
