/*
 * Handles the result of a StreamInfoTask fetch for one AudioItem on behalf of its owner: stream
 * info goes to owner.showTrackInfo, and for codes -3 and -1 the error text is kept in
 * owner.lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev130378.app146358;

final class Radio7357$15
    implements StreamInfoTask.FetchListener
{

    final Radio7357 owner;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }

    Radio7357$15(Radio7357 radio7357, AudioItem audioitem)
    {
        owner = radio7357;
        item = audioitem;
    }
}
