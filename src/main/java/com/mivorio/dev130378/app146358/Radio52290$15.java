/*
 * Receives the stream info lookup for one item. A result goes to the owner's showTrackInfo; error
 * codes -1 and -3 store the failing text as lastFailedUrl, and all other codes are ignored.
 */
package com.mivorio.dev130378.app146358;

// Anonymous listener class of Radio52290
final class Radio52290$15
    implements StreamInfoTask.FetchListener
{
    final Radio52290 owner;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            owner.lastFailedUrl = s;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }

    Radio52290$15(Radio52290 radio52290, AudioItem audioitem)
    {
        owner = radio52290;
        item = audioitem;
    }
}
