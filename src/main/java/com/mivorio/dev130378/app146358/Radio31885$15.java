/*
 * Receives the result of a stream-info fetch for one item. Error codes -3 and -1 store the
 * returned page on the radio, other error codes are ignored, and success passes the item and info
 * to onTrackInfoReady.
 */
package com.mivorio.dev130378.app146358;

final class Radio31885$15 implements StreamInfoTask.FetchListener
{
	final AudioItem item;
	final Radio31885 radio;

	Radio31885$15(Radio31885 radio, AudioItem item)
	{
		this.item = item;
		this.radio = radio;
	}

	@Override
	public final void onError(String page, int errorCode) {
		switch (errorCode)
		{
			case -3:
			case -1:
				radio.lastBadHtml = page;
                break;
        }
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.onTrackInfoReady(item, info);
	}
}
