package com.mivorio.dev130378.app146358;

final class Radio31885$16 implements TrackInfoListener
{
	final AudioItem val$item;
	final Radio31885 this$0;

	Radio31885$16(Radio31885 radio, AudioItem item)
	{
		val$item = item;
		this$0 = radio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// Null track info still shows the dialog. Artist, album and year are blanked so values
		// from an earlier track are not shown.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoLabels();
		// Set before showDialog so the flag is already true when the dialog is created.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
