/*
 * Callback for a StreamInfoTask fetch about one AudioItem: on success it passes the fetched
 * StreamInfo to the owning Radio7359's showTrackInfo, and on any error it calls showTrackInfo with
 * StreamInfo.empty().
 */
package com.mivorio.dev130378.app146358;

final class Radio7359$15
    implements com.mivorio.dev130378.app146358.StreamInfoTask.FetchListener
{

    /**
     * Both fields are set once in the constructor and read by whichever callback fires.
     */
    final Radio7359 radio;
    final AudioItem item;

    Radio7359$15(Radio7359 owner, AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Codes -1 and -3 keep the response in lastBadHtml. Every error shows the item without
        // stream details.
        switch (code)
        {
        case -3: 
        case -1: 
            radio.lastBadHtml = response;
            break;
        }
        radio.showTrackInfo(item, StreamInfo.empty());
    }
}
