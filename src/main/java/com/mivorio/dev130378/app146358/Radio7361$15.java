/*
 * Receives the result of a stream info fetch for one audio item, showing its track info on success
 * and, for error statuses -3 and -1, keeping the message in the activity.
 */
package com.mivorio.dev130378.app146358;

final class Radio7361$15 implements StreamInfoTask.FetchListener
{
    final Radio7361 radio;
    final AudioItem item;

    Radio7361$15(final Radio7361 radio, final AudioItem radioChooserItem)
    {
        this.radio = radio;
        this.item = radioChooserItem;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo)
    {
        radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String msg, final int status)
    {
        // Any other error status is ignored.
        if (status == -3 || status == -1)
            radio.lastBadHtml = msg;
    }
}
