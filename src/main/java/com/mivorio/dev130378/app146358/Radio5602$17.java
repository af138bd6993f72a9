/*
 * Shows the track-info dialog for one track with only its title and description, leaving artist,
 * album, year and the shoutcast field blank. Unlike the lookup listener, it prepares the dialog
 * before it assigns the fields.
 */
package com.mivorio.dev130378.app146358;

final class Radio5602$17
  implements Runnable
{
  final Radio5602 radio;
  final AudioItem track;

  Radio5602$17(Radio5602 paramRadio5602, AudioItem paramAudioItem)
  {
    this.radio = paramRadio5602;
    this.track = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoState();
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.track.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.track.description;
    this.radio.updateTrackInfoDisplay();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
