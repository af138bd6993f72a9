package com.mivorio.dev130378.app146358;

import com.mivorio.dev130378.app146358.StreamInfoTask.FetchListener;

final class ShowTrackInfoFetchListener implements FetchListener {
	final AudioItem streamItem;
	final Radio5603 owner;
	
	ShowTrackInfoFetchListener(Radio5603 owner, AudioItem streamItem) {
		this.owner= owner;
		this.streamItem= streamItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.onTrackInfoLoaded(streamItem, streamInfo);
	}
	
	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the returned HTML on the owner; every other error is
		// ignored here.
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml= html;
			break;
		default:
			break;
		}
		// Without stream info the dialog shows the plain title, as for a stream known to fail.
		owner.onTrackInfoLoaded(streamItem, StreamInfo.empty());
	}

}
