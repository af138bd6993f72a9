/*
 * Listener for a stream-info fetch tied to one AudioItem; on success the activity shows the item's
 * track info.
 */
package com.mivorio.dev130378.app146358;

final class Radio71079$15
    implements StreamInfoTask.FetchListener
{

    final Radio71079 radio;
    final AudioItem item;

    Radio71079$15(Radio71079 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int i)
    {
        switch(i)
        {
        default:
            return;

        // Only error codes -3 and -1 record the failing URL in lastMailByInfoUrl; other codes are
        // ignored.
        case -3:
        case -1:
            radio.lastMailByInfoUrl = url;
            break;
        }
    }
}
