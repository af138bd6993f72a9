/*
 * Listens for stream-info results for one AudioItem. The info goes to Radio3379.showTrackInfo, and
 * the error text is kept only for codes -3 and -1.
 */
package com.mivorio.dev130378.app146358;

final class Radio3379$15 implements StreamInfoTask.FetchListener {
    final Radio3379 radio;
    final AudioItem item;

    Radio3379$15(com.mivorio.dev130378.app146358.Radio3379 radio3379, AudioItem audioitem)
    {
        radio = radio3379;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Errors with any other code are ignored.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }
}
