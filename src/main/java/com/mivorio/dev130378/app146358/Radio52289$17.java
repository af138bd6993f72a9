package com.mivorio.dev130378.app146358;

/**
 * Shows track info using only the item's title and description, with the other fields cleared.
 */
final class Radio52289$17
  implements Runnable
{
  final Radio52289 this$0;
  final AudioItem val$item;
  
  Radio52289$17(Radio52289 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.openTrackInfoDialog();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
