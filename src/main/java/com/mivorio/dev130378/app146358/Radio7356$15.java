/*
 * Receives the stream-info fetch result for one audio item: success passes the info and that item
 * to Radio7356.showTrackInfo.
 */
package com.mivorio.dev130378.app146358;

final class Radio7356$15 implements StreamInfoTask.FetchListener
{
	final Radio7356 radio;
    final AudioItem currentStreamItem;

    Radio7356$15(Radio7356 radio, AudioItem item)
    {
    	this.radio = radio;
        currentStreamItem = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(currentStreamItem, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 are acted on, by storing the html argument in
        // lastBadAudioUrl; any other code is ignored.
        switch (errorCode)
        {
        default:
            return;

        case -3: 
        case -1:
            radio.lastBadAudioUrl = html;
            break;
		}
        
    }
}
