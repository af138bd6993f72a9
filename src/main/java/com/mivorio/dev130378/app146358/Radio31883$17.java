/*
 * Shows the track info dialog with only the item's title and description, closing dialog 3 first
 * and leaving the other fields empty.
 */
package com.mivorio.dev130378.app146358;

final class Radio31883$17 implements Runnable
{
  final Radio31883 radio;
  final AudioItem item;

  Radio31883$17(Radio31883 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);

    this.radio.resetTrackInfo();
    // Here the dialog is prepared before the fields are filled in, while the TrackInfo listener
    // prepares it afterwards.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;

    this.radio.refreshTrackInfoLabels();

    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
