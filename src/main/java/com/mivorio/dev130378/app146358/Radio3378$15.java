/*
 * Listens for stream info fetched for one item and hands successful results to
 * Radio3378.showTrackInfo; for error codes -3 and -1 it keeps the returned HTML in lastBadHtml and
 * ignores other codes.
 */
package com.mivorio.dev130378.app146358;

final class Radio3378$15
	implements StreamInfoTask.FetchListener
{
	final Radio3378	radio;
	final AudioItem	item;
	
	Radio3378$15(Radio3378 radio, AudioItem item)
	{
		this.radio	= radio;
		this.item	= item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error)
	{
		if (error == -3 || error == -1)
		{
			radio.lastBadHtml	= html;
		}
	}
}
