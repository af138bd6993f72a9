/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast left blank. Dialog 3 is removed before dialog 2 is shown.
 */
package com.mivorio.dev130378.app146358;

final class Radio52289$17
  implements Runnable
{
  final Radio52289 radio;
  final AudioItem item;
  
  Radio52289$17(Radio52289 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.openTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
