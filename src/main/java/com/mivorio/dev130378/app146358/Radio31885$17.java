package com.mivorio.dev130378.app146358;

final class Radio31885$17 implements Runnable
{
	final AudioItem val$item;
	final Radio31885 this$0;

	Radio31885$17(Radio31885 radio, AudioItem item)
	{
		val$item = item;
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog as the track-info listener, but with only the item's title and
		// description; the other fields are blank.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoLabels();
		this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}
}
