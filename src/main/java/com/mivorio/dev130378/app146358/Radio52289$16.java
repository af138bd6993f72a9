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
    this$0.infoTitle = val$item.title;
    // With no track info, the fields are cleared so values from an earlier track are not shown.
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    // The fields are set before the views refresh, so the views show the new values.
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.openTrackInfoDialog();
    this$0.showDialog(2);
  }
}
