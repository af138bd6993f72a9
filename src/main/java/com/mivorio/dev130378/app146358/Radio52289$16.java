package com.mivorio.dev130378.app146358;

/**
 * Fills the track info fields for the captured item, then shows dialog 2.
 */
final class Radio52289$16 implements TrackInfoListener
{
  final Radio52289 this$0;
  final AudioItem val$item;
  
  Radio52289$16(Radio52289 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = val$item.title;
    // With no track info, the fields are cleared so values from an earlier track are not shown.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    // The fields are set before the views refresh, so the views show the new values.
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.openTrackInfoDialog();
    this$0.showDialog(2);
  }
}
