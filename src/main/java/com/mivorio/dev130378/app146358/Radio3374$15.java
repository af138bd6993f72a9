/*
 * Forwards fetched stream info for the captured item to radio.showTrackInfo; on error, only codes
 * -3 and -1 store the message string in radio.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev130378.app146358;

final class Radio3374$15 implements StreamInfoTask.FetchListener {
	
	final Radio3374 radio;
	final AudioItem item;
	
	Radio3374$15(Radio3374 a_Radio3374, AudioItem a_AudioItem) {
		this.radio = a_Radio3374;
		this.item = a_AudioItem;
    }
    @Override
    public final void onStreamInfo(StreamInfo a_StreamInfo) {
    	radio.showTrackInfo(item, a_StreamInfo);
    }
    @Override
    public final void onError(String s, int displayMsgId) {
		switch(displayMsgId) {
			case -3:
			case -1:
				radio.lastBadHtml = s;
		}
    }
}
