/*
 * Handles the track info lookup for an audio item: it closes dialog 3, fills the track info fields
 * from the item and the result, and opens dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio31883$16 implements TrackInfoListener
{
  final Radio31883 radio;
  final AudioItem item;

  Radio31883$16(Radio31883 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();

    this.radio.trackInfoTitle = this.item.title;

    // With a null result, the artist, album and year are set to empty strings, so no earlier
    // values remain on show.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }

    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;

    this.radio.refreshTrackInfoLabels();

    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
