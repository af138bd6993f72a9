/*
 * Receives the result of a stream-info lookup for one audio item. On success it opens that item's
 * track info in Radio7362; errors with code -3 or -1 store the returned string in lastBadHtml, and
 * other codes are ignored.
 */
package com.mivorio.dev130378.app146358;

final class Radio7362$15 implements StreamInfoTask.FetchListener
{
    final Radio7362 radio;
    final AudioItem item;

    Radio7362$15(Radio7362 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.openTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
