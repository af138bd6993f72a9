/*
 * Fills the Radio52289 track info fields for one AudioItem and then displays them. Title and
 * description come from the item. Artist, album and year come from trackInfo, or are blank when
 * trackInfo is null.
 */
package com.mivorio.dev130378.app146358;

final class Radio52289$16 implements TrackInfoListener
{
  final Radio52289 radio;
  final AudioItem item;
  
  Radio52289$16(Radio52289 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.openTrackInfoDialog();
    radio.showDialog(2);
  }
}
