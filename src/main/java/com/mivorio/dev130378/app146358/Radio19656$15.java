/*
 * Fetch callback bound to one Radio19656 and AudioItem. On success it shows that item's stream
 * info. On error codes -3 or -1 it stores the error text in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev130378.app146358;

final class Radio19656$15 implements StreamInfoTask.FetchListener {
	final Radio19656 radio;
	final AudioItem item;

	Radio19656$15(Radio19656 paramFM, AudioItem paramAudioItem) {
		radio = paramFM;
		item = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		if ((paramInt == -3) || (paramInt == -1))
			radio.lastBadHtml = paramString;
	}
}
